/*
 * Serializable record carrying a tab string, a key string and an integer type, none with defaults.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistUploadEntry(val tab: String, val key: String, val type: Int)
