/*
 * Binds one possibly null data item to the row view a holder belongs to.
 */
package com.britedex.widget.list

interface ILazyItemHolder<CL_DATA> {
    fun displayItem(item: CL_DATA?)
}
