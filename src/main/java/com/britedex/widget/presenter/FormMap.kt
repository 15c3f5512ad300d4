package com.britedex.widget.presenter

import android.util.SparseArray
import android.util.SparseIntArray

import kotlin.jvm.JvmStatic

/**
 * Задание ссылок на формы системы.
 */
class FormMap private constructor() {
    /**
     * All three maps use the form id as key. putFormClass always fills formMap and fills the
     * others only when given; removeFormClass clears all three.
     */
    private val formMap = SparseArray<Class<*>>()
    private val formTypeMap = SparseArray<Enum<*>>()
    private val formTitleId = SparseIntArray()

    /**
     * Получение ссылки на форму
     * @param id id формы
     * @return ссылка на форму, если ключ правильный, иначе null
     */
    fun getFormClass(id: Int?): Class<*>?
            = if (id != null && formMap.indexOfKey(id) != -1) formMap[id] else null

    /**
     * indexOfValue compares by identity and keys stay sorted, so a class put under several ids
     * yields the lowest of them.
     */
    fun getFormId(clz: Class<*>?): Int? {
        return if (clz != null && formMap.indexOfValue(clz) != -1)
            formMap.keyAt(formMap.indexOfValue(clz))
        else null
    }

    /**
     * Enum constants are single instances, so identity lookup finds them; with duplicates the
     * lowest id wins.
     */
    fun getFormId(type: Enum<*>?): Int? {
        return if (type != null && formTypeMap.indexOfValue(type) != -1)
            formTypeMap.keyAt(formTypeMap.indexOfValue(type))
        else null
    }

    /**
     * Привязка ссылки на форму
     * @param id - индекс формы
     * @param clz ссылка на форму
     */
    fun putFormClass(id: Int?, clz: Class<*>, type: Enum<*>)
            = putFormClass(id, null, clz, type)

    /**
     * Привязка ссылки на форму
     * @param id - индекс формы
     * @param titleId - индекс названия формы
     * @param clz ссылка на форму
     */
    fun putFormClass(id: Int?, titleId: Int?, clz: Class<*>?, type: Enum<*>?) {
        // A null id or class makes this a no-op; a repeated id replaces the earlier class.
        if (id != null && clz != null) {
            formMap.put(id, clz)
            // With a null type, a type stored earlier under this id is kept.
            type?.let { formTypeMap.put(id, it) }
            putFormTitleId(id, titleId)
        }
    }

    /**
     * Удаление ссылок на форму
     * @param id id формы
     */
    fun removeFormClass(id: Int?) {
        if (id == null) return
        formMap.remove(id)
        if (formTypeMap.indexOfKey(id) >= 0) formTypeMap.remove(id)
        removeFormTitleId(id)
    }

    /**
     * Получение названия формы
     * @param id id формы
     * @return название формы, если ключ правильный, иначе null
     */
    fun getFormTitleId(id: Int?): Int?
            = if (id != null && formTitleId.indexOfKey(id) >= 0) formTitleId[id] else null

    /**
     * Привязка ссылки на форму
     * @param id - индекс формы
     * @param titleId - индекс названия формы
     */
    fun putFormTitleId(id: Int?, titleId: Int?) {
        if (id != null && titleId != null) {
            formTitleId.put(id, titleId)
        }
    }

    /**
     * Удаление названия формы
     * @param id id формы
     */
    fun removeFormTitleId(id: Int?) {
        if (id == null) return
        formTitleId.delete(id)
    }

    /**
     * Unchecked cast: a wrong T fails only where the result is used.
     */
    fun <T: Enum<T>> getFormType(cls: Class<*>): Enum<T>? {
        val id = getFormId(cls)
        return if (id != null && formTypeMap.indexOfKey(id) >= 0)
            formTypeMap.get(id) as Enum<T>? else null
    }

    private object Holder {
        val inst = FormMap()
    }

    companion object {
        var PROPERTY_SHARED_NAME = "APP_SHARED_LABEL"
            private set

        /**
         * Every caller of i() gets the same instance, created on first use.
         */
        private val i: FormMap by lazy { Holder.inst }

        @JvmStatic
        fun i(): FormMap = i
    }
}
