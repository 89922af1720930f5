package com.beltezo.presenter.remote.data

/**
 * The PC library's tabs as the phone shows them, with the server's tab name
 * for each and whether its items are shown in groups.
 */
enum class LibraryTab(val label: String, val serverTab: String, val grouped: Boolean) {
    Playlist("Playlist", "PlayListTab", false),
    Songs("Songs", "SongsTab", false),
    Media("Media", "MediaTab", true),
    Audio("Audio", "MusicTab", true);

    companion object {
        /** Resolve the tab from a label — case-insensitive. */
        fun fromLabel(label: String): LibraryTab? =
            entries.firstOrNull { it.label.equals(label, ignoreCase = true) }

        /**
         * Maps a tab label to the server's tab name; "Bible" maps to
         * "BiblesTab" and any other unknown label is passed through unchanged.
         */
        fun serverTabFor(label: String): String {
            // Known labels win first, matched case-insensitively; "Bible" is checked only after
            // them.
            fromLabel(label)?.let { return it.serverTab }
            if (label.equals("Bible", ignoreCase = true)) return "BiblesTab"
            // Unknown labels, including server names like "SongsTab", pass through with their
            // casing unchanged.
            return label
        }
    }
}
