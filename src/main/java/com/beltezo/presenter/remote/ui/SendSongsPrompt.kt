/*
 * Immutable prompt data holding a server name, a count and a busy flag that defaults to false.
 */
package com.beltezo.presenter.remote.ui

data class SendSongsPrompt(
    val serverName: String,
    val count: Int,
    val busy: Boolean = false
)
