/*
 * Shows a device's name, connection state and power level in a compound LinearLayout built from an
 * inflated layout whose child views are looked up once and cached. Each constructor runs init,
 * which inflates the layout, finds the children and starts the view in DISCONNECTED.
 * setConnectionState picks the state label from a string array and switches between the dot
 * progress indicator and the power-level block. setProgressVisible can change the power block only
 * while the dot indicator is hidden. The progress setters write the formatted text before updating
 * the bar.
 */
package com.britedex.widget.indicator

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.britedex.widget.R

class DevStateView : LinearLayout {

    private var pbDevPowerLevel: ProgressBar? = null
    private var txtDevState: TextView? = null
    private var txtDevName: TextView? = null
    private var txtPbPowerVal: TextView? = null
    private var dpbConnection: DotProgressBar? = null
    private var lDevPowerLevel: View? = null
    private var lDevState: View? = null
    /**
     * Passed to String.format with the progress value, so 42 with "%d%%" shows "42%". A null or
     * empty format leaves the text blank.
     */
    var progressValueFormat: String? = "%d%%"


    val progress: Int
        get() = pbDevPowerLevel?.progress ?: 0

    /**
     * Reports 100 when the progress bar was not found, which matches ProgressBar's default
     * maximum.
     */
    val max: Int
        get() = pbDevPowerLevel?.max ?: 100

    /**
     * ProgressBar.min exists only from API 26, so this getter is marked for that level.
     */
    @get:TargetApi(Build.VERSION_CODES.O)
    val min: Int
        get() = pbDevPowerLevel?.min ?: 0

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * The text shows the value as it was passed, while the bar clamps it to its range. A value
     * above max therefore shows in the text but fills the bar only to max.
     */
    fun setProgress(progress: Int) {
        txtPbPowerVal!!.text = formatProgressValue(progress)
        pbDevPowerLevel?.progress = progress
    }

    fun setMax(max: Int) {
        pbDevPowerLevel?.max = max
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun setMin(min: Int) {
        pbDevPowerLevel?.min = min
    }

    /**
     * Runs in every constructor. The lookups must come after inflation because findViewById
     * searches the children that were just attached.
     */
    private fun init(context: Context) {
        View.inflate(context, R.layout.device_state, this)

        pbDevPowerLevel = findViewById(R.id.pb_dev_power_level)
        txtPbPowerVal = findViewById(R.id.txt_pb_power_val)
        txtDevState = findViewById(R.id.txt_dev_state)
        txtDevName = findViewById(R.id.txt_dev_name)
        dpbConnection = findViewById(R.id.dpb_connection)
        lDevPowerLevel = findViewById(R.id.l_dev_power_level)
        lDevState = findViewById(R.id.l_dev_state)

        // Must run after the lookups, since setConnectionState dereferences dpbConnection and
        // lDevPowerLevel.
        setConnectionState(ConnectionState.DISCONNECTED)
    }

    /**
     * Overload for API 24 and above that can animate the bar toward the new value.
     */
    @TargetApi(android.os.Build.VERSION_CODES.N)
    fun setProgress(progress: Int, animate: Boolean) {
        txtPbPowerVal!!.text = formatProgressValue(progress)
        pbDevPowerLevel?.setProgress(progress, animate)
    }

    protected fun formatProgressValue(value: Int): String {
        return if (progressValueFormat != null && progressValueFormat!!.isNotEmpty()) String.format(progressValueFormat!!, value) else ""
    }

    fun setProgressColor(@ColorInt color: Int) {
        pbDevPowerLevel?.progressTintList = ColorStateList.valueOf(color)
    }

    fun setProgressColorRes(@ColorRes color: Int) {
        val context = context
        context?.let {
            pbDevPowerLevel?.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(it, color))
        }
    }

    /**
     * Colors only the state block found as l_dev_state, not this whole view.
     */
    fun setBgColorRes(@ColorRes color: Int) {
        val context = context
        context?.let {
            val resColor = ContextCompat.getColor(it, color)
            lDevState!!.setBackgroundColor(resColor)
        }
    }

    fun setDevState(text: String) {
        txtDevState!!.text = text
    }

    fun setDevState(@StringRes textId: Int) {
        txtDevState!!.setText(textId)
    }

    fun setDevName(text: String?) {
        txtDevName!!.text = text
    }

    fun setDevName(@StringRes textId: Int) {
        txtDevName!!.setText(textId)
    }

    enum class ConnectionState {
        DISCONNECTED, CONNECTED, CONNECTION_PROCESS
    }

    fun setConnectionState(state: ConnectionState?) {
        // A null state leaves the current views and label unchanged.
        if (state == null) return

        val context = context

        // Read by index: 0 for disconnected, 1 for connected and 2 for connecting, so the array
        // needs at least three entries.
        val connStr = context.resources.getStringArray(R.array.txt_arr_dev_state)

        when (state) {
            ConnectionState.CONNECTED -> {
                dpbConnection!!.visibility = View.GONE
                lDevPowerLevel!!.visibility = View.VISIBLE
                setDevState(connStr[1])
            }

            ConnectionState.DISCONNECTED -> {
                setDevState(connStr[0])
                dpbConnection!!.visibility = View.GONE
                lDevPowerLevel!!.visibility = View.GONE
            }

            ConnectionState.CONNECTION_PROCESS -> {
                dpbConnection!!.visibility = View.VISIBLE
                lDevPowerLevel!!.visibility = View.GONE
                setDevState(connStr[2])
            }
        }
    }

    /**
     * Acts only when the dot indicator is gone, which excludes CONNECTION_PROCESS. For example,
     * after DISCONNECTED, calling setProgressVisible(true) shows the power block.
     */
    fun setProgressVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE

        if (visibility != lDevPowerLevel!!.visibility && dpbConnection!!.visibility == View.GONE) {
            lDevPowerLevel!!.visibility = visibility
        }
    }
}
