/*
 * Saves an image to the pictures folder as a PNG named appName_<current millis>.png, so repeated
 * saves get distinct names.
 */
package com.evnetix.screenshotactivity

import android.app.Application
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

/**
 * Copies the image at [uri] into the device's pictures.
 */
class SaveImageAsyncTask(
    appName: String,
    private val uri: Uri,
    private val application: Application
) : MediaStoreSaveTask(
    application, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    "${appName}_${System.currentTimeMillis()}.png", "image/png", Environment.DIRECTORY_PICTURES, "image"
) {
    /**
     * Reads through the content resolver, so a FileProvider uri works; a null stream makes the
     * save fail.
     */
    override fun open() = application.contentResolver.openInputStream(uri)
}
