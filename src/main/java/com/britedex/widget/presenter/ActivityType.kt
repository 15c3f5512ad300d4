/*
 * Activity kinds. Serializable, so they fit ActivityParam's parceled type.
 */
package com.britedex.widget.presenter

import java.io.Serializable

enum class ActivityType : Serializable {
    DEV_SEARCH,
    APP_SITE_BB
}
