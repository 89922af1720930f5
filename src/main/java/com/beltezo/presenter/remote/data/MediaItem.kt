package com.beltezo.presenter.remote.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaItem(
    // Every field has a default, so an entry that omits any of them decodes
    // with "" / 0 / an empty list instead of failing.
    @SerialName("Name") val name: String = "",
    @SerialName("Category") val category: String = "",
    @SerialName("Key") val key: String = "",
    @SerialName("MediaType") val mediaTypeId: Int = 0,
    @SerialName("Items") val items: List<DisplayItem> = emptyList(),
    @SerialName("Author") val author: String = "",
    @SerialName("Copyright") val copyright: String = "",
    @SerialName("CCLI") val ccli: String = "",
    @SerialName("MusicalKey") val musicalKey: String = "",
    @SerialName("Verses") val verses: List<DisplayItem> = emptyList(),
    @SerialName("Order") val order: List<Int> = emptyList(),
) {
    /**
     * Recomputed on every read. An id outside 0..5 gives Song, so that item is identified by its
     * name.
     */
    val mediaType: MediaType get() = MediaType.from(mediaTypeId)

    /**
     * The identity key encoded for sending back to the remote:
     * `'+'` becomes `'*'` and `'#'` becomes `'$'`.
     */
    val remoteKey: String
        get() = identityKey.replace("+", "*").replace("#", "$")

    // Bible passages and MP3s are identified by their key (falling back to the
    // name when the key is empty); everything else by its name.
    val identityKey: String
        get() = when (mediaType) {
            MediaType.Song -> name
            // Example: key "K+1#" gives "K+1#", which remoteKey sends as "K*1$". An empty key
            // gives the name instead.
            MediaType.BiblePassage, MediaType.Mp3File -> key.ifEmpty { name }
            else -> name
        }
}
