package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

/**
 * A server's discovery announcement, decoded from JSON; field names are part
 * of the wire format.
 */
@Serializable
data class Announcement(
    val type: String = "",
    val name: String = "Worship Presenter",
    val machine: String? = null,
    val host: String? = null,
    val port: Int = PresenterApi.DEFAULT_PORT
)
