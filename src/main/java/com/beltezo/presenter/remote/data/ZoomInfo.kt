/*
 * Serializable wrapper for one zoom factor, which decodes as 1.0 when the field is absent.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class ZoomInfo(val zoom: Double = 1.0)
