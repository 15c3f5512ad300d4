package com.britedex.widget.font

import com.britedex.widget.util.BootstrapText

/**
 * A view whose text is a [BootstrapText], set directly or from markdown.
 */
interface BootstrapTextView {
    var bootstrapText: BootstrapText?

    fun setMarkdownText(text: String?)
}
