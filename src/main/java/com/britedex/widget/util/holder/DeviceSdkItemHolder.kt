package com.britedex.widget.util.holder

import android.view.View
import android.widget.TextView
import com.britedex.widget.R
import com.britedex.widget.list.ItemHolder
import com.britedex.widget.list.LazyListView
import com.britedex.widget.presenter.IActivity
import com.britedex.widget.service.models.DevWrap

/**
 * Row of a found device: its name over its address; a tap on the row calls [onItemClick].
 */
abstract class DeviceSdkItemHolder(itemView: View?, form: IActivity, lv: LazyListView) :
    ItemHolder<DevWrap>(itemView, form, lv) {

    init {
        itemView?.setOnClickListener { onItemClick(item) }
    }

    abstract fun onItemClick(dev: DevWrap?)

    override fun displayItem(item: DevWrap?) {
        super.displayItem(item)
        itemView?.findViewById<TextView>(R.id.text1)?.text = item?.name
        itemView?.findViewById<TextView>(R.id.text2)?.text = item?.address
    }
}
