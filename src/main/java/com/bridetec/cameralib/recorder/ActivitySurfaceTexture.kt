package com.bridetec.cameralib.recorder

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import com.bridetec.cameralib.ColorPickedListener

interface ActivitySurfaceTexture : ColorPickedListener {
    fun handleSetSurfaceTexture(surface: SurfaceTexture)
    fun handleBitmapCreated(bmp: Bitmap)
}
