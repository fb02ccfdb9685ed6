package com.draviza.sdk.analytics.annotation

/**
 * The JSON name of a trace field. TraceUtil reads it from the Java field, so it targets fields.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonName(val name: String)
