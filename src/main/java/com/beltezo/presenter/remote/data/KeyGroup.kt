/*
 * Groups media items by trimmed musical key, using NO_KEY when the key is blank.
 */
package com.beltezo.presenter.remote.data

val MediaItem.keyGroup: String
    get() = musicalKey.trim().ifEmpty { MusicalKeys.NO_KEY }
