package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

/**
 * Missing id and sends decode as 0 and empty, leaving renamedFrom empty.
 */
@Serializable
data class SongEdit(
    val name: String,
    val id: Long = 0L,
    val sends: List<PendingSend> = emptyList()
) {
    // Song keys of the previous versions, without the current name's key
    val renamedFrom: List<String>
        get() = sends
            .mapNotNull { it.before?.let(::songKey) }
            .filter { it != name.lowercase() }
}
