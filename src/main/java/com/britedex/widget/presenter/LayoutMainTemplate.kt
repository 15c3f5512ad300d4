/*
 * Wraps a drawer-based NavigationContent inflated from a template and sends every child added to
 * this layout into an inner content container instead. While it is being built, styled attributes
 * decide whether a hidden 20dp device-state strip is added, whether the container sits plainly in
 * pan_content or inside a CoordinatorLayout with a NestedScrollView, and whether a small or big
 * toolbar is added above it. With the big toolbar and nested scrolling, the small toolbar title
 * copies the big title only while the app bar is fully collapsed. The public setters act on the
 * toolbar views and the navigation content, and do nothing when those views were not created.
 */
package com.britedex.widget.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.britedex.widget.R
import com.britedex.widget.button.BadgeButton
import com.britedex.widget.indicator.DevStateView
import com.britedex.widget.navigation.NavigationContent
import com.britedex.widget.util.ConverterUtil

import kotlin.math.abs

class LayoutMainTemplate : ConstraintLayout {

  /**
   * Root child of this layout; set in init and reached through the super add path, never through
   * the redirected addView overrides.
   */
  private var navigationContent: NavigationContent? = null
  private var toolbarRootLayout:AppBarLayout? = null
  private var txtToolbarTitle:TextView? = null
  private var txtBigTitle:TextView? = null
  private var txtBigDesc:TextView? = null
  private var toolbar: Toolbar? = null
  private var pbWaitInternal:ProgressBar? = null
  private var ivPromo:ImageView? = null
  private var devState: DevStateView? = null
  /**
   * Target of every addView/remove override below; set in both branches of init.
   */
  private var container:ConstraintLayout? = null
  private var toolBarLayout:View? = null

  /**
   * init runs only when a context is given, so with a null context every view field stays null.
   */
  constructor(context: Context?) : super(context) {
    context?.let { init(it, null)}
  }

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    context?.let { init(it, attrs)}
  }

  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    context?.let { init(it, attrs)}
  }

  /**
   * Adds a view directly to this layout, bypassing the overridden addView; uses the view's own
   * params or else this layout's default params.
   */
  private fun addViewSuper(view: View, idx:Int) {
    var lp: ViewGroup.LayoutParams? = view.layoutParams

    if (lp == null) {
      lp = generateDefaultLayoutParams()

      if (lp == null) {
        throw IllegalArgumentException("generateDefaultLayoutParams() cannot return null")
      }
    }
    super.addView(view, idx, lp)
  }

  @SuppressLint("InflateParams")
  private fun init(context: Context, attrs: AttributeSet?) {
    val inflater = LayoutInflater.from(context)
    // Inflated without a parent, so it has no layout params until they are assigned further down.
    navigationContent = inflater.inflate(R.layout.activity_main_template, null) as NavigationContent

    // Read throughout init and recycled only at its very end, after the last attribute lookup.
    val ta = context.obtainStyledAttributes(attrs, R.styleable.LayoutMainTemplate)

    // The device-state strip is created unless lmtCanShowDev is set to false.
    if(ta.getBoolean(R.styleable.LayoutMainTemplate_lmtCanShowDev, true)) {
      val devStateContainer = navigationContent!!.findViewById<ViewGroup>(R.id.pan_content)

      devState = inflater.inflate(R.layout.fragment_device_state, null) as DevStateView

      // Fixed strip height of 20dp, converted to pixels for the current density.
      val devStateHeight = ConverterUtil.convertDpToPixels(20f, context)

      val lpDevState = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, devStateHeight)
      lpDevState.gravity = Gravity.BOTTOM
      devState!!.layoutParams = lpDevState

      // Starts hidden until setVisibleDevState(true). It is added first, and later views go in at
      // index 0, so pan_content ends as toolbar (or coordinator), then container, then the strip.
      devState!!.visibility = View.GONE
      devStateContainer.addView(devState)
    }

    val lp = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    navigationContent!!.layoutParams = lp
    // Must use the super path: the addView overrides forward to container, which has not been
    // created yet at this point.
    addViewSuper(navigationContent!!, 0)

    val panContent = navigationContent!!.findViewById<LinearLayout>(R.id.pan_content)

    var coordinator: CoordinatorLayout? = null

    if(ta.getBoolean(R.styleable.LayoutMainTemplate_lmtUseNestedScroll, false)) {
      coordinator = CoordinatorLayout(context)

      // Zero height with weight 1, so the LinearLayout gives the coordinator the space its other
      // children leave.
      val coordinatorLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
      coordinatorLp.weight = 1f
      coordinator.layoutParams = coordinatorLp
      panContent.addView(coordinator, 0)

      val nestedLayout = NestedScrollView(context)
      val nestedLp = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      // Lays the scroll view out against the AppBarLayout added to the same coordinator and links
      // their scrolling.
      nestedLp.behavior = AppBarLayout.ScrollingViewBehavior()
      // Stretches the content container to at least the visible height even when its content is
      // shorter.
      nestedLayout.isFillViewport = true
      nestedLayout.layoutParams = nestedLp
      coordinator.addView(nestedLayout)

      container = ConstraintLayout(context)
      // FrameLayout params because NestedScrollView is a FrameLayout subclass.
      container!!.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      nestedLayout.addView(container)
    } else {
      container = ConstraintLayout(context)
      val currentLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
      currentLp.weight = 1f
      container!!.layoutParams = currentLp
      panContent.addView(container, 0)
    }

    // Without lmtToolBarVisible, toolbar, titles, progress bar and promo image stay null, so their
    // setters are no-ops and addToolBarItem returns false.
    if(ta.getBoolean(R.styleable.LayoutMainTemplate_lmtToolBarVisible, false)) {
      if(ta.getBoolean(R.styleable.LayoutMainTemplate_lmtToolBarBig, false)) {
        //big layout of toolbar
        toolBarLayout = inflater.inflate(R.layout.fragment_toolbar_big, null)

        // These exist only in the big layout; a non-null txtBigDesc is what enables the collapse
        // listener below.
        txtBigTitle = toolBarLayout!!.findViewById(R.id.txt_big_title)
        txtBigDesc = toolBarLayout!!.findViewById(R.id.txt_big_desc)
      } else {
        toolBarLayout = inflater.inflate(R.layout.fragment_toolbar, null)
      }

      txtToolbarTitle = toolBarLayout!!.findViewById(R.id.txt_toolbar_title)

      // The coordinator exists only in nested-scroll mode; the toolbar then goes at index 0,
      // before the scroll view, in the coordinator.
      if(coordinator != null) {
        val toolbarLp = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBarLayout!!.layoutParams = toolbarLp
        coordinator.addView(toolBarLayout, 0)
      } else {
        val toolbarLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBarLayout!!.layoutParams = toolbarLp
        panContent.addView(toolBarLayout, 0)
      }

      toolbar = toolBarLayout!!.findViewById<Toolbar>(R.id.toolbar)

      pbWaitInternal = toolBarLayout!!.findViewById(R.id.pb_wait_internal)

      ivPromo = toolBarLayout!!.findViewById(R.id.iv_promo)

      toolbarRootLayout = toolBarLayout!!.findViewById(R.id.toolbar_root_layout)

      if(!ta.getBoolean(R.styleable.LayoutMainTemplate_lmtToolBarSplitterVisible, true)) {
        // Searched from this layout, whose tree now holds the navigation content and the toolbar,
        // so the splitter is found wherever it sits.
        val toolbarSplitter = findViewById<View>(R.id.toolbar_bottom_splitter)

        if (toolbarSplitter != null)
          toolbarSplitter.visibility = View.GONE
      }

      if(toolbar != null) {
        if (txtBigDesc != null) {
          if (toolbarRootLayout != null) {
            toolbarRootLayout!!.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
              // verticalOffset runs from 0 when expanded to minus totalScrollRange when fully
              // collapsed. With a range of 300, an offset of -300 gives 300 - 300 = 0, so the big
              // title is copied into the toolbar. An offset of -120 clears it. Each branch writes
              // only when the text would change.
              override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                txtBigTitle?.let {
                  txtToolbarTitle?.let {
                    val currentOffset = abs(verticalOffset)

                    if (currentOffset - appBarLayout.totalScrollRange == 0) {
                      if (txtToolbarTitle!!.text != txtBigTitle!!.text)  //should set titles same equal
                        txtToolbarTitle!!.text = txtBigTitle!!.text
                    } else {
                      if (!TextUtils.isEmpty(txtToolbarTitle!!.text))
                        txtToolbarTitle!!.text = ""  //hide toolbar title
                    }
                  }
                }
              }
            })
          }
        }
      }
    }

    // Unless lmtCanShowMenu is true, the drawer is locked closed and the navigation icon is
    // removed.
    if(!ta.getBoolean(R.styleable.LayoutMainTemplate_lmtCanShowMenu, false)) {
      navigationContent!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

      if (navigationContent!!.isDrawerOpen(GravityCompat.START))
        navigationContent!!.closeDrawers()
      navigationContent!!.closeDrawers()

      if(toolbar != null)
        toolbar!!.navigationIcon = null
    }
    ta.recycle()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Closes the start drawer every time the layout is attached to a window.
    if (navigationContent!!.isDrawerOpen(GravityCompat.START))
      navigationContent!!.closeDrawers()
  }

  /**
   * All add and remove calls, including children from XML inflated after construction, go to
   * container. Child queries such as getChildCount are not overridden and still see this layout's
   * own single child.
   */
  override fun addView(child: View) { container!!.addView(child) }
  override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) { container!!.addView(child, index, params) }
  override fun addView(child: View, index: Int) { container!!.addView(child, index) }
  override fun addView(child: View, width: Int, height: Int) { container!!.addView(child, width, height) }
  override fun addView(child: View, params: ViewGroup.LayoutParams) { container!!.addView(child, params) }
  override fun removeView(view: View) { container!!.removeView(view) }
  override fun removeAllViews() { container!!.removeAllViews() }
  override fun removeAllViewsInLayout() { container!!.removeAllViewsInLayout() }
  override fun removeViewAt(index: Int) { container!!.removeViewAt(index) }
  override fun removeViewInLayout(view: View) { container!!.removeViewInLayout(view) }
  override fun removeViews(start: Int, count: Int) { container!!.removeViews(start, count) }
  override fun removeViewsInLayout(start: Int, count: Int) { container!!.removeViewsInLayout(start, count) }

  /**
   * Only the small toolbar title; silently ignored when no toolbar was inflated.
   */
  fun setTitle(titleId:Int) { txtToolbarTitle?.setText(titleId) }
  fun setTitle(title:CharSequence) { txtToolbarTitle?.text = title }

  /**
   * Only affects the big toolbar layout; otherwise both views are null and nothing happens.
   */
  fun setTitleBig(titleId:Int, descId:Int) {
    txtBigTitle?.setText(titleId)
    txtBigDesc?.setText(descId)
  }

  fun setTitleBig(title:CharSequence, desc:CharSequence) {
    txtBigTitle?.text = title
    txtBigDesc?.text = desc
  }

  /**
   * Returns false without a toolbar or item. A null position means RIGHT.
   */
  fun addToolBarItem(item: View?, position: ToolbarPosition?): Boolean {
    if(toolbar == null || item == null)
      return false

    val calcPosition = position ?: ToolbarPosition.RIGHT
    // Added before the params are read, so the Toolbar has given the item Toolbar.LayoutParams and
    // the cast holds.
    toolbar!!.addView(item)
    val lp = item.layoutParams as Toolbar.LayoutParams

    when(calcPosition) {
      ToolbarPosition.LEFT -> lp.gravity = Gravity.START
      ToolbarPosition.RIGHT -> lp.gravity = Gravity.END
    }

    // The same end margin is applied for both LEFT and RIGHT placement.
    lp.marginEnd = resources.getDimensionPixelSize(R.dimen.sizeMicroNormal)
    item.layoutParams = lp
    return true
  }

  fun removeToolBarItem(item: View?): Boolean {
    if(toolbar == null || item == null)
      return false

    toolbar!!.removeView(item)
    return true
  }

  fun createToolBarButton(position: ToolbarPosition,
                          @DrawableRes idImage:Int,
                          @ColorInt color:Int?,
                          event: View.OnClickListener?): BadgeButton? {
    val context: Context = getContext()
    val button = BadgeButton(context)

    button.setImageResource(idImage)
    // Mutating gives this button its own drawable state, so the color filter does not tint other
    // users of the same resource.
    button.setImageDrawable(button.drawable.mutate())
    button.scaleType = ImageView.ScaleType.FIT_CENTER

    if(color != null)
      button.drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)

    button.contentDescription = null

    // Context clicking is only available from API 23 (M).
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      button.isContextClickable = false
    }

    button.isClickable = true
    button.setBackgroundResource(R.drawable.flat_button_transparent)
    if (event != null) { button.setOnClickListener(event) }

    val result = addToolBarItem(button, position)
    // Without a toolbar the button is discarded and null is returned.
    if(!result) return null

    //update sizes
    val paramsButton = button.layoutParams
    // Sized only after adding, since the layout params are created by the toolbar when the button
    // is added.
    paramsButton.height = resources.getDimensionPixelSize(R.dimen.sizeLX)
    paramsButton.width = resources.getDimensionPixelSize(R.dimen.sizeLX)
    button.layoutParams = paramsButton
    return button
  }


  /**
   * The progress bar exists only when a toolbar was inflated.
   */
  fun showWaitProcess() {
    pbWaitInternal?.visibility = View.VISIBLE
  }

  fun hideWaitProcess() {
    pbWaitInternal?.visibility = View.GONE
  }

  fun setToolbarBigDrawable(drawable:Drawable?) {
    ivPromo?.setImageDrawable(drawable)
  }

  /*
  * Methods for work with content
  */
  fun getToolbar(): Toolbar? { return toolbar }

  /**
   * Does nothing unless the strip was created in init. Hiding uses GONE, so pan_content reclaims
   * its 20dp. Visibility is written only when it actually changes.
   */
  fun setVisibleDevState(visible:Boolean) {
    if(devState != null) {
      if ((devState!!.visibility == View.VISIBLE) != visible) {
        devState!!.visibility = if (visible) View.VISIBLE else View.GONE
      }
    }
  }

  fun isVisibleDevState():Boolean { return devState != null && devState!!.visibility == View.VISIBLE }
  fun getDevState():DevStateView? { return devState }

  /**
   * Navigation calls go straight to NavigationContent and do nothing if it was never inflated.
   */
  fun setMenu(@MenuRes menuId:Int) { navigationContent?.setMenu(menuId) }
  fun setVersion(version:String?) { navigationContent?.setVersion(version) }
  fun setNavigationItemSelectedListener(listener:NavigationView.OnNavigationItemSelectedListener?) { navigationContent?.setNavigationItemSelectedListener(listener) }
  fun setSelectedMenuItem(@IdRes menuItemId:Int) { navigationContent?.setSelectedMenuItem(menuItemId) }
  fun setMenuItemIconColor(@IdRes menuItemId:Int, @ColorInt color:Int, @ColorInt colorDef:Int, resetAnother:Boolean) { navigationContent?.setMenuItemIconColor(menuItemId, color, colorDef, resetAnother) }
  fun setSelectedMenuItem(@IdRes menuItemId:Int, @ColorInt colorIcon:Int, @ColorInt colorIconDef:Int) { navigationContent?.setSelectedMenuItem(menuItemId, colorIcon, colorIconDef) }
  fun setSelectedMenuItemRes(@IdRes menuItemId:Int, @ColorRes colorIcon:Int, @ColorInt colorIconDef:Int) { navigationContent?.setSelectedMenuItemRes(menuItemId, colorIcon, colorIconDef) }
  fun getNavContent():NavigationContent? { return navigationContent }
  fun getNavView():NavigationView? { return navigationContent?.navigationView }
}
