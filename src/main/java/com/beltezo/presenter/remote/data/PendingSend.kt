/*
 * Serializable record holding a machine string and an optional MediaItem, before, which defaults
 * to null.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class PendingSend(val machine: String, val before: MediaItem? = null)
