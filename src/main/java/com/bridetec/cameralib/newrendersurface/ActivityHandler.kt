/*
 * Carries GLES version and frame-rate reports as messages onto the Looper of the thread that built
 * the handler, then passes them to a RecordingActivity there. The activity is held weakly, so
 * messages that arrive after it has been collected are dropped with a warning.
 */
package com.bridetec.cameralib.newrendersurface

import android.os.Handler
import android.os.Message
import android.util.Log

import java.lang.ref.WeakReference

class ActivityHandler(activity: RecordingActivity) : Handler() {

    private var TAG: String = ActivityHandler::class.java.canonicalName

    companion object {

        private const val MSG_GLES_VERSION = 0
        private const val MSG_UPDATE_FPS = 1
    }

    private val mWeakActivity = WeakReference<RecordingActivity>(activity)

    fun sendGlesVersion(version: Int) {
        sendMessage(obtainMessage(MSG_GLES_VERSION, version, 0))
    }

    /**
     * tfps travels in arg1 and dropped in arg2, matching the parameter order of handleUpdateFps.
     */
    fun sendFpsUpdate( tfps: Int, dropped: Int ) {
        sendMessage( obtainMessage( MSG_UPDATE_FPS, tfps, dropped ) )
    }

    override fun handleMessage(msg: Message) {
        val what = msg.what

        val activity = mWeakActivity.get()
        if (activity == null) {
            Log.w(TAG, "ActivityHandler.handleMessage: activity is null")
            return
        }

        when (what) {
            MSG_GLES_VERSION -> {

                activity.handleShowGlesVersion(msg.arg1)
            }
            MSG_UPDATE_FPS -> {

                activity.handleUpdateFps(msg.arg1, msg.arg2)
            }
            else -> throw RuntimeException("unknown msg $what")
        }
    }
}
