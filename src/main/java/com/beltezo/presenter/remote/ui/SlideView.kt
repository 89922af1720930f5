package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em

import coil.compose.AsyncImage

import com.beltezo.presenter.remote.data.DisplayItem
import com.beltezo.presenter.remote.data.SlideLayout

import kotlin.math.roundToInt

private const val BANNER_HEIGHT = 27f
private const val BANNER_WIDTH = 512f
private const val MARGIN_DIPS = 8f
private const val SLIDE_DIPS = 138f
private const val TEXT_SIZE = 12f
private const val TEXT_WIDTH = 256f

/**
 * Renders one slide: its background colour and images, then either the live view or the
 * slide's text, foreground image and camera cell, with the copyright, banner and
 * placeholder drawn on top. Sizes are worked out in slide points and scaled to the view.
 */
@Composable
fun SlideView(
    slide: DisplayItem,
    images: SlideImages,
    modifier: Modifier = Modifier,
    /** Drawn instead of the slide's text, image and camera cell when given. */
    liveView: (@Composable () -> Unit)? = null,
    /** Shown centred when there is no live view and the slide has no text. */
    placeholder: String? = null,
    /** The camera feed as a bitmap, drawn in the camera cell. */
    cameraFrame: ImageBitmap? = null,
) {
    // The 16:9 aspect fixes the height from the width, so every size below is derived from the
    // width alone.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(parseColour(slide.defaultBackgroundColourCode) ?: Color.Black)
            .clipToBounds(),
    ) {
        val density = LocalDensity.current
        // Pixels, from the constraints. At 1380 px wide, one slide point of the 138 across is 10
        // px.
        val widthP = constraints.maxWidth.toFloat()

        // A fully transparent colour is skipped, which leaves the default background colour
        // showing. Children are stacked in order, so each later one draws over the earlier ones.
        parseColour(slide.backgroundColourCode)?.takeIf { it.alpha > 0f }?.let {
            Box(Modifier.fillMaxSize().background(it))
        }
        CachedImage(slide.defaultBackgroundImageSource, images, ContentScale.Crop, Modifier.fillMaxSize())
        CachedImage(slide.backgroundImageSource, images, ContentScale.Crop, Modifier.fillMaxSize())

        if (liveView != null) {
            liveView()
        } else {
            val layout = SlideLayout.from(slide.displayLayout)
            // Eight of the 138 points go on every side, so 80 px at 1380 px wide. Fill uses no
            // margin, so its image reaches the edges.
            val marginP = if (layout == SlideLayout.Fill) 0f else MARGIN_DIPS * widthP / SLIDE_DIPS
            BoxWithConstraints(Modifier.fillMaxSize().padding(density.dp(marginP))) {
                val fgWidthP = constraints.maxWidth.toFloat()
                val fgHeightP = constraints.maxHeight.toFloat()
                // Fill leaves no room for text, and None has no image cell.
                if (layout != SlideLayout.Fill) {
                    SlideText(slide.text, slide.textAlignment, layout, fgWidthP, fgHeightP)
                }
                if (layout != SlideLayout.None && slide.imageSource.isNotBlank()) {
                    ForegroundImage(slide.imageSource, images, layout, fgWidthP, fgHeightP, widthP)
                }
                if (slide.embedCameraFeed) {
                    CameraCell(
                        SlideLayout.from(slide.cameraLayout),
                        fgWidthP,
                        fgHeightP,
                        cameraFrame,
                    )
                }
            }
        }

        if (slide.copyrightNotice.isNotBlank()) {
            Copyright(this, slide.copyrightNotice, widthP)
        }

        if (slide.bannerText.isNotBlank()) {
            Banner(this, slide.bannerText, widthP)
        }

        // The placeholder goes only on a slide with no live view and no text of its own.
        if (placeholder != null && liveView == null && slide.text.isBlank()) {
            Text(
                placeholder,
                modifier = Modifier.align(Alignment.Center).padding(density.dp(widthP / 20f)),
                color = Color.White.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = density.run { (widthP / 30f).toSp() }),
            )
        }
    }
}

/**
 * Fits the slide's text into its area: the text is wrapped at 256 points less the
 * padding, and drawn no larger than the 12-point default, shrunk where it is too tall
 * to fit whole.
 */
@Composable
internal fun SlideText(text: String, alignment: Int, layout: SlideLayout, widthP: Float, heightP: Float) {
    // With no area there is nothing to fit, and a zero width or height would make the scale and
    // the height division meaningless.
    if (text.isBlank() || widthP <= 0f || heightP <= 0f) return

    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val pad = textPadding(layout)
    val displayText = text.replace("\r\n", "\n")
    val textWidthP = TEXT_WIDTH - pad.left - pad.right

    // Wrap at 256 slide points less the padding, at the full 12 points, measured in
    // pixels; the height is then taken back into slide points.
    val contentHeightPx = remember(displayText, layout, alignment, widthP) {
        // The wrap happens at full size. Font and box then shrink by the same factor, so the line
        // breaks stay where they were measured.
        val wrapWidthPx = (textWidthP * (widthP / TEXT_WIDTH)).roundToInt().coerceAtLeast(1)
        val style = slideTextStyle(widthP / TEXT_WIDTH, alignment, density)
        measurer.measure(displayText, style, constraints = Constraints(maxWidth = wrapWidthPx))
            .size.height
    }

    // Back to slide points, with the padding added. At 1024 px the ratio is 4, so 240 px of text
    // with Top's 48-point padding gives 108 points.
    val contentHeightP = contentHeightPx / (widthP / TEXT_WIDTH) + pad.top + pad.bottom
    // The scale never exceeds width / 256, so text never grows past 12 points at that width. With
    // 108 points to fit into 540 px, 540 / 108 = 5 loses to 4, and the text stays at full size. At
    // 180 points the scale drops to 3.
    val scale = minOf(widthP / TEXT_WIDTH, heightP / contentHeightP)
    val boxWidthP = TEXT_WIDTH * scale
    val boxHeightP = contentHeightP * scale

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            displayText,
            modifier = Modifier
                .size(width = density.dp(boxWidthP), height = density.dp(boxHeightP))
                .padding(
                    start = density.dp(pad.left * scale),
                    top = density.dp(pad.top * scale),
                    end = density.dp(pad.right * scale),
                    bottom = density.dp(pad.bottom * scale),
                ),
            style = slideTextStyle(scale, alignment, density),
        )
    }
}

/** Bold white text with a grey shadow. */
private fun slideTextStyle(scale: Float, alignment: Int, density: Density): TextStyle = TextStyle(
    color = Color.White,
    fontSize = density.run { (TEXT_SIZE * scale).toSp() },
    fontWeight = FontWeight.Bold,
    lineHeight = 1.33.em,
    shadow = Shadow(
        color = Color(0xFF999999),
        offset = Offset(0.7f * scale, 0.7f * scale),
        blurRadius = 1.5f * scale,
    ),
    textAlign = when (alignment) {
        // Alignment codes 1 to 3; any other value, 0 included, gives left.
        1 -> TextAlign.Right
        2 -> TextAlign.Center
        3 -> TextAlign.Justify
        else -> TextAlign.Left
    },
)

/** The text's padding in slide points. */
private fun textPadding(layout: SlideLayout): Insets = when (layout) {
    SlideLayout.None -> Insets(0f, 0f, 0f, 0f)
    SlideLayout.Fill -> Insets(128f, 72f, 128f, 72f)
    SlideLayout.Top -> Insets(0f, 48f, 0f, 0f)
    SlideLayout.Bottom -> Insets(0f, 0f, 0f, 48f)
    SlideLayout.Left -> Insets(134f, 0f, 0f, 0f)
    SlideLayout.Right -> Insets(0f, 0f, 134f, 0f)
    SlideLayout.TopLeft, SlideLayout.BottomLeft -> Insets(91f, 0f, 0f, 0f)
    SlideLayout.TopRight, SlideLayout.BottomRight -> Insets(0f, 0f, 91f, 0f)
}

// The cells each layout takes up in a grid of one sixth of the slide in each direction.
private fun imageCell(layout: SlideLayout): Cell = when (layout) {
    // Each cell is given in sixths of the area: a position and a span along each axis.
    SlideLayout.None -> Cell(0, 0, 1, 1)
    SlideLayout.Fill -> Cell(0, 0, 6, 6)
    SlideLayout.Top -> Cell(0, 2, 2, 2)
    SlideLayout.Bottom -> Cell(4, 2, 2, 2)
    SlideLayout.Left -> Cell(0, 0, 6, 3)
    SlideLayout.Right -> Cell(0, 3, 6, 3)
    SlideLayout.TopLeft -> Cell(0, 0, 2, 2)
    SlideLayout.BottomLeft -> Cell(4, 0, 2, 2)
    SlideLayout.TopRight -> Cell(0, 4, 2, 2)
    SlideLayout.BottomRight -> Cell(4, 4, 2, 2)
}

/** Slide points around the image in each layout. */
private fun imageMargin(layout: SlideLayout): Insets = when (layout) {
    SlideLayout.None, SlideLayout.Fill -> Insets(0f, 0f, 0f, 0f)
    SlideLayout.Top -> Insets(0f, 0f, 0f, 8f)
    SlideLayout.Bottom -> Insets(0f, 8f, 0f, 0f)
    SlideLayout.Left -> Insets(0f, 0f, 8f, 0f)
    SlideLayout.Right -> Insets(8f, 0f, 0f, 0f)
    SlideLayout.TopLeft -> Insets(0f, 0f, 8f, 8f)
    SlideLayout.BottomLeft -> Insets(0f, 8f, 8f, 0f)
    SlideLayout.TopRight -> Insets(8f, 0f, 0f, 8f)
    SlideLayout.BottomRight -> Insets(8f, 8f, 0f, 0f)
}

@Composable
internal fun ForegroundImage(
    source: String,
    images: SlideImages,
    layout: SlideLayout,
    widthP: Float,
    heightP: Float,
    outerWidthP: Float,
) {
    val density = LocalDensity.current
    // The margin is in slide points, 138 of which span the outer width.
    val scale = outerWidthP / SLIDE_DIPS
    val margin = imageMargin(layout)
    // The margin comes off the area before the grid is cut, so the cells share what is left.
    val marginedW = widthP - (margin.left + margin.right) * scale
    val marginedH = heightP - (margin.top + margin.bottom) * scale
    val cell = imageCell(layout)
    // Offsets count from the top-left of the padded area, where the box stacks its children.
    val x = margin.left * scale + marginedW * cell.column / 6f
    val y = margin.top * scale + marginedH * cell.row / 6f
    val cellWidth = marginedW * cell.columnSpan / 6f
    val cellHeight = marginedH * cell.rowSpan / 6f

    // Fitted into the cell; where the image is missing, a dark grey cell with an image
    // icon stands in.
    CachedImage(
        source, images, ContentScale.Fit,
        Modifier.offset(density.dp(x), density.dp(y)).size(density.dp(cellWidth), density.dp(cellHeight)),
    ) { imageModifier ->
        Box(imageModifier.background(Color(0xFF3A3A3A)), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.Image,
                "Slide image (shown when connected)",
                modifier = Modifier.size(density.dp(minOf(cellWidth, cellHeight) * 0.3f)),
                tint = Color.White.copy(alpha = 0.6f),
            )
        }
    }
}

/** The camera feed's cell, or a camera icon while there is no frame. */
@Composable
internal fun CameraCell(layout: SlideLayout, widthP: Float, heightP: Float, frame: ImageBitmap?) {
    val density = LocalDensity.current
    val cell = imageCell(layout)
    val cellWidth = widthP * cell.columnSpan / 6f
    val cellHeight = heightP * cell.rowSpan / 6f
    Box(
        Modifier.offset(density.dp(widthP * cell.column / 6f), density.dp(heightP * cell.row / 6f))
            .size(density.dp(cellWidth), density.dp(cellHeight))
            .background(Color(0xFF3A3A3A)),
        contentAlignment = Alignment.Center,
    ) {
        if (frame != null) {
            // Crop rather than fit: the cell's shape is fixed and the feed's aspect may differ.
            Image(frame, "Camera feed", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(
                Icons.Default.Videocam,
                "Camera feed",
                modifier = Modifier.size(density.dp(minOf(cellWidth, cellHeight) * 0.4f)),
                tint = Color.White.copy(alpha = 0.6f),
            )
        }
    }
}

/**
 * Where the camera feed sits in the given view, in pixels — the same cell [CameraCell]
 * draws, read from the same numbers.
 */
fun cameraCellRect(width: Float, height: Float, displayLayout: Int, cameraLayout: Int): Rect {
    // This must match the padding in SlideView: eight of 138 points on each side, none for Fill.
    // No image margin is applied, as in CameraCell.
    val marginP = if (SlideLayout.from(displayLayout) == SlideLayout.Fill) 0f else MARGIN_DIPS * width / SLIDE_DIPS
    // At 1380 by 776.25 the margin is 80, leaving 1220 by 616.25 to be split into sixths.
    val areaW = width - 2 * marginP
    val areaH = height - 2 * marginP
    val cell = imageCell(SlideLayout.from(cameraLayout))
    val left = marginP + areaW * cell.column / 6f
    val top = marginP + areaH * cell.row / 6f
    return Rect(left, top, left + areaW * cell.columnSpan / 6f, top + areaH * cell.rowSpan / 6f)
}

/**
 * The banner: a full-width black bar at 60% opacity across the foot of the slide,
 * carrying the text centred on one line at 12 points bold with a black shadow.
 */
@Composable
internal fun Banner(scope: BoxScope, text: String, widthP: Float) {
    val density = LocalDensity.current
    // Sized against a banner 512 points wide.
    val scale = widthP / BANNER_WIDTH
    // The banner takes the scope as a parameter so it can reach the box's align.
    val bannerModifier = with(scope) { Modifier.align(Alignment.BottomCenter) }
        .fillMaxWidth()
        .height(density.dp(BANNER_HEIGHT * scale))
        .background(Color.Black.copy(alpha = 0.6f))

    Box(modifier = bannerModifier, contentAlignment = Alignment.TopStart) {
        Text(
            text,
            modifier = Modifier.fillMaxWidth().padding(density.dp(4f * scale)),
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = TextStyle(
                color = Color.White,
                fontSize = density.run { (TEXT_SIZE * scale).toSp() },
                fontWeight = FontWeight.Bold,
                shadow = Shadow(
                    color = Color.Black,
                    offset = Offset.Zero,
                    blurRadius = 5f * scale,
                ),
            ),
        )
    }
}

/**
 * The copyright: bottom right, in translucent white, on one line, shrunk to fit within
 * 512 by 27 slide points.
 */
@Composable
internal fun Copyright(scope: BoxScope, text: String, widthP: Float) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val copyrightText = text.replace("\r\n", "\n").trim()
    // The fit below can also raise the size above 12 points, because the smaller ratio may be
    // above one.
    val scale = widthP / 515f
    val baseStyle = TextStyle(
        color = Color.White.copy(alpha = 0.6f),
        fontSize = density.run { (TEXT_SIZE * scale).toSp() },
        textAlign = TextAlign.Right,
    )
    // The text is measured unwrapped at the base size; the fitted size then scales that measure.
    val size = remember(copyrightText, widthP) {
        measurer.measure(text = copyrightText, style = baseStyle, softWrap = false).size
    }
    // Each ratio says how far the text must shrink or grow to fill the box. For text twice as wide
    // as 512 points, the font is halved.
    val fittedStyle = baseStyle.copy(
        fontSize = density.run {
            (TEXT_SIZE * scale * minOf(
                BANNER_WIDTH * scale / size.width.coerceAtLeast(1),
                BANNER_HEIGHT * scale / size.height.coerceAtLeast(1),
            )).toSp()
        },
    )

    Text(
        copyrightText,
        modifier = with(scope) { Modifier.align(Alignment.BottomEnd) }.padding(end = density.dp(3f * scale)),
        softWrap = false,
        style = fittedStyle,
    )
}

/**
 * Draws an image from the device's cache, loading it first if it isn't there yet.
 * Nothing is drawn while it loads.
 */
@Composable
internal fun CachedImage(
    source: String,
    images: SlideImages,
    scale: ContentScale,
    modifier: Modifier,
    /** Drawn in place of an image that could not be loaded. */
    missing: (@Composable (Modifier) -> Unit)? = null,
) {
    if (source.isBlank()) return
    // A cache hit is ready at once; only a miss starts out loading.
    val initial: ImageState = images.cached(source)?.let { ImageState.Ready(it) } ?: ImageState.Loading
    // Keyed on the source, so a new source restarts the lookup. The cache is checked again before
    // loading.
    val state by produceState<ImageState>(initial, source) {
        val file = images.cached(source) ?: images.load(source)
        value = if (file != null) ImageState.Ready(file) else ImageState.Missing
    }
    when (val current = state) {
        is ImageState.Ready -> AsyncImage(
            model = current.file,
            contentDescription = null,
            modifier = modifier,
            contentScale = scale,
        )
        // Without a missing slot, a failed load draws nothing.
        ImageState.Missing -> missing?.invoke(modifier)
        // Loading draws nothing, so the layers underneath show until the image is ready.
        ImageState.Loading -> Unit
    }
}

/**
 * The item with its camera feed taken out: the camera layout is cleared, and so is the
 * display layout when there is no image.
 */
fun DisplayItem.withoutCamera(): DisplayItem {
    // An item without a feed comes back unchanged.
    if (!embedCameraFeed) return this
    val blank = SlideLayout.None.id
    return copy(
        embedCameraFeed = false,
        displayLayout = if (imageSource.isBlank()) blank else displayLayout,
        cameraLayout = blank,
    )
}

/** Parses '#RRGGBB' and '#AARRGGBB' colour strings. */
internal fun parseColour(code: String): Color? {
    val hex = code.removePrefix("#")
    // A code that is not hex gives null, and callers fall back to black or skip the layer.
    val value = hex.toLongOrNull(radix = 16) ?: return null
    return when (hex.length) {
        // Six digits carry no alpha, so full opacity is OR'd in.
        6 -> Color((0xFF000000L or value).toInt())
        // Eight digits are read as ARGB; toInt keeps the low 32 bits.
        8 -> Color(value.toInt())
        else -> null
    }
}

/**
 * Sizes here are worked out in pixels from the constraints, and this turns them into the Dp that
 * modifiers take.
 */
internal fun Density.dp(px: Float): Dp = px.toDp()
