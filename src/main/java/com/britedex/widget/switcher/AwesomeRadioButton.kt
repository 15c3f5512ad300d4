/*
 * Shows markdown text with icons on a radio button. Text from the awesomeText XML attribute or
 * from setMarkdownText goes through IconResolver.resolveMarkdown, and the result is stored in
 * bootstrapText, whose setter writes it into the view.
 */
package com.britedex.widget.switcher

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.RadioButton
import com.britedex.widget.R
import com.britedex.widget.font.BootstrapTextView
import com.britedex.widget.util.BootstrapText
import com.britedex.widget.util.IconResolver

/**
 * RadioButton whose text is given as markdown and resolved into a [BootstrapText]
 * through [IconResolver].
 *
 * <pre>&lt;com.britedex.widget.switcher.AwesomeRadioButton
 * android:layout_width="wrap_content"
 * android:layout_height="wrap_content"
 * bootstrap:awesomeText="{fa-fw fa-plus} &lt;b&gt;Add event&lt;/b&gt;"/&gt;
</pre> *
 */
class AwesomeRadioButton : RadioButton, BootstrapTextView {
    override var bootstrapText: BootstrapText? = null
        set(value) {
            field = value
            updateBootstrapState()
        }

    /**
     * This constructor does not call init, so no attribute is read.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    /**
     * Loads the following custom attributes from the XML tag:
     *
     * * [.awesomeText]
     */
    private fun init(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AwesomeRadioButton)
        val awesomeText = try {
            typedArray.getString(
                R.styleable.AwesomeRadioButton_awesomeText)
        } finally {
            // Recycling in finally returns the TypedArray even if reading the string throws.
            typedArray.recycle()
        }
        if (awesomeText != null) {
            setMarkdownText(awesomeText)
        }
        updateBootstrapState()
    }

    override fun setMarkdownText(text: String?) {
        // Null or empty input becomes a single space, and any other text gets a trailing space, so
        // "Add" becomes "Add ".
        val text = (if (TextUtils.isEmpty(text)) " " else text + " ")
        bootstrapText = IconResolver.resolveMarkdown(
            context, text, isInEditMode)
    }

    protected fun updateBootstrapState() {
        // A null bootstrapText leaves the current text unchanged rather than clearing it.
        if (bootstrapText != null) {
            setText(bootstrapText)
        }
    }
}
