package com.britedex.widget.presenter

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes

/**
 * Contract for activities in the presenter layer. It covers closing and opening forms through
 * ActivityParam and looking up colors, drawables, strings and raw resources by string key. It also
 * covers initialising the form, filling the next form's intent, and showing warnings and errors.
 */
interface IActivity {
    fun close()

    // метод обнуления переменных, содержащих данные об обрабатываемом активити
    fun destroyForm()
    /**
     * Takes its opening settings from an ActivityParam that may be null, and reports the outcome
     * as a Boolean.
     */
    fun openActivity(param: ActivityParam?): Boolean

    /**
     * Close form with stopping another forms.
     * @return false if another form not closed else true
     */
    fun stop(): Boolean

    fun isValid(type: Int): Boolean

    fun displayedPermanently()
    fun hiddenPermanently()

    /**
     * The generic return type lets callers receive a typed view without a cast, and it is
     * nullable.
     */
    fun <T: View> findVById(@IdRes id: Int): T?

    @ColorRes fun getColorIdByKey(key: String?): Int?
    @ColorInt fun getColorByKey(key: String?): Int?
    fun getColorAttr(@AttrRes attr: Int): Int
    /**
     * The key lookups return nullable resource ids or values, and the key itself may be null in
     * most of them.
     */
    @DrawableRes fun getDrawableIdByKey(key: String?): Int?
    fun getDrawableByKey(key: String): Drawable?
    fun getStrByKey(key: String?, vararg param: Any): String?
    @RawRes fun getRawIdByKey(key: String?): Int?

    // инициализация оболочки активити
    fun initForm(savedInstanceState: Bundle?)

    // заполнение данных открываемого активити
    fun fillNextFormIntent(it: Intent?, param: ActivityParam?)

    /**
     * Each display method has a string-resource and a plain-string overload, and the exception may
     * be null.
     */
    fun displayWarning(view: View?, @StringRes msgId: Int, ex: Exception?)

    fun displayWarning(view: View?, msg: String?, ex: Exception?)

    fun displayError(view: View?, @StringRes msgId: Int, ex: Exception?)

    fun displayError(view: View?, msg: String?, ex: Exception?)

    fun hideKeyboard()
}
