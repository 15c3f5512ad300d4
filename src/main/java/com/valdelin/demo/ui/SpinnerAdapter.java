/*
 * Backs a spinner with a list of SignalInfo entries, drawing every row from one layout resource
 * and exposing each entry's key, value and eegIndexValue by position. The closed spinner and its
 * dropdown rows both go through createItemView, so they look the same.
 */
package com.valdelin.demo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdelin.demo.R;
import com.valdelin.demo.SignalInfo;
import com.britedex.extensions.channels.eeg.EegIndex;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<SignalInfo> {

    private final int mResource;
    private final LayoutInflater mInflater;
    private final List<SignalInfo> items;

    /**
     * The text view id passed to ArrayAdapter is 0 because both view methods are overridden and
     * fill R.id.spinner_text_view themselves.
     */
    public SpinnerAdapter(@NonNull Context context, @LayoutRes int resource,
                          @NonNull List<SignalInfo> items) {
        super(context, resource, 0, items);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        this.items = items;
    }

    /**
     * Each getter reads the stored list directly and throws IndexOutOfBoundsException for a
     * position outside it.
     */
    public String getItemName(int position) {
        return items.get(position).key;
    }

    public int getItemValue(int position) {
        return items.get(position).value;
    }

    public EegIndex getRithmValue(int position) {
        return items.get(position).eegIndexValue;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView,
                                @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView,
                        @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    /**
     * A new view is inflated on every call and convertView is not used. The layout must contain
     * R.id.spinner_text_view, or setText throws a NullPointerException.
     */
    private View createItemView(int position, View convertView, ViewGroup parent){
        final View view = mInflater.inflate(mResource, parent, false);
        TextView spinnerTextView = view.findViewById(R.id.spinner_text_view);
        spinnerTextView.setText(items.get(position).key);
        return view;
    }
}
