/*
 * Pages a ViewPager through the layouts listed in a StatePageInfo. Each page is inflated when
 * requested, its progress bars are each bound to one emotional state, and its state text and brain
 * surface views are tagged. The page object is the inflated view itself, so isViewFromObject
 * compares by identity. Because getItemPosition returns POSITION_NONE, a notifyDataSetChanged call
 * rebuilds every page.
 */
package com.valdelin.demo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.valdelin.demo.R;

public class StatePagerAdapter extends PagerAdapter {

    private Context mContext;
    private StatePageInfo mStatePageInfo;

    public StatePagerAdapter(Context context, StatePageInfo statePageInfo) {
        mContext = context;
        mStatePageInfo = statePageInfo;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int resId = mStatePageInfo.pages[position];
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with attachToRoot false, so the addView call below is the only place the page
        // joins the container.
        ViewGroup layout = (ViewGroup) inflater.inflate(resId, container, false);
        // Each lookup is null-checked because a page layout may hold only some of these bars; a
        // bar found here is told which state value to animate to.
        StateProgressView progressBar =  layout.findViewById(R.id.relax_progress_bar);
        if (progressBar != null)
            progressBar.setEmotionalStateToShow(StateProgressView.EmotionalStateToShow.Relax);

        progressBar =  layout.findViewById(R.id.attention_progress_bar);
        if (progressBar != null)
            progressBar.setEmotionalStateToShow(StateProgressView.EmotionalStateToShow.Attention);

        progressBar =  layout.findViewById(R.id.stress_progress_bar);
        if (progressBar != null)
            progressBar.setEmotionalStateToShow(StateProgressView.EmotionalStateToShow.Stress);

        progressBar =  layout.findViewById(R.id.meditation_progress_bar);
        if (progressBar != null)
            progressBar.setEmotionalStateToShow(StateProgressView.EmotionalStateToShow.Meditation);

        // The tags let these views be found with findViewWithTag.
        if (layout.findViewById(R.id.stateTextView) != null)
            layout.findViewById(R.id.stateTextView).setTag("StateTextView");

        if (layout.findViewById(R.id.brain_surface_view) != null)
            layout.findViewById(R.id.brain_surface_view).setTag("RingSurfaceView");



        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // object is the layout that instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The count comes from a new StatePageInfo rather than mStatePageInfo, so it is the length
        // of the default pages array, two.
        return new StatePageInfo().pages.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object){
        return PagerAdapter.POSITION_NONE;
    }


}
