/*
 * Passes the current flashOn state to the camera holder; when cameraHolder is null, nothing
 * happens.
 */
package com.zalravio.colorreplacecamera

suspend fun MainActivity.toggleFlash() {
    cameraHolder?.toggleFlashMode(flashOn)
 }
