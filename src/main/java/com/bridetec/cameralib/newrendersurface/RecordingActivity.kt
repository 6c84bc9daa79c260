/*
 * Callbacks that ActivityHandler invokes on its looper thread with the message integers.
 */
package com.bridetec.cameralib.newrendersurface

interface RecordingActivity {

    fun handleShowGlesVersion(glesVersion: Int)
    fun handleUpdateFps( tfps: Int, dropped: Int )
}
