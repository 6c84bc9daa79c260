/*
 * Inserts a MediaStore row with name, type and, on Android Q and later, folder, then copies the
 * subclass's stream into it on the background thread. The Boolean result picks the single toast
 * shown on the main thread.
 */
package com.evnetix.screenshotactivity

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import java.io.InputStream

/**
 * Copies what [open] reads into a MediaStore [collection] as [displayName] and tells the user
 * whether it was saved.
 */
abstract class MediaStoreSaveTask(
    private val application: Application,
    private val collection: Uri,
    private val displayName: String,
    private val mimeType: String,
    private val directory: String,
    private val kind: String
) : AsyncTask<Void, Void, Boolean>() {

    /**
     * Return null when there is nothing to read; the save then counts as failed.
     */
    abstract fun open(): InputStream?

    override fun doInBackground(vararg params: Void?): Boolean {
        val resolver = application.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Android Q, so older versions get no folder.
                put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
            }
        }
        return try {
            val target = resolver.insert(collection, values) ?: return false
            // True only when open and openOutputStream both return a stream; copyTo's byte count
            // serves just as a non-null marker.
            open()?.use { input ->
                resolver.openOutputStream(target)?.use { input.copyTo(it) }
            } != null
        } catch (e: Exception) {
            // javaClass is the subclass, so the tag reads, e.g., SaveVideoAsyncTask.
            Log.e(javaClass.simpleName, "Error saving $kind", e)
            false
        }
    }

    override fun onPostExecute(result: Boolean?) {
        // Anything but true shows the error with the kind, e.g. "Error saving image".
        val message = if (result == true) "Saved to gallery" else "Error saving $kind"
        Toast.makeText(application, message, Toast.LENGTH_SHORT).show()
    }
}
