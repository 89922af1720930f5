package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

/** Whether blanking is currently active ([blanked]) and whether it is possible ([canBlank]). */
@Serializable
data class BlankState(
    val blanked: Boolean = false,
    val canBlank: Boolean = false,
)
