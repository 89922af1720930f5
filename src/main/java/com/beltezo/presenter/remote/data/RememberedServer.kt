package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

/** A remembered server. */
@Serializable
data class RememberedServer(
    val url: String,
    val name: String,
    /** Optional; omitted from the serialized form when null. */
    val machineName: String? = null,
)
