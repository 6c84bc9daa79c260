package com.bridetec.cameralib

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface

/**
 * Opens the current lens (back first) on a SurfaceTexture and keeps its preview running.
 */
class CameraHolder(activity: Activity) {
    private val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val handler = Handler(Looper.getMainLooper())
    private var facing = CameraCharacteristics.LENS_FACING_BACK
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var surface: Surface? = null
    var previewSize: Size? = null
    var torchOn = false
        private set

    fun openCamera(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int,
        sessionCallback: CameraCaptureSession.StateCallback
    ) {
        val ids = manager.cameraIdList
        val id = ids.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
        } ?: ids.firstOrNull() ?: return
        val map = manager.getCameraCharacteristics(id)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val size = map?.getOutputSizes(SurfaceTexture::class.java)
            ?.let { chooseSize(it, maxOf(width, height), minOf(width, height)) }
            ?: Size(width, height)
        previewSize = size
        surfaceTexture.setDefaultBufferSize(size.width, size.height)
        val target = Surface(surfaceTexture)
        surface = target
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // closed (or reopened) before the device came up
                if (surface !== target) {
                    camera.close()
                    return
                }
                device = camera
                camera.createCaptureSession(listOf(target), SessionCallback(sessionCallback), handler)
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
            }
        }, handler)
    }

    private fun chooseSize(sizes: Array<Size>, long: Int, short: Int): Size? =
        sizes.filter { it.width <= long && it.height <= short }.maxByOrNull { it.width * it.height }
            ?: sizes.minByOrNull { it.width * it.height }

    private fun startPreview() {
        val current = session ?: return
        val target = surface ?: return
        val request = current.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        request.addTarget(target)
        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        request.set(
            CaptureRequest.FLASH_MODE,
            if (torchOn) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF
        )
        current.setRepeatingRequest(request.build(), null, handler)
    }

    fun closeCamera() {
        session?.close()
        session = null
        device?.close()
        device = null
        surface?.release()
        surface = null
    }

    /** The other lens is used on the next openCamera. */
    fun switchCamera() {
        facing = if (facing == CameraCharacteristics.LENS_FACING_BACK)
            CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
    }

    /** flashOn is the state before the toggle: the torch turns on when it was off. */
    fun toggleFlashMode(flashOn: Boolean) {
        torchOn = !flashOn
        startPreview()
    }

    private inner class SessionCallback(private val callback: CameraCaptureSession.StateCallback) :
        CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
            if (session.device !== device) return
            this@CameraHolder.session = session
            startPreview()
            callback.onConfigured(session)
        }

        override fun onConfigureFailed(session: CameraCaptureSession) = callback.onConfigureFailed(session)

        override fun onReady(session: CameraCaptureSession) = callback.onReady(session)

        override fun onActive(session: CameraCaptureSession) = callback.onActive(session)

        override fun onClosed(session: CameraCaptureSession) = callback.onClosed(session)
    }
}
