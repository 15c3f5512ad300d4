package com.britedex.widget.models

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * Placeholder entity of the ObjectBox model; only its id and version are stored.
 */
@Entity
class Stub {
    @Id
    var id: Long = 0
    var version: Long = 0
}
