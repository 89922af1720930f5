/*
 * Shows a composable on a secondary display through an Android Presentation tied to the given
 * activity, which lends its owners so Compose can run in the presentation's window.
 */
package com.beltezo.presenter.remote.ui

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/** Shows [content] on a secondary display. */
internal class ProjectorPresentation(
    private val activity: ComponentActivity,
    display: Display,
    private val content: @Composable () -> Unit,
) : Presentation(activity, display) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Compose needs lifecycle/viewmodel/savedstate owners; borrow the activity's.
        // Without a decor view no owners are set.
        window?.decorView?.let {
            it.setViewTreeLifecycleOwner(activity)
            it.setViewTreeViewModelStoreOwner(activity)
            it.setViewTreeSavedStateRegistryOwner(activity)
        }
        // Keeps the projector display on while this window is shown.
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The presentation's own context gives the content the secondary display's resources and
        // metrics.
        setContentView(ComposeView(context).apply { setContent(content) })
    }
}
