/*
 * Maps DeviceType to and from its constant name for an ObjectBox string column.
 */
package com.britedex.widget.models.converter

import com.britedex.widget.service.models.DeviceType
import io.objectbox.converter.PropertyConverter

class DeviceTypeConverter : PropertyConverter<DeviceType?, String?> {

    override fun convertToEntityProperty(databaseValue: String?): DeviceType? {
        // Only null maps to null here; an empty or unknown string reaches valueOf and throws.
        return if (databaseValue == null) null else DeviceType.valueOf(databaseValue)
    }

    override fun convertToDatabaseValue(entityProperty: DeviceType?): String? {
        return entityProperty?.name
    }
}
