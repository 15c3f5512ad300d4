/*
 * Joins a list of strings into one column using a fixed two-character separator, and splits the
 * column back into an ArrayList.
 */
package com.britedex.widget.models.converter

import io.objectbox.converter.PropertyConverter

class StringListConverter: PropertyConverter<MutableList<String>?, String?> {

    override fun convertToDatabaseValue(entityProperty: MutableList<String>?): String? {
        // A null or empty list stores an empty string. That string splits to no pieces on reading,
        // so it comes back as null.
        if (entityProperty == null || entityProperty.isEmpty()) return ""
        val out = StringBuilder()
        entityProperty.forEach { itm ->
            if (out.isNotEmpty()) {
                out.append(SPLITTER)
            }
            if (itm.isNotEmpty()) out.append(itm)
        }
        return out.toString()
    }

    override fun convertToEntityProperty(databaseValue: String?): MutableList<String>? {
        if (databaseValue == null) return null

        // Trailing empty pieces are dropped, but empty pieces between separators stay. For
        // example, ["a", "", "b"] round-trips intact, while ["a", ""] reads back as ["a"].
        val list = databaseValue.split(SPLITTER.toRegex()).dropLastWhile { it.isEmpty() }
        if (list.isEmpty()) return null
        return ArrayList(list)
    }

    companion object {
        private var SPLITTER = "\u0001\u0007"
    }
}
