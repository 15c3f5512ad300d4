/*
 * Shows one slider page: a fragment whose text view displays the formatted time of the
 * SliderCalendarItem passed in its arguments.
 */
package com.britedex.widget.calendar;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.britedex.widget.R;
import com.britedex.widget.util.ConverterUtil;

import java.io.Serializable;

public class SliderFragment<T extends Serializable>  extends Fragment {
    private static final String ARG_PARAM = "ARG_PARAM";

    /**
     * The item travels as a Parcelable argument so it is kept when the fragment is recreated; a
     * null item, which the adapter passes for negative positions, is stored as it is.
     */
    static <T extends Serializable> SliderFragment create(SliderCalendarItem<T> data) {
        SliderFragment fragment = new SliderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM, data);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slider_calendar_item, null);
        TextView txt=view.findViewById(R.id.txt_calendar_item);
        Bundle args = getArguments();
        if (args != null) {
            SliderCalendarItem data = args.getParcelable(ARG_PARAM);
            // Without arguments or an item, the text keeps whatever the layout defines.
            if (data != null) {
                txt.setText(ConverterUtil.formatDate(data.getTime()));
            }
        }
        return view;
    }
}
