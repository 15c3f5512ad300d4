/*
 * Converts a string-to-string map to one database string and back: entries are joined by one
 * separator, and each key and value by another. Both separators are used as regular expressions
 * when decoding. A null or empty map is stored as an empty string, an empty string reads back as
 * null, and entries with an empty key are dropped.
 */
package com.britedex.widget.models.converter

import io.objectbox.converter.PropertyConverter

class StringMapConverter : PropertyConverter<Map<String, String>?, String?> {

    companion object {
        private var SPLITTER = "\u0001\u0007"
        private var SPLITTER_KEY_VAL = "\u0002\u0003"
    }

    override fun convertToEntityProperty(databaseValue: String?): Map<String, String>? {
        if (databaseValue == null) return null
        val array = databaseValue.split(SPLITTER.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (array.isEmpty()) return null
        val result = HashMap<String, String>()
        for (i in array.indices) {
            var keyVal: Array<String>? = null
            if (!array[i].isEmpty()) {
                keyVal = array[i].split(SPLITTER_KEY_VAL.toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            }

            if (keyVal != null && keyVal.isNotEmpty()) {
                // When a value is empty, the stored entry ends with the key-value separator, which
                // splits to just the key; this reads back as an empty string.
                result[keyVal[0]] = if (keyVal.size > 1) keyVal[1] else ""
            }
        }
        return result
    }

    override fun convertToDatabaseValue(entityProperty: Map<String, String>?): String? {
        return entityProperty?.takeIf { it.isNotEmpty() }?.let { map ->
            val sb = StringBuilder()

            for ((key, value) in map) {
                if (sb.isNotEmpty()) {
                    sb.append(SPLITTER)
                }
                if (key.isNotEmpty()) {
                    sb.append(key)
                    sb.append(SPLITTER_KEY_VAL)
                    sb.append(value)
                }
            }

            return sb.toString()
        } ?: ""
    }
}
