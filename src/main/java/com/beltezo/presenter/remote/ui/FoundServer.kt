package com.beltezo.presenter.remote.ui

/** A found server and its remembered name, if any. */
data class FoundServer(val target: ServerTarget, val savedName: String?)
