/*
 * Serializable tab state: JSON key "tabname" maps to tabName, and defaults let absent keys decode.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActiveTab(
    @SerialName("tabname") val tabName: String = "",
    val content: MediaItem? = null,
    val auto: String = "False",
    val selectedIndex: Int = 0,
    val delay: String = "0"
)
