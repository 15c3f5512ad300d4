/*
 * Loads list rows in portions from an ILazyListAdapter as the user scrolls. Styled attributes read
 * in init choose the item layout type, the fit-parent mode, the portion size and the empty view.
 * The three-argument setAdapter wraps the ILazyListAdapter in a LazyArrayAdapter and installs it
 * as the list adapter. It then builds a LazyLoaderScroll whose loader forwards load calls to the
 * ILazyListAdapter and appends each returned portion to the LazyArrayAdapter. The one-argument
 * setAdapter and setLayoutItem both end in that call once an adapter and a layout type are known.
 */
package com.britedex.widget.list

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.britedex.widget.R

class LazyListView : ListView {

    private val TAG = LazyListView::class.java.simpleName

    private var adapter: ILazyListAdapter<*>? = null
    private var lazyArrayAdapter: LazyArrayAdapter<Any>? = null
    private var lazyLoaderScroll: LazyLoaderScroll<*>? = null
    private var layoutItem: LazyListItemTypeDefault? = null

    private var fitParent: Boolean = false

    /**
     * Passed on to the current scroll loader so later fetches use it; the loader turns values of
     * zero or less into 1, but this field keeps the raw value.
     */
    var portionCount: Int = 5
        set(v) {
            field = v
            this.lazyLoaderScroll?.portionCount = v
        }

    constructor(context: Context?) : super(context) {
        init(context!!, null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context!!, attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context!!, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // Each attribute is applied only when present, so without them there is no layout type,
        // fitParent stays false and the portion stays 5; the empty view falls back to
        // list_item_empty.
        val styleable = context.obtainStyledAttributes(attrs, R.styleable.LazyListView)
        if (styleable.hasValue(R.styleable.LazyListView_llLayoutType)) {
            val i = styleable.getInt(R.styleable.LazyListView_llLayoutType, 0)
            layoutItem = LazyListItemTypeDefault.getItemType(i)
        }
        if (styleable.hasValue(R.styleable.LazyListView_llFitParent)) {
            this.fitParent = styleable.getBoolean(R.styleable.LazyListView_llFitParent, false)
        }
        if (styleable.hasValue(R.styleable.LazyListView_llPortionCount)) {
            this.portionCount = styleable.getInt(R.styleable.LazyListView_llPortionCount, 5)
        }
        val emptyView = View.inflate(context,
                styleable.getResourceId(R.styleable.LazyListView_llLayoutEmptyView, R.layout.list_item_empty),
                null)
        if (emptyView != null)
            setEmptyView(emptyView)

        styleable.recycle()
    }

    private fun <CL_DATA> initLazyLoad(adapterList: ILazyListAdapter<CL_DATA>?) {
        this.adapter = adapterList
        // The old loader is cancelled before it is replaced, so a pending fetch for the previous
        // adapter ends in onCancelled rather than delivering rows through postLoad.
        lazyLoaderScroll?.cancelLoad()
        lazyLoaderScroll = null
        if (adapterList != null) {
            // load runs on the fetch task's background thread, while postLoad runs on the main
            // thread after it finishes.
            lazyLoaderScroll = LazyLoaderScroll.init(this, object : LazyLoaderScroll.ILoader<CL_DATA> {
                override fun load(from: Int, cnt: Int): Collection<CL_DATA>? {
                    return adapterList.load(from, cnt)
                }

                override fun postLoad(dataList: Collection<CL_DATA>?) {
                    try {
                        // Errors from appending a portion are logged and swallowed, so one bad
                        // portion does not crash the list.
                        lazyArrayAdapter?.addAll(dataList as Collection<Any>?)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error post load", e)
                    }

                }
            })
            // The loader's constructor sets its own portion size to 5, so this view's value has to
            // be copied over afterwards.
            lazyLoaderScroll?.portionCount = this.portionCount
        }

    }

    fun <CL_DATA> setAdapter(adapterList: ILazyListAdapter<CL_DATA>?,
                             @LayoutRes layoutItem: Int,
                             @IdRes titleId: Int) {
        this.lazyArrayAdapter = if (adapterList == null) null
        else LazyArrayAdapter(context, layoutItem, titleId, adapterList) as LazyArrayAdapter<Any>

        // The list adapter is installed before the loader exists, because the loader reads
        // lv.adapter.count whenever it checks for a fetch.
        setAdapter(lazyArrayAdapter as ListAdapter?)
        initLazyLoad(adapterList)
    }

    fun <CL_DATA> setAdapter(adapter: ILazyListAdapter<CL_DATA>) {
        this.adapter = adapter
        // Without a layout type from attributes or setLayoutItem, only the adapter is stored and
        // nothing is shown until a layout type arrives.
        layoutItem?.let { setAdapter(adapter, it.layout, R.id.text1) }
    }

    fun setLayoutItem(layoutItem: LazyListItemTypeDefault) {
        this.layoutItem = layoutItem
        if (this.layoutItem == null)
            setAdapter<Any>(null, 0, 0)
        else
            adapter?.let {
                // Re-wrapping the stored adapter builds a fresh LazyArrayAdapter and a fresh
                // loader for the new layout.
                setAdapter(it, layoutItem.layout, R.id.text1)
            }

    }

    /**
     * Unchecked cast: T must match the data type of the adapter passed to setAdapter.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getLazyArrayAdapter(): LazyArrayAdapter<T>? {
        return lazyArrayAdapter as LazyArrayAdapter<T>?
    }

    fun setEmptyText(str: String) {
        val emptyView = emptyView
        // Does nothing when there is no empty view or it has no TextView with id txt_lv_empty.
        emptyView?.findViewById<TextView>(R.id.txt_lv_empty)?.text = str
    }

    fun setEmptyText(@StringRes strId: Int) {
        val str = context.getString(strId)
        setEmptyText(str)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val parentVG = this.parent as ViewGroup
        // Fix EmptyView
        val eView = this.emptyView
        // The parent check makes this run once: after addView the empty view has a parent, so
        // later layout passes skip it.
        if (eView != null && eView.parent == null) {
            parentVG.addView(eView)

            // The layout params come from the LinearLayout parent, so this cast holds; weight 1
            // with centered gravity lets the empty view fill the remaining space.
            if (LinearLayout::class.java.isInstance(parentVG)) {
                val params = eView.layoutParams as LinearLayout.LayoutParams
                params.gravity = Gravity.CENTER
                params.weight = 1f
                eView.layoutParams = params
            }
        }

    }

    /**
     * Sums the natural heights of all leaf views, recursing into nested groups without adding
     * padding or margins. For example, leaves of 40 and 60 plus a nested group holding one
     * 30-pixel leaf give 130.
     */
    private fun getFullHeight(vg: ViewGroup): Int {
        vg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        val prevVisibility = vg.visibility
        vg.visibility = View.VISIBLE

        var fullHeight = 0

        for (i in 0 until vg.childCount) {
            val child = vg.getChildAt(i)
            fullHeight += when (child) {
                is ViewGroup -> getFullHeight(child)
                else -> {
                    // A height spec of 0 equals UNSPECIFIED with size 0, so the child reports its
                    // natural height; its width is capped by vg.width, which is 0 before the group
                    // is laid out.
                    child.measure(View.MeasureSpec.makeMeasureSpec(vg.width, View.MeasureSpec.AT_MOST), 0)
                    child.measuredHeight
                }
            }
        }


        vg.visibility = prevVisibility

        return fullHeight
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Если установлено растянуть на родительский контейнер
        if (fitParent) {
            // Переопределяем: убираем фиксированню выоту и расчитываем запрашиймую реальную высоту
            super.onMeasure(widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(Short.MAX_VALUE.toInt(), View.MeasureSpec.AT_MOST))
            // With an AT_MOST limit of 32767 px, ListView measures its rows up to that limit.
            // Writing the result into layoutParams.height fixes that height for later passes, so
            // three 48-pixel rows give 144.
            val mH = measuredHeight
            layoutParams.height = mH
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    companion object
}
