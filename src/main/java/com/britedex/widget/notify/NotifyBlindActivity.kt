/*
 * Shows a short waiting screen and then closes itself. When the window attaches, it adds the
 * alert_wait layout to the content view once. If this activity is the task root, it also starts
 * the app's launch activity. About 500 ms later it closes on the UI thread.
 */
package com.britedex.widget.notify

import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.britedex.widget.R

class NotifyBlindActivity : AppCompatActivity() {
    /**
     * Set on the first attach so the wait layout is inflated into the content view only once.
     */
    private var inflateReady = false

    private val contentView get() = findViewById<View>(android.R.id.content)

    fun close() {
        // finishAfterTransition exists only from API 21, so older versions fall back to plain
        // finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition()
        else finish()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!inflateReady) {
            inflateReady = true
            this.contentView?.let {
                if (it is ViewGroup)
                    layoutInflater.inflate(R.layout.alert_wait, it)
            }
        }
        if (isTaskRoot) packageManager
            .getLaunchIntentForPackage(application.packageName)?.apply {
                startActivity(this)
            }
        Handler().postDelayed({
            runOnUiThread {
                close()
            }
        }, 500)
    }
}
