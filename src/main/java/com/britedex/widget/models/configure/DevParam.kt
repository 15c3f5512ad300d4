/*
 * Persisted device parameter: an SDK parameter type and name, a string-to-string property map, and
 * a class name. The two enums and the map are each stored as a single String column through the
 * converters named on them, so a change to a converter changes how rows already stored are read.
 * The entity is compared and hashed by all five fields.
 */
package com.britedex.widget.models.configure

import com.britedex.neurosdk.parameters.ParameterName
import com.britedex.neurosdk.parameters.ParameterType
import com.britedex.widget.models.IModel
import com.britedex.widget.models.converter.ParameterNameConverter
import com.britedex.widget.models.converter.ParameterTypeConverter
import com.britedex.widget.models.converter.StringMapConverter
import com.britedex.widget.service.models.IDeviceParam

import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
class DevParam: IModel<Long>, IDeviceParam {

  /**
   * ObjectBox assigns this id on the first put, because it is not marked assignable.
   */
  @Id
  var id: Long? = null
  @Convert(converter = ParameterTypeConverter::class, dbType = String::class)
  override var paramType: ParameterType? = null
  @Convert(converter = ParameterNameConverter::class, dbType = String::class)
  override var paramName: ParameterName? = null
  /**
   * The whole map is held in one column, so replacing or mutating it only takes effect in storage
   * when the entity is put again.
   */
  @Convert(converter = StringMapConverter::class, dbType = String::class)
  override var propertyVal: MutableMap<String, String>? = null
  override var paramClass: String? = null

  /**
   * Objects are equal when id, type, name, map contents and paramClass all match, with two nulls
   * counting as a match. hashCode mixes the same fields with a factor of 31.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as DevParam
    if (id != other.id) return false
    if (paramType != other.paramType) return false
    if (paramName != other.paramName) return false
    if (propertyVal != other.propertyVal) return false
    if (paramClass == null) {
      if (other.paramClass != null) return false
    } else if (paramClass != other.paramClass) return false
    return true
  }
  override fun hashCode(): Int {
    var result = id?.hashCode() ?: 0
    result = 31 * result + (paramType?.hashCode() ?: 0)
    result = 31 * result + (paramName?.hashCode() ?: 0)
    result = 31 * result + (propertyVal?.hashCode() ?: 0)
    result = 31 * result + (paramClass?.hashCode() ?: 0)
    return result
  }

}
