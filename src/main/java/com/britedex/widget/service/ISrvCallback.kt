/*
 * Callback contract with a Boolean init check that takes a Context, and a close hook.
 */
package com.britedex.widget.service

import android.content.Context

/**
 * Service callback
 * */
interface ISrvCallback {
    fun checkInit(context: Context): Boolean
    fun close()
}
