/*
 * Serializable pair of added and skipped string lists, each empty when absent.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class AddSongsResult(
    val added: List<String> = emptyList(),
    val skipped: List<String> = emptyList()
)
