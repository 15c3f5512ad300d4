/*
 * Stores a list of floats in one ObjectBox string column, joining the values with a fixed
 * two-character separator. On reading, it splits the column on that separator and parses each
 * piece with a number format that is fixed to '.' as the decimal separator.
 */
package com.britedex.widget.models.converter

import android.util.Log
import io.objectbox.converter.PropertyConverter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

class FloatListConverter: PropertyConverter<MutableList<Float>?, String?> {
    private val numberFormat: NumberFormat

    init {
        // Pinning '.' matches the Float.toString text written by convertToDatabaseValue, whatever
        // the device locale is.
        val symbols = DecimalFormatSymbols(Locale.US)
        symbols.decimalSeparator = '.'
        numberFormat = DecimalFormat("######.######", symbols)
    }

    override fun convertToDatabaseValue(entityProperty: MutableList<Float>?): String? {
        // A null or empty list stores null, so an empty list reads back as null rather than as an
        // empty list.
        if (entityProperty == null || entityProperty.isEmpty()) return null
        val out = StringBuilder()
        entityProperty.forEach { itm ->
            if (out.isNotEmpty()) {
                out.append(SPLITTER)
            }
            out.append(itm)
        }
        return out.toString()
    }

    /**
     * Text that cannot be parsed is logged and becomes 0.0f instead of failing the whole read.
     */
    private fun parse(itm: String): Float {
        try {
            return numberFormat.parse(itm).toFloat()
        } catch (e: ParseException) {
            Log.w("ParseFloat", "Error parse", e)
            return 0.0f
        }
    }

    override fun convertToEntityProperty(databaseValue: String?): MutableList<Float>? {
        if (databaseValue == null) return null

        // The separator is used as a regex here. Trailing empty pieces are dropped, and the check
        // below skips empty pieces in the middle.
        val list = databaseValue.split(SPLITTER.toRegex()).dropLastWhile { it.isEmpty() }
        if (list.isEmpty()) return null

        val out = ArrayList<Float>()
        list.forEach { itm ->
            if (itm.isNotEmpty()) {
                out.add(parse(itm))
            }
        }
        return out
    }

    companion object {
        private const val SPLITTER = "\u0001\u0007"
    }
}
