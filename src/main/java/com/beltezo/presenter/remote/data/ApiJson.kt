/*
 * Supplies a lenient shared JSON decoder configuration and a case-insensitive test for the text
 * true.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.json.Json

internal val apiJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    isLenient = true
    explicitNulls = false
}

fun String.isTrue(): Boolean = equals("true", ignoreCase = true)
