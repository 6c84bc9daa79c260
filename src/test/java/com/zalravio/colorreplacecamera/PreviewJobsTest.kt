/*
 * Robolectric tests that follow MainActivity's preview path from camera start to the rendered
 * frame. started() launches the activity, with or without camera permission, and always brings the
 * surface up. The extension helpers then read the renderer's and camera holder's private fields by
 * reflection. Several tests show a two-step hand-off: a control queues a filter in the renderer's
 * newFilter, and the next AppHost.frame moves it into use. Other tests check the permission
 * answer, colour picking, photo saving and gallery import.
 */
package com.zalravio.colorreplacecamera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraDevice
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import com.bridetec.cameralib.filter.Filter
import com.bridetec.cameralib.recorder.CaptureGLRender
import com.bridetec.cameralib.recorder.FullFrameRect
import com.evnetix.screenshotactivity.ScreenshotActivity
import com.zalravio.colorreplacecamera.filter.SplashFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreviewJobsTest {

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * The surface is brought up even when permission is withheld, so only the camera open depends
     * on the grant.
     */
    private fun started(grantCamera: Boolean = true): MainActivity =
        AppHost.launch(grantCamera).get().also { AppHost.surfaceUp(it) }

    private val MainActivity.renderer: CaptureGLRender get() = binding.glSurface.mRenderer

    private fun MainActivity.openedCameraId(): String? =
        cameraHolder!!.field<CameraDevice?>("device")?.id

    private fun Filter.value(name: String) =
        configurationFilter.configurations.first { it.name == name }.currentValue

    /**
     * The filter queued by the controls, which stays here until the next frame takes it.
     */
    private fun MainActivity.pendingFilter(): Filter? = renderer.field("newFilter")

    private fun MainActivity.program() = renderer.field<FullFrameRect>("mFullScreen").program

    @Test
    fun j1StartOpensTheBackCameraOnTheRenderersTexture() {
        val activity = started()
        assertNotNull(activity.surfaceTexture)
        // The camera must feed the exact SurfaceTexture the renderer created.
        assertSame(activity.renderer.getSurfaceTexture(), activity.surfaceTexture)
        assertNotNull(activity.cameraHolder!!.previewSize)
        assertEquals("0", activity.openedCameraId())
        assertEquals(100, activity.binding.thresholdSeekBar.max)
        // The threshold bar starts at 25 out of 100.
        assertEquals(25, activity.binding.thresholdSeekBar.progress)
    }

    @Test
    fun j2CameraPermissionIsAskedAndTheAnswerFollowed() {
        val activity = started(grantCamera = false)
        val request = shadowOf(activity).lastRequestedPermission
        // The activity asks for CAMERA alone, with request code 555.
        assertEquals(555, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // A denial leaves the camera closed, with no preview size and no device.
        activity.onRequestPermissionsResult(555, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        AppHost.idle()
        assertNull(activity.cameraHolder!!.previewSize)
        assertNull(activity.openedCameraId())

        // The grant is made in the shadow application before the result is delivered. Once both
        // are in place, the back camera "0" opens.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(555, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        AppHost.idle()
        assertNotNull(activity.cameraHolder!!.previewSize)
        assertEquals("0", activity.openedCameraId())
    }

    @Test
    fun j3TouchPicksTheColourUnderTheFinger() {
        val activity = started()
        assertEquals(0, activity.tutorialManager.currentIndex)
        // A touch shows the colour inspector and moves the tutorial past its first step.
        activity.binding.glSurface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 200f, 0))
        assertEquals(View.VISIBLE, activity.binding.colorInspector.visibility)
        assertTrue(activity.tutorialManager.currentIndex != 0)

        // The pick is read from the next drawn frame, which is black in this environment, and the
        // picker button takes that tint.
        AppHost.frame(activity)
        assertEquals(Color.BLACK, activity.pickedColor)
        assertEquals(Color.BLACK, activity.binding.colorPickerView.backgroundTintList!!.defaultColor)
    }

    @Test
    fun j4PaletteColourReachesTheRenderer() {
        val activity = started()
        // Choosing a palette colour sets the replacement colour, shows its remove button and
        // queues a SplashFilter whose R2 value is 1000.
        activity.binding.colorPalettePickerView.fireColorListener(Color.RED, true)
        assertEquals(Color.RED, activity.replacementColor)
        assertEquals(View.VISIBLE, activity.binding.removeColorPicker1View.visibility)
        val filter = activity.pendingFilter()!!
        assertTrue(filter is SplashFilter)
        assertEquals(1000, filter.value("R2"))

        // The frame consumes the queued filter, which becomes the renderer's current filter.
        AppHost.frame(activity)
        assertNull(activity.pendingFilter())
        assertSame(filter, activity.renderer.field("mCurrentFilter"))
    }

    @Test
    fun j5RemoveClearsTheNewColour() {
        val activity = started()
        activity.binding.colorPalettePickerView.fireColorListener(Color.RED, true)
        activity.binding.removeColorPicker1View.performClick()
        AppHost.idle()
        // Removing the colour sets it back to Int.MIN_VALUE, the value the last test also uses for
        // an unset colour.
        assertEquals(Int.MIN_VALUE, activity.replacementColor)
        assertEquals(View.GONE, activity.binding.removeColorPicker1View.visibility)
    }

    @Test
    fun j6ThresholdSeekBarSetsTheFilterThreshold() {
        val activity = started()
        // Setting the progress updates the queued filter's Threshold straight away, with no frame
        // needed.
        activity.binding.thresholdSeekBar.progress = 60
        assertEquals(60, activity.pendingFilter()!!.value("Threshold"))
    }

    @Test
    fun j7PhotoIsSavedAndShownWithoutTheLiveWatermark() {
        val activity = started()
        activity.binding.captureButton.performClick()
        // During capture the live watermark is switched off so it is not saved into the photo, and
        // the next frame turns it back on.
        assertFalse(activity.renderer.drawWatermark)

        AppHost.frame(activity)
        assertTrue(File(activity.cacheDir, "images/shared_image.png").exists())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ScreenshotActivity::class.java.name, intent.component!!.className)
        val uri = intent.getParcelableExtra<Uri>(ScreenshotActivity.URI_ARG)!!
        assertEquals("content", uri.scheme)
        // The saved file is shared through a content URI with this fixed authority.
        assertEquals("com.evnetix.colorreplacecamera", uri.authority)
        // The intent marks the photo as watermarked, not a video and not from a pro user.
        assertTrue(intent.getBooleanExtra(ScreenshotActivity.HAS_WATERMARK_ARG, false))
        assertFalse(intent.getBooleanExtra(ScreenshotActivity.IS_VIDEO_ARG, true))
        assertFalse(intent.getBooleanExtra(ScreenshotActivity.IS_PRO_ARG, true))
        assertTrue(activity.renderer.drawWatermark)
    }

    @Test
    fun j11GalleryPictureBecomesTheTexture() {
        val activity = started()
        activity.binding.galleryButton.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val get = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, get.action)
        assertEquals("image/*", get.type)

        val png = File(RuntimeEnvironment.getApplication().cacheDir, "pick.png")
        // An 8x6 PNG is written to the cache and returned as the chooser's result, as if the user
        // had picked it.
        png.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        AppHost.idle()
        // The picked image becomes the renderer's texture in image mode, and the flash button is
        // hidden.
        assertTrue(activity.renderer.isImageMode)
        assertEquals(View.GONE, activity.binding.flashButton.visibility)
    }

    @Test
    fun updateFilterRebuildsTheProgramOnlyForAChangedConfiguration() {
        val activity = started()
        val unset = Int.MIN_VALUE
        val program = activity.program()
        // Threshold 25 with every colour unset matches the configuration already in use after
        // start, so the shader program object stays the same.
        activity.renderer.changeFilter(SplashFilter(25, unset, unset, unset, unset, unset, unset))
        AppHost.frame(activity)
        assertSame(program, activity.program())

        // A different threshold, 40, changes the configuration and makes the renderer build a new
        // program.
        activity.renderer.changeFilter(SplashFilter(40, unset, unset, unset, unset, unset, unset))
        AppHost.frame(activity)
        assertNotSame(program, activity.program())
    }
}
