package com.britedex.widget.util

import android.text.SpannableString

/**
 * Styled text resolved from markdown by [IconResolver].
 */
class BootstrapText(source: CharSequence) : SpannableString(source)
