package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

/** Video duration and playback position. */
@Serializable
data class VideoPosition(val duration: Double = 0.0, val position: Double = 0.0)
