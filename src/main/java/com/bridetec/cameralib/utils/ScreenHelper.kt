package com.bridetec.cameralib.utils

import android.content.Context

object ScreenHelper {
    /** [width, height] of the display in pixels. */
    fun getScreenDimensionsPixels(context: Context): IntArray {
        // Follows the current orientation, so width and height swap on rotation.
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }
}
