/*
 * Persisted device configuration that groups device parameters and channels through two ToMany
 * relations bound to this entity. Both lists resolve through the attached store, and the caller
 * assigns id.
 */
package com.britedex.widget.models.configure

import com.britedex.widget.models.IModel
import com.britedex.widget.service.models.IDeviceConfigure

import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToMany

@Entity
class DevConfigure: IModel<Long>, IDeviceConfigure {

  /**
   * Store this entity is attached to, set by ObjectBox and read by its ToMany relations.
   */
  @JvmField @Transient var __boxStore: BoxStore? = null

  @Id(assignable = true)
  override var id: Long? = null
  override val deviceParams: MutableList<@JvmSuppressWildcards DevParam>? = ToMany(this, DevConfigure_.deviceParams)
  override val channels: MutableList<@JvmSuppressWildcards DevChannel>? = ToMany(this, DevConfigure_.channels)

  /**
   * Objects are equal when the ids and both relation lists match, so a configuration's contents
   * decide equality along with its id. hashCode combines the same three fields.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as DevConfigure
    if (id != other.id) return false
    if (deviceParams != other.deviceParams) return false
    return channels == other.channels
  }
  override fun hashCode(): Int {
    var result = id?.hashCode() ?: 0
    result = 31 * result + (deviceParams?.hashCode() ?: 0)
    result = 31 * result + (channels?.hashCode() ?: 0)
    return result
  }

}
