/*
 * Shows an About dialog that reports the installed version and runs an in-app update check,
 * download and install. A single `step` state value drives both the status text and which confirm
 * button appears. Checking and downloading run as coroutines in the dialog's composition scope,
 * and each writes its outcome back into `step`. Installing needs the platform's
 * install-from-this-source permission; when it is off, the dialog sends the user to the settings
 * screen and tries the install again on return.
 */
package com.beltezo.presenter.remote.ui

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.beltezo.presenter.remote.data.AppUpdate
import com.beltezo.presenter.remote.data.AppUpdater
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

/**
 * One dialog with the version, where the app came from, and the in-app update checker.
 *
 * [downloadIfNewer] starts the download straight away when the check finds a newer
 * version, instead of waiting for a button.
 */
@Composable
fun AboutDialog(
    onDismiss: () -> Unit,
    downloadIfNewer: Boolean = false,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Read once per dialog, because `remember` keeps the pair across recompositions.
    val (versionName, versionCode) = remember { AppUpdate.installedVersion(context) }
    val updater = remember { AppUpdater(AppUpdate.internetClient(context)) }
    // Each handler below moves the dialog by writing to this state, and Compose redraws the dialog
    // from it.
    var step by remember { mutableStateOf<UpdateStep>(UpdateStep.Checking) }

    // Back from the install-permission screen: install if it is now allowed.
    val allowInstallsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored and the permission is asked again, because the user can
            // come back without switching it on; in that case the dialog stays on the Ready step.
            if (AppUpdate.canInstall(context)) {
                startInstall(context) { step = it }
            }
        }

    // Suspends until the check finishes, so a caller can read the outcome in `step` straight
    // afterwards; the launch-time effect relies on this.
    suspend fun checkNow() {
        step = UpdateStep.Checking
        step = try {
            val latest = updater.latestVersion()
            when {
                latest == null ->
                    UpdateStep.Failed("The downloads page doesn't show a version of the app.")
                AppUpdate.isNewer(latest, versionName) ->
                    UpdateStep.Available(latest)
                else -> UpdateStep.UpToDate
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the dialog stops the check instead of
            // showing it as a network failure.
            throw e
        } catch (e: Exception) {
            UpdateStep.Failed("Couldn't reach the Worship Presenter website. " +
                "Check the phone can get on the internet.")
        }
    }

    fun check() {
        scope.launch { checkNow() }
    }

    // Used both right after a download succeeds and from the Install button, so a user who came
    // back without granting permission can try again.
    fun install() {
        if (AppUpdate.canInstall(context)) {
            startInstall(context) { step = it }
        } else {
            allowInstallsLauncher.launch(AppUpdate.allowInstallsIntent(context))
        }
    }

    fun download() {
        // Set before the coroutine starts, so the buttons hide at once and a second tap can't
        // start another download.
        step = UpdateStep.Downloading(null)
        scope.launch {
            try {
                val file = AppUpdate.apkFile(context)
                // Only a change in whole percent updates the dialog.
                var lastShown = -1
                updater.download(file) { progress ->
                    val shown = progress?.let { (it * 100).roundToInt() } ?: -1
                    if (shown != lastShown) {
                        lastShown = shown
                        step = UpdateStep.Downloading(progress)
                    }
                }
                // The file is checked after the download rather than trusted; only an installable
                // result keeps it and moves on to installing.
                when (val checked = AppUpdate.checkDownloaded(context, file)) {
                    is AppUpdate.Downloaded.Installable -> {
                        step = UpdateStep.Ready(checked.version)
                        install()
                    }
                    AppUpdate.Downloaded.NotNewer -> {
                        // A rejected file is removed so it can't be installed later from the
                        // Install path.
                        file.delete()
                        step = UpdateStep.Failed(
                            "The download isn't a newer version of this app. Try again later.")
                    }
                    // Android refuses an update whose signature differs from the installed app, so
                    // the message points the user to reinstalling instead.
                    AppUpdate.Downloaded.OtherSignature -> {
                        file.delete()
                        step = UpdateStep.Failed("This copy of the app wasn't installed from the " +
                            "Worship Presenter website, so Android won't update it. Uninstall it, " +
                            "then install the app from the downloads page. Your saved library and " +
                            "playlist are lost; connect to the PC again to get them back.")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown for the same reason as in the check: removing the dialog cancels
                // `scope`, and with it the download, without showing an error.
                throw e
            } catch (e: Exception) {
                step = UpdateStep.Failed("The download didn't finish. Check the phone can get on " +
                    "the internet, and try again.")
            }
        }
    }

    // Runs once when the dialog enters composition. Because `checkNow` suspends, the `Available`
    // test sees that check's outcome.
    LaunchedEffect(Unit) {
        checkNow()
        if (downloadIfNewer && step is UpdateStep.Available) {
            download()
        }
    }

    // Copied to a plain local so that the type tests below can smart-cast; the delegated `step`
    // property can't be smart-cast.
    val current = step
    // Tapping outside the dialog or pressing back does nothing during a download, but the dismiss
    // button still calls `onDismiss`.
    AlertDialog(
        onDismissRequest = { if (current !is UpdateStep.Downloading) onDismiss() },
        title = { Text("About") },
        text = {
            Column {
                Text("Version $versionName (build $versionCode)",
                    style = MaterialTheme.typography.titleSmall)
                Text("The Android remote for Worship Presenter, by Example Software.",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium)
                TextButton(
                    onClick = { uriHandler.openUri(AppUpdate.DOWNLOAD_PAGE_LINK) },
                    modifier = Modifier.padding(top = 4.dp),
                ) {
                    Text("updates.example/download.html")
                }

                Text("Updates", modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.titleSmall)
                // Only a known download fraction shows a percentage; a null fraction shows an
                // ellipsis.
                val message = when (val s = current) {
                    UpdateStep.Checking -> "Checking for a newer version…"
                    UpdateStep.UpToDate -> "This is the latest version."
                    is UpdateStep.Available -> "Version ${s.version} is available."
                    is UpdateStep.Downloading ->
                        "Downloading" + (s.progress?.let { " ${(it * 100).roundToInt()}%" } ?: "…")
                    is UpdateStep.Ready ->
                        "Version ${s.version} is downloaded. When Android asks, tap Update. " +
                        "The app closes while it updates; your library, playlists and settings " +
                        "are kept."
                    is UpdateStep.Failed -> s.message
                }
                Text(message, modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
                // The bar is indeterminate while checking, or while the download size is unknown;
                // otherwise it fills with the download fraction.
                if (current is UpdateStep.Downloading || current is UpdateStep.Checking) {
                    val progress = (current as? UpdateStep.Downloading)?.progress
                    if (progress == null) {
                        LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
                    } else {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                    }
                }
                // Shown while the install permission is still switched off.
                if (current is UpdateStep.Ready && !AppUpdate.canInstall(context)) {
                    Text("Android needs your permission for this app to install updates: " +
                        "switch on \"Allow from this source\", then come back.",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            when (val s = current) {
                // While busy there is no confirm button, so a second check or download can't start
                // on top of the running one.
                UpdateStep.Checking, is UpdateStep.Downloading -> Unit
                UpdateStep.UpToDate -> TextButton(onClick = { check() }) { Text("Check again") }
                is UpdateStep.Failed -> TextButton(onClick = { check() }) { Text("Try again") }
                is UpdateStep.Available -> TextButton(onClick = { download() }) {
                    Text("Download ${s.version}")
                }
                is UpdateStep.Ready -> TextButton(onClick = { install() }) {
                    Text("Install ${s.version}")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // During a download this button reads Cancel. Dismissing removes the dialog only
                // if the caller stops showing it, and that also cancels `scope`.
                Text(if (current is UpdateStep.Downloading) "Cancel" else "Close")
            }
        },
    )
}

/**
 * Opens the system installer on the downloaded file. It reports failure through `setStep` because
 * it runs outside the composable's state, being called both from the permission result and from
 * `install()`.
 */
private fun startInstall(context: Context, setStep: (UpdateStep) -> Unit) {
    try {
        // Only a missing installer is caught here; any other exception from `startActivity`
        // propagates to the caller.
        context.startActivity(AppUpdate.installIntent(context, AppUpdate.apkFile(context)))
    } catch (e: ActivityNotFoundException) {
        // No app on the phone opens an update file
        setStep(UpdateStep.Failed("This phone has no app installer to open the update with."))
    }
}
