/*
 * Shows an image file as a clickable ad view and reports clicks and display to one listener.
 * `render` decodes the file on the IO dispatcher, then sets the bitmap back on the caller's
 * context and turns any thrown error into a `Failure` result. `show` makes the view visible and
 * notifies the listener, and `destroy` clears the bitmap. `onMeasure` derives the missing
 * dimension from the drawable's aspect ratio when only one side of the spec is zero.
 */
package io.voodoo.adn.sdk.internal.core.shared.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import io.voodoo.adn.sdk.internal.core.shared.model.Result
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdImageViewImpl(context: Context) :
    AppCompatImageButton(context), AdImageView {
    private var listener: AdImageViewListener? = null

    init {
        setBackgroundColor(Color.TRANSPARENT)
        adjustViewBounds = true //keep image aspect ratio
        scaleType = ImageView.ScaleType.FIT_CENTER
        setCoordinateClickListener { listener?.onClicked(it) }
    }

    override fun adView() = this

    override fun setTag(value: String) {
        tag = value
    }

    override fun destroy() {
        setImageBitmap(null)
    }

    /**
     * Only the decode runs on `Dispatchers.IO`; `setImageBitmap` runs after `withContext` returns,
     * on the caller's dispatcher, so `render` should be called from the main thread.
     */
    override suspend fun render(file: File) = try {
        val bitmap: Bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.absolutePath) }
        setImageBitmap(bitmap)
        Result.Success(Unit)
    } catch (error: Throwable) {
        Result.Failure("decodeImageError")
    }

    override fun setListener(viewListener: AdImageViewListener) {
        listener = viewListener
    }

    override fun show() {
        visibility = VISIBLE
        listener?.onDisplayed()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            // Before any bitmap has been set there is no drawable, so the view measures as 0 by 0.
            val drawable = drawable ?: run {
                setMeasuredDimension(0, 0)
                return
            }

            val widthSize = MeasureSpec.getSize(widthMeasureSpec)
            val heightSize = MeasureSpec.getSize(heightMeasureSpec)

            if (heightSize == 0 && widthSize == 0) {
                setMeasuredDimension(widthSize, heightSize)
            } else if (heightSize == 0) {
                // Example: a width of 300 with a 600x400 drawable gives 300 * 400 / 600 = 200. A
                // drawable with an intrinsic size of 0 makes the integer division throw, which
                // lands in the catch.
                val newHeight: Int = widthSize * drawable.intrinsicHeight / drawable.intrinsicWidth
                setMeasuredDimension(widthSize, newHeight)
            } else if (widthSize == 0) {
                val newWidth: Int = heightSize * drawable.intrinsicWidth / drawable.intrinsicHeight
                setMeasuredDimension(newWidth, heightSize)
            } else {
                setMeasuredDimension(widthSize, heightSize)
            }
        } catch (error: Throwable) {
            // A failure while measuring falls back to the platform's `ImageView` sizing.
            super.onMeasure(
                widthMeasureSpec,
                heightMeasureSpec
            ) // default bitmap size which is the image dimension decoded in Bitmap
        }
    }
}
