package com.evnetix.screenshotactivity

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast

/**
 * Copies the image at [uri] into the device's pictures through MediaStore and tells the user
 * whether it was saved.
 */
class SaveImageAsyncTask(
    private val appName: String,
    private val uri: Uri,
    private val application: Application
) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean {
        val resolver = application.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${appName}_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        return try {
            val target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            resolver.openInputStream(uri)?.use { input ->
                resolver.openOutputStream(target)?.use { input.copyTo(it) }
            } != null
        } catch (e: Exception) {
            Log.e("SaveImageAsyncTask", "Error saving image", e)
            false
        }
    }

    override fun onPostExecute(result: Boolean?) {
        val message = if (result == true) "Saved to gallery" else "Error saving image"
        Toast.makeText(application, message, Toast.LENGTH_SHORT).show()
    }
}
