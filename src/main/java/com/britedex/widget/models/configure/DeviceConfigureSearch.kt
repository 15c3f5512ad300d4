/*
 * Holds lookup criteria for device configurations: an id that the query matches exactly, plus an
 * offset and limit that are applied in memory.
 */
package com.britedex.widget.models.configure

import com.britedex.widget.models.ISearch

class DeviceConfigureSearch: ISearch<Long> {
    override var id: Long? = null
    var offset: Long? = null
    var limit: Long? = null

    constructor()
    constructor(id: Long?) {
        this.id = id
    }
    constructor(offset:Long?, limit:Long?){
        this.offset = offset
        this.limit = limit
    }
}
