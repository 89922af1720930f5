/*
 * Holds one server's sync counts, reorder flag and busy state.
 */
package com.beltezo.presenter.remote.ui

data class SyncPrompt(
    val serverName: String,
    val added: Int,
    val removed: Int,
    val reordered: Boolean,
    val busy: Boolean = false,
)
