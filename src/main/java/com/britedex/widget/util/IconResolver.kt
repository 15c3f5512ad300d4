package com.britedex.widget.util

import android.content.Context
import android.text.Html

/**
 * Resolves markdown such as "{fa-fw fa-plus} <b>Add event</b>": HTML tags become styles and each
 * {icon} token becomes a bullet, there being no icon font.
 */
object IconResolver {

    private val ICON = Regex("\\{[^}]*\\}")

    @JvmStatic
    fun resolveMarkdown(context: Context, text: String, editMode: Boolean): BootstrapText =
        BootstrapText(Html.fromHtml(text.replace(ICON, "\u2022"), Html.FROM_HTML_MODE_LEGACY))
}
