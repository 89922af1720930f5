/*
 * Serializable wrapper for one volume value, which decodes as 50.0 when the field is absent.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class VolumeInfo(val volume: Double = 50.0)
