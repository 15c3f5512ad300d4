/*
 * The value kinds a ChannelCustomType can declare for its samples.
 */
package com.britedex.widget.service.models

enum class ChannelDataType {
    NULL,
    INT,
    DOUBLE,
    CUSTOM
}
