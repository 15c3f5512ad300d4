/*
 * Persisted channel descriptor with an enum type and a custom type, each stored as a String column
 * through its converter. It links to property rows and to further root descriptors, and
 * allChannelType walks those root links depth first. The walk collects this descriptor's type and
 * then the types of every reachable descriptor, and it uses a set of visited ids so that shared or
 * cyclic links are counted only once.
 */
package com.britedex.widget.models.configure

import com.britedex.neurosdk.channels.ChannelType
import com.britedex.widget.models.converter.ChannelCustomTypeConverter
import com.britedex.widget.models.converter.ChannelTypeConverter
import com.britedex.widget.service.models.ChannelCustomType
import com.britedex.widget.service.models.IChannelDesc

import io.objectbox.annotation.Convert
import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToMany

@Entity
class DevChannelDesc: IChannelDesc {

  /**
   * Store this entity is attached to, set by ObjectBox and read by its ToMany relations.
   */
  @JvmField @Transient var __boxStore: BoxStore? = null

  /**
   * With assignable ids, the caller sets id before saving. allChannelType also needs a non-null id
   * here and on every root descriptor it reaches, because it reads id with !!.
   */
  @Id(assignable = true)
  var id: Long? = null
  @Convert(converter = ChannelTypeConverter::class, dbType = String::class)
  override var type: ChannelType? = null
  @Convert(converter = ChannelCustomTypeConverter::class, dbType = String::class)
  override var customType: ChannelCustomType? = null
  override var channelId: String? = null
  override var alias: String? = null
  /**
   * Both relation lists are ToMany objects bound to this entity, so their contents resolve through
   * the attached store.
   */
  override var properties: MutableList<@JvmSuppressWildcards DevChannelProperty>? = ToMany(this, DevChannelDesc_.properties)
  override val root: MutableList<@JvmSuppressWildcards DevChannelDesc>? = ToMany(this, DevChannelDesc_.root)

  /**
   * Equality and hashCode cover every field, including both relation lists, so two descriptors
   * with the same id but different linked rows are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as DevChannelDesc
    if (id != other.id) return false
    if (type != other.type) return false
    if (customType != other.customType) return false
    if (channelId == null) {
      if (other.channelId != null) return false
    } else if (channelId != other.channelId) return false
    if (alias != other.alias) return false
    if (properties != other.properties) return false
    if (root != other.root) return false
    return true
  }
  override fun hashCode(): Int {
    var result = id?.hashCode() ?: 0
    result = 31 * result + (type?.hashCode() ?: 0)
    result = 31 * result + (customType?.hashCode() ?: 0)
    result = 31 * result + (channelId?.hashCode() ?: 0)
    result = 31 * result + (alias?.hashCode() ?: 0)
    result = 31 * result + (properties?.hashCode() ?: 0)
    result = 31 * result + (root?.hashCode() ?: 0)
    return result
  }

  /**
   * Adds this descriptor's own type first, then the types reached through root. For example, if A
   * (id 1, type T1) has root [B], and B (id 2, type T2) has root [A], the result is [T1, T2], and
   * the walk stops when it meets A's id a second time. This descriptor's id goes into ready only
   * when it has a type.
   */
  override val allChannelType: MutableList<ChannelType> get() {
    val ret = mutableListOf<ChannelType>()
    val ready = mutableSetOf<Long>()
    val type = type
    if (type != null) {
      ret.add(type)
      ready.add(id!!)
    }
    buildListType(ret, ready, root)
    return ret
  }

  // Walks the root descriptors recursively; ids already in ready are skipped so cycles end.
  private fun buildListType(ret: MutableList<ChannelType>, ready: MutableSet<Long>, lst: List<IChannelDesc>?) {
    if (lst.isNullOrEmpty()) return
    for (value in lst) {
      if (value is DevChannelDesc) {
        // Entries that are not DevChannelDesc are skipped, as are any ids already visited.
        if (ready.contains(value.id)) continue

        ready.add(value.id!!)
        val type = value.type
        if (type != null) ret.add(type)
        buildListType(ret, ready, value.root)
      }
    }
  }
}
