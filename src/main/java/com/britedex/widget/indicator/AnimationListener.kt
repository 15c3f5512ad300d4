package com.britedex.widget.indicator

import android.view.animation.Animation

//********************************************************************************************//
/**
 * Animation listener with empty start and end callbacks, so subclasses override only what they need
 */
abstract class AnimationListener: Animation.AnimationListener {
    /**
     * onAnimationRepeat is left abstract, so every subclass must still implement it.
     */
    override fun onAnimationStart(animation: Animation) { }

    override fun onAnimationEnd(animation: Animation) { }
}
