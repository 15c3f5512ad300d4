/*
 * Maps ChannelType to a string column by constant name and back through valueOf.
 */
package com.britedex.widget.models.converter

import android.text.TextUtils
import com.britedex.neurosdk.channels.ChannelType
import io.objectbox.converter.PropertyConverter

class ChannelTypeConverter : PropertyConverter<ChannelType, String> {

    override fun convertToEntityProperty(databaseValue: String?): ChannelType? {
        // Null and empty strings both read as null; an unknown name makes valueOf throw
        // IllegalArgumentException.
        return if (TextUtils.isEmpty(databaseValue)) null
               else ChannelType.valueOf(databaseValue!!)
    }

    override fun convertToDatabaseValue(entityProperty: ChannelType?): String? {
        return entityProperty?.name
    }
}
