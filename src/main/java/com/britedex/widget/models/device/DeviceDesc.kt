/*
 * Describes one device a user has, stored as a database entity whose device type is kept as a
 * string through a converter; equality, hashing and text output cover every stored field.
 */
package com.britedex.widget.models.device

import com.britedex.widget.models.IModel
import com.britedex.widget.models.converter.DeviceTypeConverter
import com.britedex.widget.service.models.DeviceType

import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
class DeviceDesc(): IModel<Long> {

    @Id
    var id: Long? = null
    var userId: String? = null
    var address: String? = null
    var sn: String? = null
    @Convert(converter = DeviceTypeConverter::class, dbType = String::class)
    var type: DeviceType? = null
    /**
     * Sort key for the manager's searches, which list devices with the largest dateSelect first.
     */
    var dateSelect: Long? = null
    var lastSelect: Boolean = false
    var name: String? = null

    /**
     * Sets only the identifying fields; dateSelect, lastSelect and name keep their defaults of
     * null, false and null.
     */
    constructor(
        id: Long?,
        userId: String,
        address: String,
        sn: String,
        type: DeviceType
    ) : this() {
        this.id = id
        this.userId = userId
        this.address = address
        this.sn = sn
        this.type = type
    }

    /**
     * Compares all eight fields including id, so an unsaved copy with a null id never equals the
     * same device once it has an id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as DeviceDesc

        return lastSelect == other.lastSelect &&
                id == other.id &&
                userId == other.userId &&
                address == other.address &&
                sn == other.sn &&
                type == other.type &&
                dateSelect == other.dateSelect &&
                name == other.name
    }

    /**
     * Hashes the same fields that equals compares, multiplying by 31 at each step and counting
     * null as 0, so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (userId?.hashCode() ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        result = 31 * result + (sn?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (dateSelect?.hashCode() ?: 0)
        result = 31 * result + lastSelect.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DeviceDesc(id=$id, userId=$userId, address=$address, sn=$sn, type=$type, dateSelect=$dateSelect, isLastSelect=$lastSelect, name=$name)"
    }


}
