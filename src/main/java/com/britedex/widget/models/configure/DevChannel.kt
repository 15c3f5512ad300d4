/*
 * Persisted channel entity that holds a to-many list of descriptors and exposes their channel
 * types through IChannel. ObjectBox attaches the store to the entity, and the desc relation
 * resolves through that store. physicalTypes builds a new list from desc on every read.
 */
package com.britedex.widget.models.configure

import com.britedex.neurosdk.channels.ChannelType
import com.britedex.widget.models.IModel
import com.britedex.widget.service.models.IChannel

import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToMany

@Entity
class DevChannel: IModel<Long>, IChannel {

  /**
   * Store this entity is attached to, set by ObjectBox and read by its ToMany relations.
   */
  @JvmField @Transient var __boxStore: BoxStore? = null

  /**
   * Without assignable, ObjectBox gives the entity an id when it is first put.
   */
  @Id
  var id: Long? = null
  var nameId: String? = null
  var descId: String? = null
  override var desc: MutableList<DevChannelDesc>? = ToMany(this, DevChannel_.desc)

  /**
   * Objects are equal when id, nameId, descId and desc all match, with two nulls counting as a
   * match. hashCode mixes the same four fields with a factor of 31, so equal objects hash alike.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as DevChannel
    if (id != other.id) return false
    if (nameId == null) {
      if (other.nameId != null) return false
    } else if (nameId != other.nameId) return false
    if (descId == null) {
      if (other.descId != null) return false
    } else if (descId != other.descId) return false
    if (desc == null) {
      if (other.desc != null) return false
    } else if (desc != other.desc) return false
    return true
  }
  override fun hashCode(): Int {
    var result = id?.hashCode() ?: 0
    result = 31 * result + (nameId?.hashCode() ?: 0)
    result = 31 * result + (descId?.hashCode() ?: 0)
    result = 31 * result + (desc?.hashCode() ?: 0)
    return result
  }

  /**
   * Returns null when desc is null or empty. Otherwise it joins each descriptor's allChannelType
   * in desc order and keeps duplicates across descriptors, so descriptors giving [A, B] and [B]
   * yield [A, B, B].
   */
  override val physicalTypes: MutableList<ChannelType>? get() {
    val lst = desc?.toMutableList()
    if (lst.isNullOrEmpty()) return null

    val ret = mutableListOf<ChannelType>()
    for (value in lst) {
      val my = value.allChannelType
      if (my.isNotEmpty()) ret.addAll(my)
    }
    return ret
  }

}
