package com.bridetec.cameralib.recorder

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import java.lang.ref.WeakReference

/**
 * Hands the renderer's results to the activity on the main thread.
 */
class CameraHandler(activity: ActivitySurfaceTexture) : Handler(Looper.getMainLooper()) {

    private var TAG: String = CameraHandler::class.java.canonicalName

    companion object {

        const val MSG_SET_SURFACE_TEXTURE = 0
        const val MSG_BITMAP_AVAILABLE = 1
        const val MSG_COLOR_PICKED = 2
    }

    private val mWeakActivity = WeakReference<ActivitySurfaceTexture>(activity)

    override fun handleMessage(msg: Message) {
        val what = msg.what

        val activity = mWeakActivity.get()
        // Messages that arrive after the activity is gone are logged and dropped.
        if (activity == null) {
            Log.w(TAG, "CameraHandler.handleMessage: activity is null")
            return
        }

        when (what) {
            MSG_SET_SURFACE_TEXTURE -> activity.handleSetSurfaceTexture(msg.obj as SurfaceTexture)
            MSG_BITMAP_AVAILABLE -> activity.handleBitmapCreated(msg.obj as Bitmap)
            MSG_COLOR_PICKED -> activity.handleColorPicked(msg.obj as Int)
            else -> throw RuntimeException("unknown msg $what")
        }
    }
}
