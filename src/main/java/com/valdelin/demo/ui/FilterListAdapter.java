/*
 * Binds a list of FilterInfo entries to checkbox rows in a RecyclerView. Each row shows an entry's
 * name and checked flag. Toggling a box writes the new value back into the same FilterInfo object
 * in the caller's list and raises Settings' FiltersChanged flag. The caller reads the user's
 * choices from the list it passed in.
 */
package com.valdelin.demo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valdelin.demo.R;
import com.valdelin.demo.utils.Settings;

import java.util.List;

public class FilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG  = "BrainBit";

    private Context context;
    private List<FilterInfo> mFilterList;

    /**
     * Keeps the caller's list by reference, so entries edited by the checkboxes are the caller's
     * own objects.
     */
    public FilterListAdapter(List<FilterInfo> dataset, Context context) {
        mFilterList = dataset;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //создаем новый элемент
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_in_setting_item, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((FilterViewHolder) holder).bindView(position);
    }

    @Override
    public int getItemCount() {
        return mFilterList.size();
    }

    private FilterInfo getItem(int i){
        return mFilterList.get(i);
    }

    private class FilterViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;

        private FilterViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.filter_check_box);
        }

        public void bindView(int pos) {
            FilterInfo pi = getItem(pos);
            checkBox.setText(pi.name);
            checkBox.setChecked(pi.checked);

            // A new listener is set on each bind, replacing the one left from the row's previous
            // entry.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Resolves the entry from the row's position at the moment of the click rather
                    // than from the bound pos.
                    getItem(getAdapterPosition()).checked = isChecked;
                    checkBox.setSelected(isChecked);
                    Settings.getInstance().FiltersChanged = true;
                }
            });
        }
    }
}
