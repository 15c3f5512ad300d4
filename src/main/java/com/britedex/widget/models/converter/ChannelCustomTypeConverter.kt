/*
 * Stores ChannelCustomType values in an ObjectBox string column as their constant names and
 * restores them with valueOf.
 */
package com.britedex.widget.models.converter

import android.text.TextUtils
import com.britedex.widget.service.models.ChannelCustomType
import io.objectbox.converter.PropertyConverter

class ChannelCustomTypeConverter : PropertyConverter<ChannelCustomType,String> {

    override fun convertToEntityProperty(databaseValue: String?): ChannelCustomType? {
        // A null or empty column reads back as null; a name that matches no constant makes valueOf
        // throw IllegalArgumentException.
        return if (TextUtils.isEmpty(databaseValue)) null
               else ChannelCustomType.valueOf(databaseValue!!)
    }

    override fun convertToDatabaseValue(entityProperty: ChannelCustomType?): String? {
        return entityProperty?.name
    }
}
