package com.beltezo.presenter.remote.ui

/** Default content type for list items: none. */
internal val NoItemKey: (Any?) -> Any? = { null }
