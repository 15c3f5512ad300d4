/*
 * One SDK parameter to apply, identified by class, type and name, with string property values
 * keyed by name.
 */
package com.britedex.widget.service.models

import com.britedex.neurosdk.parameters.ParameterName
import com.britedex.neurosdk.parameters.ParameterType

interface IDeviceParam {
    val paramClass: String?
    val paramType: ParameterType?
    val paramName: ParameterName?
    val propertyVal: Map<String, String>?
}
