/*
 * Maps ParameterName to its constant name in a string column and back through valueOf.
 */
package com.britedex.widget.models.converter

import com.britedex.neurosdk.parameters.ParameterName
import io.objectbox.converter.PropertyConverter

class ParameterNameConverter : PropertyConverter<ParameterName?, String?> {

    override fun convertToEntityProperty(databaseValue: String?): ParameterName? {
        // Only null maps to null; an empty or unknown name makes valueOf throw
        // IllegalArgumentException.
        return if (databaseValue == null) null else ParameterName.valueOf(databaseValue)
    }

    override fun convertToDatabaseValue(entityProperty: ParameterName?): String? {
        return entityProperty?.name
    }
}
