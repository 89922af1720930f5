/*
 * Serializable chapter nesting a BibleVerse list; absent keys decode to empty or zero defaults.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class BibleChapter (
    val version: String = "",
    val book: String = "",
    val chapter: Int = 0,
    val verses: List<BibleVerse> = listOf()
)
