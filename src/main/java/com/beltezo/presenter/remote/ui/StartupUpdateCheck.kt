/*
 * Runs at most one quiet update check per process from a composable. The LaunchedEffect stops
 * early on the saved flag, debuggable builds or the start-check settings, then fetches the latest
 * version, records the check time, and sets offered if shouldOfferOnStart agrees. While offered is
 * set, a confirm dialog shows; confirming moves to updating, which opens AboutDialog with
 * downloadIfNewer, and "Not now" saves the version and time as putOffUpdate.
 */
package com.beltezo.presenter.remote.ui

import android.content.pm.ApplicationInfo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.beltezo.presenter.remote.data.AppUpdate
import com.beltezo.presenter.remote.data.AppUpdater
import com.beltezo.presenter.remote.data.Settings
import java.util.concurrent.CancellationException

/** Silent update check: fires from the launch screen, shows a quiet
 *  confirm dialog only when an offer qualifies, and runs the About dialog's own
 *  download-and-install flow when the listener says yes. */
@Composable
fun StartupUpdateCheck() {
    val context = LocalContext.current
    // Survives screen rotation; resets when the process (re)launches.
    var checked by rememberSaveable { mutableStateOf(false) }
    var offered by rememberSaveable { mutableStateOf<String?>(null) }
    var updating by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The flag is set before any early return, so a skipped or failed check is not repeated
        // when the effect restarts after rotation.
        if (checked) return@LaunchedEffect
        checked = true
        // No auto-checks in debug builds.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) return@LaunchedEffect
        val settings = Settings(context)
        // One timestamp serves the gate, the recorded check time and the offer decision.
        val now = System.currentTimeMillis()
        if (!AppUpdate.shouldCheckOnStart(settings.checkUpdatesOnStart, settings.lastUpdateCheck, now)) {
            return@LaunchedEffect
        }
        val latest = try {
            AppUpdater(AppUpdate.internetClient(context)).latestVersion()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@LaunchedEffect
        }
        if (latest == null) return@LaunchedEffect
        // Only a completed check is recorded; failed ones are retried on a later start.
        settings.lastUpdateCheck = now
        // The first element of the pair is the installed version compared against latest.
        val current = AppUpdate.installedVersion(context).first
        if (AppUpdate.shouldOfferOnStart(latest, current, settings.putOffUpdate, now)) {
            offered = latest
        }
    }
    // onDismissRequest is empty, so back or an outside tap cannot close the dialog; only the two
    // buttons clear offered.
    offered?.let { version ->
        val current = AppUpdate.installedVersion(context).first
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Update available") },
            text = { Text("Version $version of the remote is available (this is $current). Download and install it now? Your library, playlists and settings are kept.") },
            confirmButton = {
                TextButton(onClick = {
                    offered = null
                    updating = true
                }) { Text("Update") }
            },
            dismissButton = {
                TextButton(onClick = {
                    Settings(context).putOffUpdate = version to System.currentTimeMillis()
                    offered = null
                }) { Text("Not now") }
            },
        )
    }
    // Closing resets updating; checked stays true, so no new offer appears.
    if (updating) {
        AboutDialog(onDismiss = { updating = false }, downloadIfNewer = true)
    }
}
