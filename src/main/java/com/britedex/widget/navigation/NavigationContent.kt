/*
 * Builds a drawer layout that creates its own NavigationView as a start-side panel, optionally
 * themed by the navPan attribute, and pins a small version caption to the bottom of that panel.
 * Every constructor calls init, which creates the panel once. The addView override keeps the panel
 * as the last child whenever other content is added. The public setters forward to that panel:
 * they inflate the menu, check an item and tint icons, so the item setters find nothing to act on
 * until setMenu has added items.
 */
package com.britedex.widget.navigation

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView
import com.britedex.widget.R
import com.britedex.widget.util.ImageUtil

class NavigationContent : DrawerLayout {

    /**
     * Set once in init and never replaced. Most setters reach it through ?., while setMenu uses
     * !!.
     */
    var navigationView: NavigationView? = null
        private set

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    /**
     * Version caption that is placed inside the navigation panel. Its property initializer runs
     * before any constructor body, so it already exists when init uses it.
     */
    private val txtVersion: AppCompatTextView = AppCompatTextView(context)

    private fun init(context: Context, attrs: AttributeSet?) {
        // Turns off state saving for this view, both on its own and when its parent dispatches a
        // save, so the drawer's open state is not saved or restored.
        isSaveEnabled = false
        isSaveFromParentEnabled = false
        val ta = context.obtainStyledAttributes(attrs, R.styleable.NavigationContent)
        // When navPan is set, the panel is built on a ContextThemeWrapper of that resource, so its
        // theme applies to the panel. The same attrs are passed to the panel in both branches, so
        // XML attributes reach it too.
        navigationView = if (ta.hasValue(R.styleable.NavigationContent_navPan)) {
            val navPanId = ta.getResourceId(R.styleable.NavigationContent_navPan, -1)
            val navContext = ContextThemeWrapper(context, navPanId)
            NavigationView(navContext, attrs)
        } else {
            NavigationView(context, attrs)
        }
        ta.recycle()
        val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        navigationView!!.layoutParams = lp
        navigationView!!.fitsSystemWindows = true
        // A null tint list leaves menu icons in their own colors, so tints applied later by
        // setMenuItemIconColor stay visible.
        navigationView!!.itemIconTintList = null
        // lp is the same object already assigned above, so setting gravity here still takes effect
        // before addView. START puts the panel on the leading edge.
        lp.gravity = Gravity.START
        // This call goes through the addView override below. Because the child is the panel
        // itself, no reordering happens.
        addView(navigationView)

        // Default caption shown until setVersion is called.
        txtVersion.text = context.getString(R.string.txt_version_code, "1.10")
        val frameLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        frameLp.gravity = Gravity.BOTTOM
        // Raw pixel value, not scaled by screen density.
        frameLp.marginStart = 10
        // setTextAppearance(Int) exists only from API 23, so older versions need the overload that
        // takes a Context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            txtVersion.setTextAppearance(context, android.R.style.TextAppearance_Material_Caption)
        } else {
            txtVersion.setTextAppearance(android.R.style.TextAppearance_Material_Caption)
        }
        txtVersion.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        txtVersion.setTextColor(ContextCompat.getColor(context, R.color.txtVersionCode))
        txtVersion.layoutParams = frameLp
        // The panel is a FrameLayout, so the bottom gravity in frameLp places the caption at the
        // panel's bottom edge, on top of the menu list where they overlap.
        navigationView!!.addView(txtVersion)
    }

    // Keeps the navigation panel as the last child so it is drawn above the content
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        // Any other child triggers removing and re-adding the panel. The re-add recurses once with
        // the panel as the child and stops there. For example, content added after construction
        // ends up at index 0 and the panel at index 1.
        if (child != navigationView) {
            removeView(navigationView)
            addView(navigationView)
        }
    }

    fun setNavigationItemSelectedListener(listener: NavigationView.OnNavigationItemSelectedListener?) {
        navigationView?.setNavigationItemSelectedListener(listener)
    }

    fun setSelectedMenuItem(@IdRes menuItemId: Int) {
        navigationView?.setCheckedItem(menuItemId)
    }

    /**
     * With resetAnother, walks every top-level item. The matching id gets colorIcon, every other
     * item with an icon gets colorIconDef, and items without icons are skipped. For example, items
     * A, B, C with B's id tint B in colorIcon and A and C in colorIconDef. Without resetAnother,
     * only the matching item is tinted and colorIconDef is unused. An unknown id does nothing.
     */
    fun setMenuItemIconColor(@IdRes menuItemId: Int, @ColorInt colorIcon: Int, @ColorInt colorIconDef: Int, resetAnother: Boolean) {
        val menu = navigationView?.menu ?: return
        if (resetAnother) {
            var i = 0
            val size: Int = menu.size()
            while (i < size) {
                val item: MenuItem = menu.getItem(i)
                if (item.icon != null) {
                    if (menuItemId == item.itemId) {
                        ImageUtil.setTintDrawable(item.icon, colorIcon)
                    } else {
                        ImageUtil.setTintDrawable(item.icon, colorIconDef)
                    }
                }
                i++
            }
        } else {
            val menuItem = menu.findItem(menuItemId)
            if (menuItem?.icon != null) {
                ImageUtil.setTintDrawable(menuItem.icon, colorIcon)
            }
        }
    }

    fun setSelectedMenuItem(@IdRes menuItemId: Int, @ColorInt colorIcon: Int, @ColorInt colorIconDef: Int) {
        setSelectedMenuItem(menuItemId)
        setMenuItemIconColor(menuItemId, colorIcon, colorIconDef, true)
    }

    /**
     * colorIconRes is a resource id resolved against this view's context, while colorIconDef is
     * already a color value.
     */
    fun setSelectedMenuItemRes(@IdRes menuItemId: Int, @ColorRes colorIconRes: Int, @ColorInt colorIconDef: Int) {
        setSelectedMenuItem(menuItemId)
        setMenuItemIconColor(menuItemId, ContextCompat.getColor(context, colorIconRes), colorIconDef, true)
    }

    fun setMenu(@MenuRes menuRes: Int) {
        // Inflates into the panel's existing menu.
        navigationView!!.inflateMenu(menuRes)
    }

    fun setVersion(version: String?) {
        // Both null and empty hide the caption. A non-empty value only replaces the text and
        // leaves visibility as it is.
        if (version == null || TextUtils.isEmpty(version)) {
            txtVersion.visibility = View.GONE
        } else {
            txtVersion.text = context.getString(R.string.txt_version_code, version)
        }
    }

}
