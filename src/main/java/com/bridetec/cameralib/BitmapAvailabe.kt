package com.bridetec.cameralib

import android.graphics.Bitmap

interface BitmapAvailabe {
    fun onBitmapAvailable(bmp: Bitmap)
}
