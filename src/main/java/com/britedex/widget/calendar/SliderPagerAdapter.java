/*
 * Feeds the slider's ViewPager one SliderFragment per SliderCalendarItem, caching fragments by
 * position until setData replaces the list.
 */
package com.britedex.widget.calendar;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.io.Serializable;
import java.util.List;

public class SliderPagerAdapter<T extends Serializable> extends FragmentPagerAdapter {


    private SparseArray<Fragment> fragmentLst=new SparseArray<>();

    private List<SliderCalendarItem<T>> dataLst;

    SliderPagerAdapter(FragmentManager fm) {
        super(fm);
    }

        @NonNull
        @Override
        public Fragment getItem(int i) {
	    // A negative position gets an empty page, and a position past the data gets a fragment
	    // with a null item, since getItemValue returns null there.
	    if (i < 0) {
            return SliderFragment.create(null);
        }
            Fragment fr = fragmentLst.get(i);
	    if (fr == null) {
            fr= SliderFragment.create(getItemValue(i));
            fragmentLst.append(i,fr);
        }
        return fr;
    }

        @Override
        public int getCount() {
            return dataLst != null ? dataLst.size() : 0;
        }


    public void setData(List<SliderCalendarItem<T>> dataLst) {
        this.dataLst = dataLst;
        // Clearing the cache and raising the generation together make every page of the old list
        // unknown, so each one is rebuilt with the new data.
        fragmentLst.clear();
        dataGeneration++;
    }

    /**
     * The base adapter finds its fragments by item id, so the ids change with each setData.
     */
    private long dataGeneration = 0;

    @Override
    public long getItemId(int position) {
        // The generation sits in the upper 32 bits and the position in the lower bits, so
        // generation 2, position 5 gives 8589934597, which differs from generation 1, position 5.
        return (dataGeneration << 32) + position;
    }

    /**
     * Pages of earlier data are rebuilt on notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return fragmentLst.indexOfValue((Fragment) object) >= 0 ? POSITION_UNCHANGED : POSITION_NONE;
    }

    public SliderCalendarItem<T> getItemValue(int position) {
	    if (position < 0) {
            return null;
        }
        return dataLst!=null&&position<dataLst.size()?dataLst.get(position):null;
    }

}
