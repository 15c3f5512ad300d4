/*
 * Loads a range of data items and creates a holder for each new row view.
 */
package com.britedex.widget.list

import android.view.View

interface ILazyListAdapter<CL_DATA> {
    fun load(from: Int, cnt: Int): Collection<CL_DATA>
    fun createHolder(layoutItemView: View?): ILazyItemHolder<CL_DATA>
}
