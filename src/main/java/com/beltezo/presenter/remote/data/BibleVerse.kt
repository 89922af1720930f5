/*
 * Serializable value pairing a verse number with its text.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent.
 */
@Serializable
data class BibleVerse(
    val number: Int = 0,
    val text: String = "",
)
