/*
 * Resizes, re-orients and labels camera bitmaps through static helpers that share no state.
 * getOrientationExif reads an EXIF orientation code from a content Uri. rotateBitmap turns that
 * code into a transform matrix. resize scales to a target box, and drawTextOnBitmap stamps
 * right-aligned text plus an optional signature near the bottom edge. The read-then-rotate order
 * is left to callers.
 */
package com.bridetec.cameralib.utils

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Build

import java.io.IOException

class BitmapUtils {
    companion object {
        /**
         * Fits the longer side and keeps the aspect ratio. A 1000x2000 image with heightToFit 800
         * becomes 400x800, and a 2000x1000 one with widthToFit 800 becomes 800x400. Square images
         * take the width branch.
         */
        fun resize(bitmap: Bitmap, widthToFit: Int, heightToFit: Int): Bitmap {
            val scaledWidth: Int
            val scaledHeight: Int

            if (bitmap.width < bitmap.height) {
                scaledWidth = (heightToFit.toFloat() * bitmap.width / bitmap.height).toInt()
                scaledHeight = heightToFit
            } else {
                scaledWidth = widthToFit
                scaledHeight = (widthToFit * (bitmap.height.toFloat() / bitmap.width)).toInt()
            }

            return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false)
        }

        fun getOrientationExif(app: Application, data: Uri): Int {
            return try {
                // use closes the stream even when EXIF parsing throws. Above API 23 EXIF is read
                // from the stream; otherwise it is read from the Uri's file path.
                app.contentResolver.openInputStream(data).use { ins ->
                    val ei = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        ExifInterface(ins!!)
                    } else {
                        ExifInterface(data.path!!)
                    }
                    ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // Zero matches no case in rotateBitmap, so a failed read leaves the image
                // unrotated.
                0
            }
        }

        /**
         * Mirror cases combine a rotation with a horizontal flip applied after it. Unknown codes
         * fall through to an identity matrix.
         */
        fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
            val matrix: Matrix
            when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> matrix = Matrix()
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    matrix = Matrix()
                    matrix.setRotate(90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    matrix = Matrix()
                    matrix.setRotate(180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    matrix = Matrix()
                    matrix.setRotate(-90f)
                }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                    matrix = Matrix()
                    matrix.setScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    matrix = Matrix()
                    matrix.setRotate(180f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix = Matrix()
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix = Matrix()
                    matrix.setRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
                else -> matrix = Matrix()
            }

            var rotatedBitmap = bitmap

            // On OutOfMemoryError the untransformed input is returned, so callers may receive the
            // same instance they passed in.
            try {
                rotatedBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }

            return rotatedBitmap
        }

        fun drawTextOnBitmap(
            context: Context,
            source: Bitmap,
            text: String,
            font: String? = null,
            scale: Float = 1f,
            signature: String = "by Samplestudio"
        ): Bitmap {

            val resources = context.resources
            // Text size follows screen density. Density 2 with scale 1 gives 2 * 16 = 32 px.
            val textScale = resources.displayMetrics.density * scale
            val config = source.config ?: Bitmap.Config.ARGB_8888
            // A mutable copy is needed before a Canvas can draw on it. Sources that report no
            // config fall back to ARGB_8888.
            val bitmap = source.copy(config, true)
            val canvas = Canvas(bitmap)
            val paintImage = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                alpha = 100
            }
            canvas.drawBitmap(source, 0f, 0f, paintImage)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(61, 61, 61)
                textSize = textScale * 16
                if (font != null) {
                    try {
                        this.typeface = Typeface.createFromAsset(resources.assets, "andina.ttf")
                    } catch (e: Exception) {
                        // keep the default typeface if the asset can't be loaded
                    }
                }
                // A white shadow one pixel down keeps the dark text readable on dark backgrounds.
                setShadowLayer(2f, 0f, 1f, Color.WHITE)
            }

            val textBounds = Rect()
            paint.getTextBounds(text, 0, text.length, textBounds)
            // The text is right-aligned 30 px from the edge. Its baseline sits its own height plus
            // 80 px above the bottom: with height 30 on a bitmap of height H, that is H - 110.
            canvas.drawText(text, (source.width - textBounds.width() -  30).toFloat(), (source.height - textBounds.height() - 80).toFloat(), paint)

            if (signature.isNotBlank()) {
                val signatureBounds = Rect()
                paint.getTextBounds(signature, 0, signature.length, signatureBounds)
                // Uses the same paint and right margin. With both heights at 30, the baseline is H
                // - 40, which is 70 px below the main text.
                canvas.drawText(
                    signature,
                    (source.width - signatureBounds.width() - 30).toFloat(),
                    (source.height - signatureBounds.height() + textBounds.height() - 40).toFloat(),
                    paint
                )
            }
            return bitmap
        }
    }
}
