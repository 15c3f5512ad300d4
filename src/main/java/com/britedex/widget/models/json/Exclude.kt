package com.britedex.widget.models.json

/**
 * Description: аннотация для исключения поля при загрузке/сохранении JSON
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
