package com.evnetix.screenshotactivity

import android.app.Application
import android.content.ContentValues
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import java.io.File

/**
 * Copies the recorded video [file] into the device's movies through MediaStore and tells the user
 * whether it was saved.
 */
class SaveVideoAsyncTask(
    private val file: File,
    private val application: Application
) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean {
        val resolver = application.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, "${file.nameWithoutExtension}_${System.currentTimeMillis()}.mp4")
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
            }
        }
        return try {
            val target = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            file.inputStream().use { input ->
                resolver.openOutputStream(target)?.use { input.copyTo(it) }
            } != null
        } catch (e: Exception) {
            Log.e("SaveVideoAsyncTask", "Error saving video", e)
            false
        }
    }

    override fun onPostExecute(result: Boolean?) {
        val message = if (result == true) "Saved to gallery" else "Error saving video"
        Toast.makeText(application, message, Toast.LENGTH_SHORT).show()
    }
}
