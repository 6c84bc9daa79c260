package com.zalravio.colorreplacecamera

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10

/**
 * Hosts the app in Robolectric as a device would: Robolectric's camera service holds a back
 * camera "0" and a front camera "1", and the GL thread's part (there is no GPU here) is done by
 * calling the preview renderer on the main thread. Used by the start and by the tests.
 */
object AppHost {
    /**
     * Every method does nothing and returns null. A method with a primitive return type would
     * therefore throw.
     */
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    /** Creates, starts and resumes MainActivity, with or without the camera permission. */
    fun launch(grantCamera: Boolean = true): ActivityController<MainActivity> {
        // Cleared first so that roots cached by an earlier run do not point at an old cache
        // folder.
        clearFileProviderRoots()
        val app = RuntimeEnvironment.getApplication()
        if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // The list index becomes the camera id: back is "0" and front is "1".
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameraManager).addCamera(id.toString(), characteristics)
        }
        // setup creates, starts and resumes the activity, then makes it visible.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The GL surface comes up: the renderer creates its texture and gets the view's size. */
    fun surfaceUp(activity: MainActivity) {
        val glSurface = activity.binding.glSurface
        glSurface.mRenderer.onSurfaceCreated(gl, null)
        // Messages posted from onSurfaceCreated are handled before the size arrives.
        idle()
        // The view's laid-out size, as the GL thread would receive it.
        glSurface.mRenderer.onSurfaceChanged(gl, glSurface.width, glSurface.height)
        frame(activity)
    }

    /** One frame drawn by the renderer, then the messages it sent are handled. */
    fun frame(activity: MainActivity) {
        activity.binding.glSurface.mRenderer.onDrawFrame(gl)
        idle()
    }

    /**
     * FileProvider keeps the roots it serves in a static cache, while Robolectric gives each run
     * of the app a new cache folder: a new run starts with an empty cache, as a new process does.
     */
    fun clearFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
