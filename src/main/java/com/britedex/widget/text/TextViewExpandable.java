/*
 * Displays text cut to trimLength characters followed by a coloured ellipsis, and switches between
 * the cut and the full text each time the view is clicked. Every setText call stores the full
 * text, builds the cut version and shows whichever one the trim flag selects. init reads the trim
 * length, ellipsis text and colour from XML attributes. It then re-applies any text the superclass
 * constructor set, and installs the click toggle.
 */
package com.britedex.widget.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.britedex.widget.R;

/**
 * Text view that shows its text trimmed to a set length with a coloured ellipsis,
 * toggling between trimmed and full text on click.
 */
@SuppressWarnings("SpellCheckingInspection")
public class TextViewExpandable extends AppCompatTextView {
    /**
     * This holds the full text as last passed to setText; trimmedText is derived from it, and both
     * are rebuilt together.
     */
    private CharSequence originalText;
    private CharSequence trimmedText;
    private BufferType bufferType;
    private String ellipsisText = " ...";
    private int ellipsisColor = Color.BLUE;
    /**
     * True shows trimmedText and false shows originalText; the view starts trimmed and flips on
     * each click.
     */
    private boolean trim = true;
    private int trimLength;
    private final static int DEFAULT_TRIM_LENGTH = 50;

    public TextViewExpandable(Context context) {
        super(context);
        init(context, null);
    }

    public TextViewExpandable(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextViewExpandable(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextViewExpandable);
        trimLength = typedArray.getInt(R.styleable.TextViewExpandable_tveTrimLength, DEFAULT_TRIM_LENGTH);
        if (typedArray.hasValue(R.styleable.TextViewExpandable_tveEllipsis)) {
            ellipsisText = typedArray.getString(R.styleable.TextViewExpandable_tveEllipsis);
        }
        if (typedArray.hasValue(R.styleable.TextViewExpandable_tveEllipsisColor)) {
            ellipsisColor = typedArray.getColor(R.styleable.TextViewExpandable_tveEllipsisColor, Color.BLUE);
        }
        typedArray.recycle();
        // The superclass constructor may already have set XML text before this class's field
        // initializers ran, so that text goes through setText again now that the ellipsis and trim
        // length are known.
        if (originalText != null) {
            setText(originalText, bufferType);
        }

        // A later setOnClickListener call on this view replaces this listener, and the toggle then
        // stops working.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trim = !trim;
                setText();
            }
        });
    }

    private void setText() {
        // This calls the superclass directly, because the overridden setText would recompute both
        // texts.
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        return trim ? trimmedText : originalText;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        // getTrimmedText reads the originalText field rather than its argument, so the field must
        // be assigned first.
        trimmedText = getTrimmedText(text);
        bufferType = type;
        setText();
    }

    private CharSequence getTrimmedText(CharSequence text) {
        // Text no longer than trimLength is shown unchanged and gets no ellipsis.
        // ellipsisText is still null while TextView's constructor sets the XML text; init trims it.
        if (originalText != null && ellipsisText != null && originalText.length() > trimLength) {
            // Example: with trimLength 50, an 80-character text gives characters 0 to 50, then
            // "... " and the ellipsis text; a text of 50 characters or fewer is returned
            // unchanged.
            SpannableStringBuilder builder = new SpannableStringBuilder(originalText, 0, trimLength + 1).append("... ").append(ellipsisText);
            Spannable spannable = new SpannableString(builder);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ellipsisColor);

            // Only the trailing ellipsisText is coloured; the "... " before it keeps the normal
            // text colour.
            spannable.setSpan(colorSpan, builder.length() - ellipsisText.length(), builder.length(), 0);

            return spannable;
        } else {
            return originalText;
        }
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        // The cut text is rebuilt from the stored full text and redisplayed, so a new length takes
        // effect at once without passing the text again.
        trimmedText = getTrimmedText(originalText);
        setText();
    }

    public int getTrimLength() {
        return trimLength;
    }
}
