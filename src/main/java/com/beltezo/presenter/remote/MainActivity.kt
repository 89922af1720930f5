/*
 * Starts network tracking, then shows either the connect screen or the remote screen, depending on
 * whether a server target or an offline key has been chosen. Choosing on the connect screen sets
 * one of the two and stamps the time. The remote side then builds a RemoteViewModel through a
 * factory that gets both values, under a key made from that stamp. Disconnecting clears both
 * choices, which brings the connect screen back. The target, key and stamp are all held in
 * rememberSaveable, so the current screen survives recreation.
 */
package com.beltezo.presenter.remote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beltezo.presenter.remote.data.LanNetwork
import com.beltezo.presenter.remote.ui.ConnectScreen
import com.beltezo.presenter.remote.ui.ConnectViewModel
import com.beltezo.presenter.remote.ui.RemoteScreen
import com.beltezo.presenter.remote.ui.RemoteViewModel
import com.beltezo.presenter.remote.ui.ServerTarget
import com.beltezo.presenter.remote.ui.StartupUpdateCheck
import com.beltezo.presenter.remote.ui.theme.PresenterTheme

/** Saves the chosen server as its three fields, so the choice survives rotation. */
private val TargetSaver = Saver<ServerTarget?, ArrayList<String?>>(
    save = { it?.let { t -> arrayListOf(t.url, t.name, t.machineName) } },
    restore = { ServerTarget(it[0]!!, it[1]!!, it[2]) },
)

/** Shows the connect screen until a server, saved library or the demo is chosen, then the remote. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called on every onCreate, including each recreation after rotation.
        LanNetwork.start(this)
        setContent {
            PresenterTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Composed before the if, so it runs whichever screen is showing.
                    StartupUpdateCheck()
                    // Obtained outside the if, so the same instance outlives the remote screen and
                    // onDisconnect can call refreshSaved on it.
                    val connect: ConnectViewModel = viewModel()
                    var target by rememberSaveable(stateSaver = TargetSaver) { mutableStateOf<ServerTarget?>(null) }
                    var offlineKey by rememberSaveable { mutableStateOf<String?>(null) }
                    // A new stamp per choice gives each one its own RemoteViewModel, even for the same server.
                    var chosenAt by rememberSaveable { mutableLongStateOf(0L) }
                    // onConnect and onOffline each set only one of the two, and both are cleared
                    // together, so any non-null value leaves the connect screen.
                    if (target == null && offlineKey == null) {
                        ConnectScreen(
                            connect,
                            onConnect = { target = it; chosenAt = System.currentTimeMillis() },
                            onOffline = { offlineKey = it; chosenAt = System.currentTimeMillis() },
                        )
                    } else {
                        // The factory is only used when no ViewModel is stored under this key yet;
                        // with an unchanged key, a new target or offline key would never reach a
                        // new instance.
                        val remote: RemoteViewModel = viewModel(
                            key = "remote-$chosenAt",
                            factory = RemoteViewModelFactory(application, target, offlineKey),
                        )
                        // The old session is told to disconnect before the choices are cleared,
                        // and the saved list is reloaded for the connect screen that the cleared
                        // state brings back.
                        val onDisconnect = {
                            remote.disconnect()
                            target = null
                            offlineKey = null
                            connect.refreshSaved()
                        }
                        // System back disconnects instead of closing the activity.
                        BackHandler(onBack = onDisconnect)
                        RemoteScreen(remote, onDisconnect)
                    }
                }
            }
        }
    }
}
