/*
 * Wraps an image view in an endless pulse that animates both scale axes together from their
 * current value to a configured size and back. The size, half-cycle time and auto-start flag are
 * read from XML attributes once, at construction. Attaching to a window starts the pulse when
 * auto-start is on. startAnimation cancels any running set first, and stopAnimation also turns
 * auto-start off, so a later reattach does not restart the pulse.
 */
package com.britedex.widget.image

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.britedex.widget.R

/**
 * Imageview met de mogelijkheid om een puls animatie te laten zien
 */
open class ImagePulseView
    : AppCompatImageView
{
    // Set during init unless in edit mode; it is true when the start attribute is absent, because
    // that attribute's default is true.
    private var autoStart: Boolean = false

    /**
     * Grootte van de puls volgens de size eigenschap
     */
    private var pulseSize: Float = 0.8f

    /**
     * Tijd van de animatie (Hoe snel het heen en terug gaat)
     */
    private var pulseAnimationTime: Int = 500

    /**
     * Puls animation
     */
    private var pulseAnimation: AnimatorSet? = null

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?)
    {
        // In the layout editor no attributes are read, so the defaults stay and auto-start stays
        // false.
        if (isInEditMode) {
            return
        }
        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.ImagePulseView)

        try {
            if (a.hasValue(R.styleable.ImagePulseView_ipPulseSize)) {
                pulseSize = a.getFloat(R.styleable.ImagePulseView_ipPulseSize, pulseSize)
            }
            if (a.hasValue(R.styleable.ImagePulseView_ipPulseTime)) {
                pulseAnimationTime = a.getInt(R.styleable.ImagePulseView_ipPulseTime, pulseAnimationTime)
                // The half-cycle time has a floor, so a value of 5 becomes 10 ms.
                if (pulseAnimationTime < 10) { pulseAnimationTime = 10 }
            }
            if (a.getBoolean(R.styleable.ImagePulseView_ipAnimationStart, true)) {
                autoStart = true
            }
        } finally {
            a.recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (autoStart) {
            startAnimation()
        }
    }

    /**
     * Start de pulse animatie
     */
    fun startAnimation()
    {
        // Cancels and drops any previous set so two animations never drive the scale at once; this
        // also clears auto-start.
        stopAnimation()

        // A single target value animates from the view's current scale, so with 0.8 the view
        // shrinks from 1.0 to 0.8.
        val scaleDown: ObjectAnimator = ObjectAnimator.ofFloat(this, "scaleX", pulseSize)
        val scaleDownY: ObjectAnimator = ObjectAnimator.ofFloat(this, "scaleY", pulseSize)

        scaleDown.duration = pulseAnimationTime.toLong()
        scaleDownY.duration = pulseAnimationTime.toLong()

        // REVERSE with INFINITE plays down and then back up forever; at 500 ms per leg, one full
        // pulse takes 1000 ms.
        scaleDown.repeatMode = ValueAnimator.REVERSE
        scaleDownY.repeatMode = ValueAnimator.REVERSE

        scaleDown.repeatCount = ValueAnimator.INFINITE
        scaleDownY.repeatCount = ValueAnimator.INFINITE

        this.pulseAnimation = AnimatorSet()
        this.pulseAnimation!!.play(scaleDown).with(scaleDownY)

        pulseAnimation!!.start()
    }

    /**
     * Stop de pulse animatie
     */
    fun stopAnimation()
    {
        autoStart = false
        pulseAnimation?.cancel()
        pulseAnimation = null
    }
}
