/*
 * Holds the criteria for device searches: each non-null field narrows the match, while offset and
 * limit page the result, and null or non-positive values mean no paging.
 */
package com.britedex.widget.models.device

import com.britedex.widget.models.ISearch
import com.britedex.widget.service.models.DeviceType

class DeviceDescSearch: ISearch<Long> {
    override var id: Long? = null
    var address: String? = null
    var userId: String? = null
    var type: DeviceType? = null
    var lastSelect: Boolean? = null
    var offset: Long? = null
    var limit: Long? = null

    constructor()
    constructor(id: Long?) { this.id = id }
    constructor(offset: Long?, limit: Long?) {
        this.offset = offset
        this.limit = limit
    }
}
