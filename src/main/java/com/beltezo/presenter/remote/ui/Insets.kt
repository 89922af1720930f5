/*
 * Holds four float edge distances: left, top, right and bottom.
 */
package com.beltezo.presenter.remote.ui

internal data class Insets(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
