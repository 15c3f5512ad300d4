/*
 * Gson exclusion strategy that skips every field carrying the Exclude annotation and never skips a
 * whole class.
 */
package com.britedex.widget.models.json

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

/**
 * Description: исключение полей по аннотации
 */
class AnnotationExclusionStrategy : ExclusionStrategy {

    override fun shouldSkipField(f: FieldAttributes): Boolean {
        return f.getAnnotation(Exclude::class.java) != null
    }


    override fun shouldSkipClass(clazz: Class<*>): Boolean {
        return false
    }
}
