/*
 * ArrayAdapter that inflates rows with its base implementation and binds them through holders from
 * ILazyListAdapter. Each holder is cached in the row's tag so recycled rows reuse it. The add
 * methods skip items already present, using equals.
 */
package com.britedex.widget.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class LazyArrayAdapter<CL_DATA>  : ArrayAdapter<CL_DATA>   {

    private val listAdapter: ILazyListAdapter<CL_DATA>

    constructor(context: Context, resource: Int, textViewResourceId: Int, listAdapter: ILazyListAdapter<CL_DATA>)
            : super(context, resource, textViewResourceId) {
        this.listAdapter = listAdapter
    }

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<CL_DATA>, listAdapter: ILazyListAdapter<CL_DATA>,)
            : super(context, resource, textViewResourceId, objects) {
        this.listAdapter = listAdapter
    }

    constructor(context: Context, resource: Int, textViewResourceId: Int, objects: List<CL_DATA>, listAdapter: ILazyListAdapter<CL_DATA>,)
            : super(context, resource, textViewResourceId, objects) {
        this.listAdapter = listAdapter
    }

    /**
     * A new row is inflated by super.getView and given a holder, which is stored in the tag. A
     * recycled row reuses the holder from its tag. Either way, the holder then binds
     * getItem(position).
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        var holder: ILazyItemHolder<CL_DATA>? = null
        if (null == convertView) {
            convertView = super.getView(position, null, parent)
            if (null != convertView) {
                holder = listAdapter.createHolder(convertView)
                convertView.tag = holder
            }
        } else {
            // This unchecked cast assumes the tag was set by this method.
            if (null != convertView.tag) holder = convertView.tag as ILazyItemHolder<CL_DATA>
        }

        holder?.displayItem(getItem(position))
        return convertView
    }

    override fun addAll(collection: Collection<CL_DATA>?) {
        // A null or empty collection is ignored, and no change is notified.
        if (collection == null || collection.isEmpty()) return

        // для исключения двойного добавления
        val cnt = count
        // If any existing item appears in the collection, the whole batch is dropped, not only the
        // duplicates. For example, with [A, B] present, addAll([B, C]) adds nothing.
        for (i in 0 until cnt)
        {
            val item = getItem(i)
            if (item != null && collection.contains(item)) return
        }
        super.addAll(collection)
        // This notifies even when the adapter's notifyOnChange setting is off.
        notifyDataSetChanged()
    }

    override fun add(cdata: CL_DATA?) {

        // для исключения двойного добавления
        if (cdata != null) {
            val cnt = count
            // A null item skips this check and is always appended.
            for (i in 0 until cnt)
            {
                val item = getItem(i)
                if (item != null && item == cdata) return
            }

        }

        super.add(cdata)
        notifyDataSetChanged()
    }

    override fun addAll(vararg items: CL_DATA) {
        // Non-empty varargs go through the collection overload so they get the same duplicate
        // check.
        if (items.isNotEmpty())
        {
            addAll(items.asList())
            return
        }

        super.addAll(*items)
        notifyDataSetChanged()
    }


}
