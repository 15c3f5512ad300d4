/*
 * A horizontal date slider: a ViewPager with one fragment per item, between left and right arrow
 * buttons. init inflates the layout, finds the views, applies the optional arrow color, attaches
 * the adapter and then wires the buttons and page listener. Arrow clicks and setPage move the
 * pager. Each page selection passes the item at that position to every registered IPageChange
 * listener and updates the arrows' visibility.
 */
package com.britedex.widget.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.britedex.widget.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SliderCalendar extends LinearLayout {

    public interface IPageChange {
        void change(@Nullable SliderCalendarItem date);
    }

    private AppCompatImageButton btnLeft;
    private AppCompatImageButton btnRight;
    private ViewPager vpCalendarSlider;

    private final List<IPageChange> callbackLst = Collections.synchronizedList(new ArrayList<IPageChange>());

    private SliderPagerAdapter pagerAdapter;

	public SliderCalendar(Context context) {
		super(context);
        init(context,null);
    }

    public SliderCalendar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public SliderCalendar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        inflate(context, R.layout.slider_calendar,this);
        btnLeft=findViewById(R.id.btn_calendar_slider_left);
        btnRight=findViewById(R.id.btn_calendar_slider_right);
        vpCalendarSlider=findViewById(R.id.vp_calendar_slider);

        // The tint is applied only when the attribute is present; this has to come after the
        // findViewById calls because setArrowColor works on the buttons.
        TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.SliderCalendar);
        if(a.hasValue(R.styleable.SliderCalendar_slClColor)){
            setArrowColor(a.getColor(R.styleable.SliderCalendar_slClColor,Color.BLACK));
        }
        a.recycle();

        initList();
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            // Without an adapter or with no pages the click does nothing. At the first page, the
            // position would become -1 and the click is also ignored.
            if(pagerAdapter==null||pagerAdapter.getCount()<=0){
                return;
            }

                int curPos=vpCalendarSlider.getCurrentItem()-1;
            if(curPos<0){
                return;
            }
                setPage(curPos);
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pagerAdapter==null||pagerAdapter.getCount()<=0){
                    return;
                }

                // With 3 pages and page 2 shown, the target would be 3, which is past the end, so
                // the click is ignored.
                int curPos=vpCalendarSlider.getCurrentItem()+1;
              if(curPos>=pagerAdapter.getCount()){
                    return;
                }
                setPage(curPos);
            }
        });

        vpCalendarSlider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                invokeChange(position);

                // An arrow hides when there is no page on its side or there is only one page. With
                // 3 pages, position 0 hides left and shows right, and position 2 does the reverse.
                // Visibility changes only on selection, so until then it is whatever the layout
                // sets.
                int lv =position-1<0||pagerAdapter.getCount()==1?INVISIBLE:VISIBLE;
                int rv=position+1>=pagerAdapter.getCount()||pagerAdapter.getCount()==1?INVISIBLE:VISIBLE;

                if(lv!=btnLeft.getVisibility()) {
                    btnLeft.setVisibility(lv);
                }
                if(rv!=btnRight.getVisibility()) {
                    btnRight.setVisibility(rv);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

	@SuppressWarnings("unused")
	public void setArrowColor(@ColorInt int color){
        if(btnLeft.getDrawable()!=null){
            btnLeft.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
        if(btnRight.getDrawable()!=null){
            btnRight.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }

        btnLeft.postInvalidate();
        btnRight.postInvalidate();
    }

    private void initList() {
	    // The adapter needs a FragmentManager, taken from a FragmentActivity context; for any
	    // other context pagerAdapter stays null and setData, setPage, the arrows and invokeChange
	    // do nothing.
	    if (FragmentActivity.class.isInstance(getContext())) {
            FragmentActivity activity = (FragmentActivity) getContext();

            vpCalendarSlider.setAdapter(pagerAdapter = new SliderPagerAdapter<>(activity.getSupportFragmentManager()));
        }
    }

    public void setData(List<SliderCalendarItem> data ) {
        if (pagerAdapter != null) {
            pagerAdapter.setData(data);
            // The new list is installed at once, but notifyDataSetChanged runs on the main thread:
            // directly when already there, otherwise posted through the activity. The isInstance
            // check passes here because the adapter only exists for a FragmentActivity context.
            if (getContext().getMainLooper().getThread() == Thread.currentThread()) {
                pagerAdapter.notifyDataSetChanged();
            } else {
                if (FragmentActivity.class.isInstance(getContext())) {
                    FragmentActivity activity = (FragmentActivity) getContext();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pagerAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void invokeChange(int position) {
	    if(pagerAdapter!=null) {
            // getItemValue gives null for a position outside the data, which is why IPageChange
            // takes a nullable item; listeners are called in the order they were added.
            SliderCalendarItem data = pagerAdapter.getItemValue(position);
            for (IPageChange change : callbackLst) {
                change.change(data);
            }
        }
    }


    @SuppressWarnings("unused")
	public void addOnPageChangeListener(IPageChange cb){
        // Null and already-registered listeners are ignored, so each listener is called once per
        // page change.
        if(cb!=null&&!callbackLst.contains(cb)) {
            callbackLst.add(cb);
        }
    }

    @SuppressWarnings("unused")
	public void removeOnPageChangeListener(IPageChange cb){
        if(cb!=null) {
            callbackLst.remove(cb);
        }
    }

    @SuppressWarnings("unused")
	public void setPage(int position){
        if(pagerAdapter==null||pagerAdapter.getCount()<=0){
            return;
        }

        // Choosing the page already shown only makes the pager visible and returns without
        // scrolling.
        if(vpCalendarSlider.getCurrentItem()==position){
            vpCalendarSlider.setVisibility(VISIBLE);
            return;
        }
	    // An out-of-range position, such as -1 or the page count, hides the pager instead of
	    // scrolling; a later valid call shows it again.
	    if(position<pagerAdapter.getCount()&&position>=0) {
            vpCalendarSlider.setVisibility(VISIBLE);
            vpCalendarSlider.setCurrentItem(position,true);
        }else{

            vpCalendarSlider.setVisibility(INVISIBLE);
        }
    }
}
