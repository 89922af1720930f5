/*
 * Carries a slide's content and layout settings as a kotlinx-serializable value, keeping layouts
 * and alignment as plain integer codes.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class SlideUpload(
    val title: String,
    val text: String,
    val bannerText: String,
    val image: String,
    val embedCameraFeed: Boolean,
    val displayLayout: Int,
    val cameraLayout: Int,
    val textAlignment: Int
)
