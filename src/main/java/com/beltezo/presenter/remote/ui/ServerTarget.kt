package com.beltezo.presenter.remote.ui

/** A server to connect to: where to talk to it and what to call it. */
data class ServerTarget(
    val url: String,
    val name: String,
    /** Optional machine name; shown instead of [name] when present. */
    val machineName: String? = null,
) {
    /**
     * Only null falls back to name; an empty machineName is still displayed.
     */
    val displayName: String get() = machineName ?: name
}
