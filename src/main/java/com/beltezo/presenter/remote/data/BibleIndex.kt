/*
 * Serializable book list of a Bible; its defaults let missing JSON fields decode as empty.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class BibleIndex(
    val name: String = "",
    val books: List<BibleBook> = emptyList(),
)
