/*
 * Maps ParameterType to its constant name in a string column and back through valueOf.
 */
package com.britedex.widget.models.converter

import com.britedex.neurosdk.parameters.ParameterType
import io.objectbox.converter.PropertyConverter

class ParameterTypeConverter : PropertyConverter<ParameterType?, String?> {

    override fun convertToEntityProperty(databaseValue: String?): ParameterType? {
        // Only null maps to null; an empty or unknown name makes valueOf throw
        // IllegalArgumentException.
        return if (databaseValue == null) null else ParameterType.valueOf(databaseValue)
    }

    override fun convertToDatabaseValue(entityProperty: ParameterType?): String? {
        return entityProperty?.name
    }
}
