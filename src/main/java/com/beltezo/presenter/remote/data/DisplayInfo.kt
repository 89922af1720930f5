package com.beltezo.presenter.remote.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The desktop's display setup: [displayCount] monitors, the names in [display1]/[display2],
 * and the full list of [screens].
 */
@Serializable
data class DisplayInfo(
    @SerialName("displaycount")
    val displayCount: Int = 1,
    val display1: String? = null,
    val display2: String? = null,
    val screens: List<String> = emptyList(),
)
