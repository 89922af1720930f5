package com.beltezo.presenter.remote.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.beltezo.presenter.remote.data.DisplayItem
import com.beltezo.presenter.remote.data.PresenterApi
import kotlin.math.roundToInt

/** Fetches the current output frame and crops it to the camera cell of [slide]'s layout; null if the frame can't be decoded. */
internal suspend fun captureCameraFrame(api: PresenterApi, slide: DisplayItem): ImageBitmap? {
    val image = api.fetchView()
    // Bytes that cannot be decoded give null instead of an exception.
    val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size) ?: return null
    val cell = cameraCellRect(bitmap.width.toFloat(), bitmap.height.toFloat(), slide.displayLayout, slide.cameraLayout)
    // createBitmap throws on out-of-range rectangles, so the origin is clamped inside the bitmap;
    // e.g. left 1950 on a 1920-wide frame gives x 1919.
    val x = cell.left.roundToInt().coerceIn(0, bitmap.width - 1)
    val y = cell.top.roundToInt().coerceIn(0, bitmap.height - 1)
    // The size stays at least 1 pixel and fits the space left after x or y.
    val width = cell.width.roundToInt().coerceIn(1, bitmap.width - x)
    val height = cell.height.roundToInt().coerceIn(1, bitmap.height - y)
    val crop = Bitmap.createBitmap(bitmap, x, y, width, height)
    return crop.asImageBitmap()
}
