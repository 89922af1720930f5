/*
 * Builds the remote-control screen in Compose. RemoteScreen collects the view model's state and
 * remembers the screen-local flags for dialogs, the drawer and the level overlay, then wraps a
 * Scaffold, built by RemoteScreenContent, inside the library drawer. The scaffold body,
 * RemoteContent, picks one of four views from the state in priority order and draws the volume or
 * zoom overlay on top. RemoteScreen also keeps the display awake, marks itself visible on each
 * resume, turns view model messages into snackbars, and passes any detected second screen to the
 * view model and a projector. Data flows one way: children read the shared State, and user actions
 * either call view model methods or flip the shared MutableState flags.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.beltezo.presenter.remote.R
import com.beltezo.presenter.remote.data.VideoPosition
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Main body: a loading indicator, a message when offline with no saved library,
 * or the current item's slides with a standalone/offline notice, plus the
 * volume and zoom overlays.
 */
@Composable
private fun RemoteContent(
    padding: PaddingValues,
    viewModel: RemoteViewModel,
    state: State<RemoteUiState>,
    levelControl: MutableState<LevelControl?>,
) {
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
        when {
            // The branch order matters. The spinner shows only while nothing is loaded yet. Once
            // lists exist, a reload keeps the library on screen: loading=true with non-empty lists
            // and no current item falls through to the banner branch.
            state.value.loading && state.value.lists.isEmpty() ->
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            // Offline with a saved library does not stop here; it falls through to the branches
            // below, which show the offline notice.
            !state.value.online && state.value.lists.isEmpty() ->
                Text(
                    "Not connected, and there is no saved library yet. " +
                            "Connect to a Worship Presenter once to save its songs and media for offline use.",
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                    textAlign = TextAlign.Center
                )
            // With no current item, the standalone notice takes precedence over the offline
            // notice, and the banner fills the space below either one.
            state.value.current == null ->
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    when {
                        state.value.standalone -> StandaloneNotice(state.value)
                        !state.value.online -> OfflineNotice(state.value)
                    }
                    Banner()
                }
            else ->
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    when {
                        state.value.standalone -> StandaloneNotice(state.value)
                        // For a current item, the offline notice follows the item's preview flag,
                        // not the online flag. current is non-null here because the branch above
                        // caught null.
                        state.value.current!!.preview -> OfflineNotice(state.value)
                    }
                    SlideList(
                        current = state.value.current!!,
                        viewModel = viewModel,
                        viewStamp = state.value.viewStamp,
                        video = state.value.video,
                        cameraFrame = state.value.cameraFrame,
                        cameraHidden = state.value.cameraHidden,
                        projecting = state.value.projecting
                    )
                }
        }

        // Level overlays, shown only while online.
        val activeControl = levelControl.value?.takeIf { state.value.online }
        // Going offline hides the overlay without clearing levelControl, so the same overlay comes
        // back when the connection returns.
        when (activeControl) {
            LevelControl.Volume -> {
                // If the current item cannot set volume, nothing is drawn, but the Volume
                // selection stays in levelControl.
                val video = state.value.current?.takeIf { it.canSetVolume }
                // The value runs from 0 to 100 in whole steps. The label truncates, so 42.7 shows
                // as "42%". Dismissing clears the shared flag, which the top bar also writes.
                if (video != null) LevelOverlay(
                    icon = Icons.AutoMirrored.Filled.VolumeUp,
                    label = "Volume",
                    value = state.value.volume,
                    range = 0f..100f,
                    step = 1f,
                    format = { "${it.toInt()}%" },
                    onChange = RemoteVolumeSetter(viewModel),
                    onDismiss = { levelControl.value = null }
                )
            }
            LevelControl.Zoom -> {
                // The zoom runs from 1 to 3 in steps of 0.05, which gives 40 steps. 1.5 shows as
                // "1.50×", with the decimal separator taken from the default locale.
                val camera = state.value.current?.takeIf { it.canZoom }
                if (camera != null) LevelOverlay(
                    icon = Icons.Default.ZoomIn,
                    label = "Camera zoom",
                    value = state.value.zoom,
                    range = 1f..3f,
                    step = 0.05f,
                    format = { String.format("%.2f×", it) },
                    onChange = RemoteZoomSetter(viewModel),
                    onDismiss = { levelControl.value = null }
                )
            }
            // No overlay is selected, so nothing is drawn over the content.
            null -> {}
        }
    }
}

/** The screen's top bar, snackbar host, and scaffold body. */
private class RemoteScreenContent(
    private val state: State<RemoteUiState>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val viewModel: RemoteViewModel,
    private val onDisconnect: () -> Unit,
    private val showSettings: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val levelControl: MutableState<LevelControl?>,
    private val showObs: MutableState<Boolean>,
    private val showDisplays: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
) {
    /**
     * The top bar and snackbar helpers are built anew on each composition and invoked at once. The
     * inner padding is passed to RemoteContent so the body starts below the top bar.
     */
    @Composable
    operator fun invoke() {
        Scaffold(
            topBar = {
                RemoteScreenTopBarContent(state, scope, drawerState, viewModel, onDisconnect, showSettings, showAbout, levelControl, showObs, showDisplays)()
            },
            snackbarHost = { RemoteScreenSnackbar(snackbar)() },
        ) { innerPadding ->
            RemoteContent(innerPadding, viewModel, state, levelControl)
        }
    }
}

/**
 * The remote-control screen: the library drawer around the top bar, slides and overlays, plus the
 * song editor, the dialogs and the projector on a second screen.
 */
@Composable
fun RemoteScreen(viewModel: RemoteViewModel, onDisconnect: () -> Unit) {
    // The State object itself is passed down, not its value, so each child reads state.value
    // within its own composition.
    val state = viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val snackbar = remember { SnackbarHostState() }
    // These flags are kept with remember and not rememberSaveable, so they survive recomposition
    // but reset when the activity is recreated.
    val showSettings = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    val showObs = remember { mutableStateOf(false) }
    val showDisplays = remember { mutableStateOf(false) }
    val levelControl = remember { mutableStateOf<LevelControl?>(null) }

    val view = LocalView.current
    // Keyed on the view, this effect sets keepScreenOn again for a new view. The returned
    // KeepScreenOnDisposable runs when the effect leaves composition.
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
    // The block runs on every resume and must return the effect that runs on pause or dispose,
    // here HideOnPauseEffect.
    LifecycleResumeEffect(viewModel) {
        viewModel.setVisible(true)
        HideOnPauseEffect(this, viewModel)
    }
    // Each message shows once: it is cleared before showing, so one arriving meanwhile waits.
    LaunchedEffect(viewModel) {
        viewModel.messages.filterNotNull().collect {
            viewModel.messageShown()
            snackbar.showSnackbar(it)
        }
    }

    // Closing the drawer runs in a coroutine on the composition's scope, so plain callbacks such
    // as onPlay and onDismiss can trigger it.
    val hideDrawer: () -> Unit = { scope.launch { closeDrawer(drawerState) } }
    // The callback objects are wrapped in remember(viewModel), so the drawer gets the same
    // instances across recompositions and new ones only for a different view model.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            LibraryDrawer(
                state = state.value,
                onSelectTab = viewModel::selectTab,
                onPlay = { tab, item ->
                    viewModel.play(tab, item)
                    hideDrawer()
                },
                onAddToPlaylist = remember(viewModel) { AddToPlaylistCallback(viewModel) },
                onRemoveFromPlaylist = remember(viewModel) { RemoveFromPlaylistCallback(viewModel) },
                onMovePlaylistItem = remember(viewModel) { MovePlaylistItemCallback(viewModel) },
                loadBibleChapter = remember(viewModel) { LoadBibleChapterCallback(viewModel) },
                onAddBiblePassage = remember(viewModel) { AddBiblePassageCallback(viewModel) },
                onGroupMediaByKey = remember(viewModel) { SetGroupMediaByKeyCallback(viewModel) },
                standaloneMode = state.value.standalone,
                onEditSong = { viewModel.editSong(it) },
                onDismiss = hideDrawer,
                isOpen = drawerState.isOpen,
                onNewSong = remember(viewModel) { NewSongCallback(viewModel) },
            )
        },
    ) {
        // The content class is constructed and invoked on each composition of the drawer body.
        RemoteScreenContent(
            state, scope, drawerState, viewModel, onDisconnect,
            showSettings, showAbout, levelControl, showObs, showDisplays, snackbar,
        )()
    }

    // The LaunchedEffect reruns whenever the detected display changes and reports its name, or
    // null when no second screen is present.
    val display = rememberSecondScreen()
    LaunchedEffect(display) { viewModel.setSecondScreen(display?.name) }
    // The projector is composed only while a second screen exists, and it leaves composition when
    // the display goes away.
    if (display != null) Projector(display, viewModel)

    // The song editor is drawn over the screen whenever the view model holds an editor. Its title
    // shows the server name only while online and is otherwise null.
    viewModel.songEditor?.let { editor ->
        SongEditorScreen(
            editor = editor,
            title = state.value.serverName.takeIf { state.value.online },
            onChange = viewModel::updateSongDraft,
            onSave = viewModel::saveSongEditor,
            onClose = viewModel::closeSongEditor,
        )
    }
    // The dialogs come last, so they draw above the drawer, the scaffold and the editor.
    RemoteScreenDialogs(viewModel, state.value, showSettings, showAbout, showObs, showDisplays)
}

/** The slides of the current item, tapped to show, under the video controls when a video plays. */
@Composable
private fun SlideList(
    current: CurrentItem,
    viewModel: RemoteViewModel,
    viewStamp: Long,
    video: VideoPosition?,
    cameraFrame: ImageBitmap?,
    cameraHidden: Boolean,
    projecting: Boolean,
) {
    val items = current.item.items
    // A single SlideItem carries the arguments shared by all rows and is invoked once per index.
    val slide = SlideItem(items, cameraHidden, projecting, current, viewModel, viewStamp, cameraFrame)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The video controls, when present, are an extra first row. The slide rows still receive
        // indexes into items, counted from 0.
        if (video != null) item { with(VideoControlsItem(video, viewModel)) { invoke() } }
        // The row count comes from current.item.items. The key and content-type helpers are given
        // the same list, and the key lambda passes the index through.
        items(items.size, SlideKey({ index, _ -> index }, items), SlideContentType(items)) { index ->
            with(slide) { invoke(index) }
        }
    }
}

/**
 * The notice names the second screen that shows songs played while unconnected.
 */
@Composable
private fun StandaloneNotice(state: RemoteUiState) =
    Notice("Not connected: songs you play show on ${state.secondScreen}.")

/**
 * Missing parts are left out. With savedFrom "Hall" and no savedAt, the text is "Offline: showing
 * the library saved from Hall." savedAt is read as epoch milliseconds and formatted as a medium
 * date with a short time in the default locale.
 */
@Composable
private fun OfflineNotice(state: RemoteUiState) = Notice(
    "Offline: showing the library saved" +
        (state.savedFrom?.let { " from $it" } ?: "") +
        (state.savedAt?.let { " on " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) } ?: "") +
        "."
)

/**
 * Both notices use this full-width strip in the secondary container colours, so they look the same
 * above either the banner or the slides.
 */
@Composable
private fun Notice(text: String) = Text(
    text,
    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(16.dp, 8.dp),
    color = MaterialTheme.colorScheme.onSecondaryContainer,
    style = MaterialTheme.typography.bodySmall,
)

/** The app's banner, shown while nothing is on screen. */
@Composable
private fun Banner() =
    Image(painterResource(R.drawable.banner), contentDescription = null, Modifier.fillMaxWidth().padding(32.dp))
