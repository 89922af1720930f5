/*
 * Serializable command reply whose absent fields decode as false or null, so an empty object reads
 * as not ok.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class ObsCommandResult(
    val ok: Boolean = false,
    val error: String? = null,
    val obs: ObsState? = null,
)
