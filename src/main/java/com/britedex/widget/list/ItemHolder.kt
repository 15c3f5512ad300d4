/*
 * Base row holder that keeps only weak references to its screen, list view and row view. Keeping a
 * holder, for example as a view tag, therefore does not keep those objects alive. Every accessor
 * returns null once its target has been collected. displayItem records the bound item, so
 * subclasses should call super to keep item current.
 */
package com.britedex.widget.list

import android.content.Context
import android.view.View

import androidx.annotation.StringRes

import com.britedex.widget.presenter.IActivity

import java.lang.ref.WeakReference

abstract class ItemHolder<CL_DATA>(itemView: View?, form: IActivity, lv: LazyListView)  : ILazyItemHolder<CL_DATA> {

    private val wForm: WeakReference<IActivity> = WeakReference(form)
    private val wLV: WeakReference<LazyListView> = WeakReference(lv)
    private val wItemView: WeakReference<View?> = WeakReference(itemView)
    protected var item: CL_DATA? = null
        private set

    /**
     * The context comes from the row view, so it becomes null once that view is gone.
     */
    protected val context: Context?
        get() = wItemView.get()?.context

    protected fun getString(@StringRes strId: Int) : String? { return context?.getString(strId) }

    protected val form: IActivity?
        get() = wForm.get()

    protected val listView: LazyListView?
        get() = wLV.get()

    protected val itemView: View?
        get() = wItemView.get()


    /**
     * Setup state in linked [View] from [item].
     * Subclasses will want to override this.
     */
    override fun displayItem(item: CL_DATA?) {
        this.item = item
    }
}
