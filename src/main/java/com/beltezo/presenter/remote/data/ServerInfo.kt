package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

/**
 * Information about the server.
 */
@Serializable
data class ServerInfo(
    val machine: String = "",
    val name: String = "Worship Presenter",
)
