package com.beltezo.presenter.remote.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.beltezo.presenter.remote.data.BibleIndex
import com.beltezo.presenter.remote.data.DisplayInfo
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.ObsState
import com.beltezo.presenter.remote.data.Settings
import com.beltezo.presenter.remote.data.VideoPosition

/** Everything the UI needs, gathered into one immutable object. */
data class RemoteUiState(
    val connection: Connection = Connection.Connecting,
    val serverName: String = "",
    val loading: Boolean = true,

    // Library
    val lists: Map<LibraryTab, List<MediaItem>> = emptyMap(),
    val bibles: List<BibleIndex> = emptyList(),
    val selectedTab: LibraryTab = LibraryTab.Playlist,

    // Live presentation
    val current: CurrentItem? = null,
    val obs: ObsState? = null,
    val blanked: Boolean = false,
    val canBlank: Boolean = false,
    val cameraShown: Boolean = true,       // whether the live camera preview is displayed
    val autoPlay: Boolean = false,
    val volume: Float = 50f,
    val zoom: Float = 1f,
    val displays: DisplayInfo? = null,
    val video: VideoPosition? = null,
    /** Defaults to the time this state was created. */
    val viewStamp: Long = System.currentTimeMillis(),

    // Sync / offline
    val savedAt: Long? = null,
    val savedFrom: String? = null,
    val playlistChangedOffline: Boolean = false,
    val syncPrompt: SyncPrompt? = null,
    val sendSongsPrompt: SendSongsPrompt? = null,
    val songConflict: SongConflictPrompt? = null,
    val songsNotOnServer: Set<String> = emptySet(),
    val canReconnect: Boolean = false,
    val foundServer: FoundServer? = null,
    val lanAvailable: Boolean = true,
    val reconnectingTo: String? = null,

    // OBS camera preview
    val cameraFrame: ImageBitmap? = null,
    val refreshSeconds: Int = Settings.DEFAULT_REFRESH_SECONDS,

    val groupMediaByKey: Boolean = false,

    val sharePlaylists: Boolean = true,

    val demo: Boolean = false,

    val secondScreen: String? = null,

    val projectOffline: Boolean = true,
) {
    /** True when connected to the server. */
    val online: Boolean get() = connection == Connection.Online

    /** This device has a second screen and projects offline, either while offline or while
     *  still connecting with a local item showing. */
    val standalone: Boolean
        get() = secondScreen != null && projectOffline &&
                (connection == Connection.Offline ||
                 (connection == Connection.Connecting && current?.local == true))

    /** Online and the camera preview is not shown. */
    val cameraHidden: Boolean get() = online && !cameraShown

    /** Standalone with a local item showing. */
    val projecting: Boolean
        get() = standalone && current?.local == true

    /** The current item's name, when it is live on the server (not a preview) or a local item
     *  shown standalone; null when there is none or it is blank. */
    val liveTitle: String?
        get() {
            // With nothing current the title is null, whatever the connection.
            val c = current ?: return null
            // A title shows only for an item the audience actually sees: a server item that is not
            // a preview while online, or a local item while standalone. A preview while online, or
            // a local item while not standalone, gets no title.
            val wanted = (online && !c.preview) || (c.local && standalone)
            if (!wanted) return null
            // A current entry with no item has nothing to name, so the title is null.
            val item = c.item ?: return null
            val name = item.name ?: return null
            // A blank or whitespace-only name becomes null, so callers need only one null check to
            // hide the title.
            return name.ifBlank { null }
        }
}
