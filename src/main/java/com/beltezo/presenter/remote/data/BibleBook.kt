/*
 * Serializable book record; every field has a default, so absent keys decode as empty.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class BibleBook (
    val name: String = "",
    val osis: String = "",
    val verses: List<Int> = listOf()
)
