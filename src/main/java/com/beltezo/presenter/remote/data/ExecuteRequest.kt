package com.beltezo.presenter.remote.data

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Executes a request, returning the body string; throws [HttpStatusException] on a non-2xx response.
 */
internal suspend fun OkHttpClient.executeRequest(request: Request): String =
    newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw HttpStatusException(request.url.encodedPath, response.code)
        // A missing body yields an empty string, not null; use closes the response once the body
        // is read.
        response.body?.string().orEmpty()
    }
