package com.britedex.widget.util

import android.content.Context
import android.util.TypedValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Unit, date, time and phone number conversions.
 */
object ConverterUtil {

    @JvmStatic
    fun convertDpToPixels(dp: Float, context: Context): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics))

    /**
     * Date of a time in ms, e.g. "17.12.2026".
     */
    @JvmStatic
    fun formatDate(time: Long): String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(time))

    /**
     * Date and time with ms, e.g. "17.12.2026 08:30:15.042".
     */
    @JvmStatic
    fun formatDateTimeDotFull(date: Date): String =
        SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS", Locale.getDefault()).format(date)

    /**
     * A duration in ms as "m:ss", or "h:mm:ss" from an hour on; without seconds "h:mm".
     */
    @JvmStatic
    fun formatTimeMsSimple(timeMs: Long, withSeconds: Boolean): String {
        val totalSec = timeMs / 1000
        val h = totalSec / 3600
        val m = totalSec / 60 % 60
        val s = totalSec % 60
        return when {
            !withSeconds -> String.format(Locale.US, "%d:%02d", h, m)
            h > 0 -> String.format(Locale.US, "%d:%02d:%02d", h, m, s)
            else -> String.format(Locale.US, "%d:%02d", m, s)
        }
    }

    @JvmStatic
    fun formatTimeSimple(timeSec: Float, withSeconds: Boolean): String =
        formatTimeMsSimple((timeSec * 1000).toLong(), withSeconds)

    /**
     * Digits of a phone number with a leading "+", e.g. "+7 (912) 123-45-67" gives "+79121234567";
     * null when it has no digit.
     */
    @JvmStatic
    fun getPhoneNormalize(phone: String?): String? {
        val digits = phone?.replace(Regex("\\D"), "") ?: return null
        return if (digits.isEmpty()) null else "+$digits"
    }

    /**
     * Number of decimal digits of a non-negative number; 0 for 0.
     */
    @JvmStatic
    fun getSymbolCount(n: Int): Int = if (n == 0) 0 else Math.abs(n).toString().length
}
