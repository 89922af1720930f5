/*
 * Holds one display item as a serializable record, mapping each PascalCase JSON key onto a Kotlin
 * property through SerialName. Every property has a default, so decoding succeeds when keys are
 * missing.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding an empty JSON object yields an instance equal to DisplayItem(). With a default Json
 * configuration, encoding leaves out properties that still equal their defaults.
 */
@Serializable
data class DisplayItem(
    @SerialName("Title")
    val title: String = "",
    @SerialName("Text")
    val text: String = "",
    @SerialName("EmbedCameraFeed")
    val embedCameraFeed: Boolean = false,
    @SerialName("ImageSource")
    val imageSource: String = "",
    @SerialName("BannerText")
    val bannerText: String = "",
    @SerialName("CopyrightNotice")
    val copyrightNotice: String = "",
    @SerialName("DisplayLayout")
    val displayLayout: Int = 0,
    @SerialName("CameraLayout")
    val cameraLayout: Int = 0,
    @SerialName("TextAlignment")
    val textAlignment: Int = 0,
    @SerialName("BackgroundImageSource")
    val backgroundImageSource: String = "",
    @SerialName("BackgroundVideoSource")
    val backgroundVideoSource: String = "",
    @SerialName("DefaultBackgroundImageSource")
    val defaultBackgroundImageSource: String = "",
    @SerialName("BackgroundColourCode")
    val backgroundColourCode: String = "",
    @SerialName("DefaultBackgroundColourCode")
    val defaultBackgroundColourCode: String = ""
) {
}
