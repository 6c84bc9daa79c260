/*
 * Checks and requests the camera permission for an activity; the answer comes back to the
 * activity's permission result callback with this request code.
 */
package com.bridetec.cameralib.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {
    private const val PERMISSIONS_FOR_APP_CAMERA = 555

    fun hasCameraPermission(activity: Activity): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Without requestIfDenied, nothing is asked once the user has denied (a rationale is due).
     */
    fun requestCameraPermission(activity: Activity, requestIfDenied: Boolean) {
        // The rationale flag is false before the first request, so a first call always asks; once
        // it turns true, only requestIfDenied asks again.
        if (requestIfDenied ||
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.CAMERA), PERMISSIONS_FOR_APP_CAMERA
            )
        }
    }
}
