/*
 * Persisted key/value property of a channel descriptor: a field name with four optional numeric
 * slots (Int, Long, Float, Double). The caller assigns id, and nothing here enforces which slot
 * holds the value.
 */
package com.britedex.widget.models.configure

import com.britedex.widget.service.models.IChannelProperty

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
class DevChannelProperty: IChannelProperty {

  @Id(assignable = true)
  var id: Long? = null
  override var field: String? = null
  override var valI: Int? = null
  override var valL: Long? = null
  override var valF: Float? = null
  override var valD: Double? = null

  /**
   * Objects are equal when id, field and all four value slots match. hashCode folds the same six
   * fields with a factor of 31, and a null counts as 0.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as DevChannelProperty
    if (id != other.id) return false
    if (field != other.field) return false
    if (valI != other.valI) return false
    if (valL != other.valL) return false
    if (valF != other.valF) return false
    if (valD != other.valD) return false
    return true
  }
  override fun hashCode(): Int {
    var result = id?.hashCode() ?: 0
    result = 31 * result + (field?.hashCode() ?: 0)
    // Int's hash is its own value, so the number is added directly.
    result = 31 * result + (valI ?: 0)
    result = 31 * result + (valL?.hashCode() ?: 0)
    result = 31 * result + (valF?.hashCode() ?: 0)
    result = 31 * result + (valD?.hashCode() ?: 0)
    return result
  }
}
