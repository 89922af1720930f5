package com.beltezo.presenter.remote.ui

/** Default content type for list items: none. */
internal val NoItemKeyAlt: (Any?) -> Any? = { null }
