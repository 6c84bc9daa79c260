package com.bridetec.cameralib

interface ColorPickedListener {
    fun handleColorPicked(color: Int)
}
