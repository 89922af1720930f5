package com.beltezo.presenter.remote.ui

/**
 * Grid cell position and span.
 */
internal data class Cell(val row: Int, val column: Int, val rowSpan: Int, val columnSpan: Int)
