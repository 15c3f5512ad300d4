/*
 * Drives portion-wise loading for a ListView. As its scroll listener, it checks on each scroll
 * whether the end of the adapter is in view, and if so runs an AsyncTask. The task calls
 * ILoader.load off the main thread, then passes the result to ILoader.postLoad on the main thread.
 * Two flags shared with the task coordinate this: loadProcess blocks new fetches while one is
 * pending, and readyLoad stops fetching once a load returns nothing. lastCount keeps the same
 * adapter size from starting a second fetch.
 */
package com.britedex.widget.list

import android.os.AsyncTask
import android.util.Log
import android.widget.AbsListView
import android.widget.ListView
import android.widget.ProgressBar
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@Suppress("IMPLICIT_CAST_TO_ANY")
class LazyLoaderScroll<CL_DATA> : AbsListView.OnScrollListener {

    private var fetchItemsTask: FetchItemsTask<CL_DATA>? = null
    private val wrListView: WeakReference<ListView>
    /**
     * Set by the task when a load returns null or empty; nothing here resets it, so fetching stops
     * for this loader's lifetime.
     */
    private val readyLoad: AtomicBoolean = AtomicBoolean()
    private val loadProcess: AtomicBoolean = AtomicBoolean()

    private val loader: ILoader<CL_DATA>
    var portionCount: Int = 5
        set(portionCount) {
            field = if (portionCount <= 0) 1 else portionCount
        }

    /**
     * Starts at -1 so the first comparison differs from any real count, including 0.
     */
    private val lastCount = AtomicInteger(-1)

    private constructor(listView: ListView, loader: ILoader<CL_DATA>) {
        this.wrListView = WeakReference(listView)
        this.loader = loader
        // Replaces any scroll listener the list already had.
        listView.setOnScrollListener(this)
        portionCount = 5
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (!readyLoad.get() && !loadProcess.get())
            loadPortion(firstVisibleItem, visibleItemCount)

    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

    /**
     * Only acts while a fetch is pending; onCancelled then removes the footer and clears
     * loadProcess.
     */
    fun cancelLoad() {
        if (loadProcess.get() && fetchItemsTask != null)
            fetchItemsTask!!.cancel(true)
    }

    private fun loadPortion(firstVisibleItem: Int, visibleItemCount: Int) {
        val curLoaderState = loadProcess.get()
        loadProcess.set(true)

        val lv = wrListView.get() ?: return
        val curAdapter = lv.adapter
        val count = curAdapter.count
        // Example: with 20 rows, first visible 12 and 6 visible, 18 < 20, so no fetch starts and
        // the flag is released; an empty adapter always goes on to fetch.
        if (firstVisibleItem + visibleItemCount < count && count != 0) {
            loadProcess.set(false)
        } else {
            if (!curLoaderState) {
                if (count != lastCount.get()) {
                    lastCount.lazySet(count)
                    // The task receives count as its start index, so with 20 rows and a portion of
                    // 5 it calls load(20, 5); the flags are shared by reference.
                    fetchItemsTask = FetchItemsTask(lv, loader, count, portionCount, readyLoad, loadProcess)
                    fetchItemsTask!!.execute()
                } else {
                    loadProcess.set(false)
                }
            }
        }
    }

    interface ILoader<CL_DATA> {

        fun load(from: Int, cnt: Int): Collection<CL_DATA>?

        fun postLoad(dataList: Collection<CL_DATA>?)

    }

    private class FetchItemsTask<CL_DATA>(
        lw: ListView,
        private val loader: ILoader<CL_DATA>?,
        private val startIndex: Int,
        private val count: Int,
        private val readyLoad: AtomicBoolean,
        private val loadProcess: AtomicBoolean
    ) : AsyncTask<Void, Void, List<CL_DATA>?>() {

        private val wrListView: WeakReference<ListView>
        private var wProgressLoader: WeakReference<ProgressBar>? = null


        init {
            this.wrListView = WeakReference(lw)
        }

        /**
         * Runs on the main thread before the background load; the progress bar is added only when
         * the list has no footer yet.
         */
        override fun onPreExecute() {
            val lv = wrListView.get() ?: return
            // Each task starts with no stored progress bar, so every fetch creates a new one.
            var progressLoader: ProgressBar? = if (wProgressLoader != null) wProgressLoader!!.get() else null
            if (progressLoader == null) {
                progressLoader = ProgressBar(lv.context)
                wProgressLoader = WeakReference(progressLoader)
            }
            if (lv.footerViewsCount <= 0)
                lv.addFooterView(progressLoader)
        }

        override fun doInBackground(vararg params: Void): List<CL_DATA>? {
            if (loader == null) return null
            try {
                val items = loader.load(startIndex, count)
                // An exception skips this line, leaving readyLoad unchanged.
                readyLoad.lazySet(items == null || items.isEmpty())
                // A result that is not a List, such as a Set, reaches postLoad as null.
                return if (items is MutableList) items else null
            } catch (e: Exception) {
                Log.w(TAG, "Load data aborted", e)
                return null
            }

        }

        /**
         * loadProcess is cleared in finally, even if postLoad throws or the list has been
         * collected.
         */
        override fun onPostExecute(newItems: List<CL_DATA>?) {
            try {
                loader?.postLoad(newItems)
                val lv = wrListView.get() ?: return
                if (lv.footerViewsCount > 0)
                    // The footer is removed by instance; if the weak reference has been cleared,
                    // null is passed instead.
                    lv.removeFooterView(if (wProgressLoader != null) wProgressLoader!!.get() else null)
            } finally {
                loadProcess.lazySet(false)
            }
        }

        override fun onCancelled(newItems: List<CL_DATA>?) {
            // A cancelled fetch removes its footer as well and lets later scrolling fetch again.
            try {
                val lv = wrListView.get() ?: return
                if (lv.footerViewsCount > 0)
                    lv.removeFooterView(if (wProgressLoader != null) wProgressLoader!!.get() else null)
            } finally {
                loadProcess.lazySet(false)
            }
        }
    }

    companion object {

        private const val TAG = "[LazyLoaderScroll]"

        @JvmStatic
        fun <CL_DATA_LIST> init(listView: ListView, loader: ILoader<CL_DATA_LIST>): LazyLoaderScroll<*> {
            // The constructor registers the new instance as the list's scroll listener.
            return LazyLoaderScroll(listView, loader)
        }
    }

}
