package com.bridetec.cameralib

import android.app.Activity
import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import com.bridetec.cameralib.recorder.CaptureGLRender

/**
 * The preview surface: GLES 2, drawn only when a render is requested.
 */
class GbView : GLSurfaceView {

    lateinit var mRenderer: CaptureGLRender

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun init(activity: Activity, renderer: CaptureGLRender) {
        setEGLContextClientVersion(2)
        mRenderer = renderer
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    /**
     * The renderer only stores the point; it reads the pixel while drawing the next frame.
     */
    fun readPixelsWithOffset(x: Float, y: Float, offX: Int, offY: Int) {
        mRenderer.readPixelColorAt(x + offX, y + offY)
        requestRender()
    }

    override fun onPause() {
        // The renderer's GL objects belong to the GL thread, so they are released there.
        queueEvent { mRenderer.notifyPausing() }
        super.onPause()
    }
}
