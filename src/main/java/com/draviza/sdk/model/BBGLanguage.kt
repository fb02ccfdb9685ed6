/*
 * Holds the client language, taken from the device's default locale when first accessed.
 */
package com.draviza.sdk.model

import java.util.Locale

/**
 * 当前语言，给客户端使用
 */
object BBGLanguage {
    var language: Locale = Locale.getDefault()
}
