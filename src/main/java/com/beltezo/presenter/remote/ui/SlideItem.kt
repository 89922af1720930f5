/*
 * Draws each slide of a lazy list as a tappable card. SlideItem holds the whole list plus state
 * shared by every card: the current item, the camera and projector flags, a view stamp and a
 * camera frame. It picks the version of the item to show, works out the live flag, live-view URL
 * and media note, and hands them to SlideCard. SlideCard draws the outline and passes the content
 * on to SlideView. A tap calls playSlide on the viewmodel with that card's index.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.beltezo.presenter.remote.data.DisplayItem
import com.beltezo.presenter.remote.data.MediaType

internal class SlideItem(
    private val items: List<DisplayItem>,
    private val cameraHidden: Boolean,
    private val projecting: Boolean,
    private val current: CurrentItem,
    private val viewModel: RemoteViewModel,
    private val viewStamp: Long,
    private val cameraFrame: ImageBitmap?,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        val displayed =
            remember(item, cameraHidden, projecting) {
                // Projecting wins over cameraHidden, so with both set the projector form is used.
                if (projecting) item.forProjector(viewModel.slideImages) else if (cameraHidden) item.withoutCamera() else item
            }
        SlideCard(
            item = displayed,
            isLive = index == current.selectedIndex,
            slideImages = viewModel.slideImages,
            viewUrl = if (current.isLiveView(index)) viewModel.viewUrl(viewStamp) else null,
            mediaNote =
                when {
                    // The note comes from current, not from this card's item, so while a video
                    // preview is current every card shows the video note.
                    !current.preview -> null
                    current.type == MediaType.Video -> "Video — plays when connected"
                    current.type == MediaType.CameraFeed -> "Camera feed — shown when connected"
                    else -> null
                },
            cameraFrame = cameraFrame,
            onPlay = remember(viewModel, index) { { viewModel.playSlide(index) } },
        )
    }
}

/** One slide as a card, outlined in the primary colour while it is live; a tap shows it. */
@Composable
internal fun SlideCard(
    item: DisplayItem,
    isLive: Boolean,
    slideImages: SlideImages,
    viewUrl: String?,
    mediaNote: String?,
    cameraFrame: ImageBitmap?,
    onPlay: () -> Unit,
) {
    // A live card gets a 3 dp primary border; others get the default outline.
    OutlinedCard(
        onClick = onPlay,
        border = if (isLive) BorderStroke(3.dp, MaterialTheme.colorScheme.primary) else CardDefaults.outlinedCardBorder(),
    ) {
        // A live view is passed only when viewUrl is set, and SlideCardImage keeps the last frame
        // showing until the next one has loaded.
        SlideView(
            slide = item,
            images = slideImages,
            liveView = viewUrl?.let { url -> { SlideCardImage(url)() } },
            placeholder = mediaNote,
            cameraFrame = cameraFrame,
        )
    }
}
