/*
 * Two toolbar sides, LEFT and RIGHT, for choosing a position.
 */
package com.britedex.widget.presenter

enum class ToolbarPosition {
    LEFT,
    RIGHT
}
