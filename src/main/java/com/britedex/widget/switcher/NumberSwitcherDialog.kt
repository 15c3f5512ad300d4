/*
 * Builds, and optionally shows, an AlertDialog holding a NumberSwitcher inflated from
 * alert_number_picker. build sets the title, range, value and units, then routes the layout's
 * apply button, the dialog's OK button, unit changes and cancellation to a NumberSwitcherListener.
 * show calls build and shows the result. Inside build the order of steps matters: the range is set
 * before the value, and the units before the unit index, because the switcher clamps or ignores
 * values outside its current setup.
 */
package com.britedex.widget.switcher

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.britedex.widget.R

object NumberSwitcherDialog {
    interface NumberSwitcherListener {
        /**
         * unit is the selected index, or -1 when no units are set.
         */
        fun apply(value: Float, unit: Int)

        fun unitChange(numberSwitcher: NumberSwitcher?, oldVal: Int, newVal: Int)

        fun cancel()
    }

    @SuppressLint("InflateParams")
    @JvmStatic
    fun build(context: Context?, listener: NumberSwitcherListener?,
              @StringRes titleId: Int?, value: Float, unitValue: Int?,
              min1: Int, min2: Int, max1: Int, max2: Int, @ArrayRes strArrId: Int?
    ): AlertDialog? {
        // A null context yields null and no dialog is created.
        return if (context == null) {
            null
        } else {
            val builder = AlertDialog.Builder(context)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.alert_number_picker, null)
            builder.setView(view)
            // The positive button gets its listener below, with the layout's btn_apply.
            builder.setPositiveButton(android.R.string.ok, null)
            // The back button and outside touches cannot dismiss the dialog; btn_cancel calls
            // ad.cancel(), which still fires the cancel listener.
            builder.setCancelable(false)
            if (listener != null) {
                builder.setOnCancelListener { listener.cancel() }
            }
            val ad = builder.create()
            val tv = view.findViewById<TextView>(R.id.txt_number_switcher_title)
            if (titleId != null) {
                tv.setText(titleId)
            } else {
                // INVISIBLE keeps the title's space in the layout, unlike GONE.
                tv.visibility = View.INVISIBLE
            }
            val numberSwitcher = view.findViewById<NumberSwitcher>(R.id.txt_number_switcher)
            // If the layout has no switcher, no buttons are wired, but the dialog is still
            // returned.
            if (numberSwitcher != null) {
                numberSwitcher.setMinValue(min1, min2)
                numberSwitcher.setMaxValue(max1, max2)
                numberSwitcher.setValue(value)
                // Units come before unitValue; without units the unitValue setter ignores the
                // index.
                if (strArrId != null) numberSwitcher.setUnits(strArrId)
                if (unitValue != null) numberSwitcher.unitValue = unitValue
                if (listener != null) {
                    numberSwitcher.setOnUnitValueChangedListener { _, oldVal, newVal ->
                        listener.unitChange(numberSwitcher, oldVal, newVal)
                    }
                    view.findViewById<Button>(R.id.btn_apply).setOnClickListener {
                        listener.apply(numberSwitcher.getValue(), numberSwitcher.unitValue)
                        // btn_apply belongs to the custom view, so the dialog is dismissed here
                        // explicitly.
                        ad.dismiss()
                    }
                    // The dialog's own OK button applies the value as well.
                    ad.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ ->
                        listener.apply(numberSwitcher.getValue(), numberSwitcher.unitValue)
                    }
                }
                // The cancel button is wired even when there is no listener, so the dialog can
                // always be closed.
                view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { ad.cancel() }
            }
            ad
        }
    }

    @JvmStatic
    fun show(context: Context, listener: NumberSwitcherListener,
             @StringRes titleId: Int?, value: Float, unitValue: Int?,
             min1: Int, min2: Int, max1: Int, max2: Int, @ArrayRes strArrId: Int?
    ): AlertDialog? {
        val dialog = build(context, listener, titleId, value, unitValue,
            min1, min2, max1, max2, strArrId)
        // A null result from build is returned unchanged and nothing is shown.
        dialog?.show()
        return dialog
    }
}
