/*
 * Maps each list item kind to its layout resource and looks up kinds by their index in declaration
 * order.
 */
package com.britedex.widget.list

import androidx.annotation.LayoutRes

import com.britedex.widget.R

enum class LazyListItemTypeDefault (@LayoutRes private val layout_2: Int){
    ListItemIvTitle2(R.layout.list_item_iv_title_2); //iv + title/2
    @get:LayoutRes
    val layout: Int
        get() {
            return layout_2
        }

    companion object {
        /**
         * An index at or past the number of constants gives null. With the single constant, 0
         * gives ListItemIvTitle2 and 1 gives null.
         */
        fun getItemType(idx: Int): LazyListItemTypeDefault? {
            return if (idx < values().size) values()[idx] else null
        }
    }

}
