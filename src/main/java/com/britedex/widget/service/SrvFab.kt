/*
 * Static access point that returns SrvManager.i typed as ISrvManager.
 */
package com.britedex.widget.service

import com.britedex.widget.service.processing.SrvManager

/**
 * singleton class
 * */
object SrvFab {
    /**
     * JvmStatic lets Java callers write SrvFab.i() instead of going through INSTANCE.
     */
    @JvmStatic
    fun i(): ISrvManager = SrvManager.i
}
