package com.beltezo.presenter.remote.data

import java.io.IOException

/** Signals that a request to [path] came back with HTTP status [code]. */
class HttpStatusException(val path: String, val code: Int) : IOException("$path returned HTTP $code")
