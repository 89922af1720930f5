package com.beltezo.presenter.remote.ui

/**
 * The in-app updater's state.
 */
sealed interface UpdateStep {
    /** Looking for a newer release. */
    data object Checking : UpdateStep

    /** No newer release than the one running. */
    data object UpToDate : UpdateStep

    /** [version] is newer and can be downloaded. */
    data class Available(val version: String) : UpdateStep

    /**
     * The APK is on the way. [progress] may be null when it isn't known.
     */
    data class Downloading(val progress: Float?) : UpdateStep

    /** Downloaded and ready to install. */
    data class Ready(val version: String) : UpdateStep

    /** Something went wrong, with a message to show. */
    data class Failed(val message: String) : UpdateStep
}
