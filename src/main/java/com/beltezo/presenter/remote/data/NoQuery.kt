package com.beltezo.presenter.remote.data

import okhttp3.HttpUrl

/**
 * Default URL customization that leaves the builder unchanged.
 */
object NoQuery : (HttpUrl.Builder) -> Unit {
    /**
     * Intentionally empty, so callers needing no URL changes can pass this no-op.
     */
    override fun invoke(builder: HttpUrl.Builder) {}
}
