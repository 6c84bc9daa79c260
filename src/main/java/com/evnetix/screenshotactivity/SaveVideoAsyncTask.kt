/*
 * Saves a file to the movies folder as <name without extension>_<millis>.mp4, e.g. clip.mp4
 * becomes clip_<millis>.mp4.
 */
package com.evnetix.screenshotactivity

import android.app.Application
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Copies the recorded video [file] into the device's movies.
 */
class SaveVideoAsyncTask(
    private val file: File,
    application: Application
) : MediaStoreSaveTask(
    application, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    "${file.nameWithoutExtension}_${System.currentTimeMillis()}.mp4", "video/mp4", Environment.DIRECTORY_MOVIES, "video"
) {
    /**
     * Throws if the file is missing; the base task catches it and shows the error.
     */
    override fun open() = file.inputStream()
}
