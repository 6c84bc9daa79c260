/*
 * Renders frames that arrive in a SurfaceTexture (camera preview, or a bitmap drawn into it)
 * through a filter program onto a GLSurfaceView, optionally adds a watermark, and runs the
 * TextureMovieEncoder's start, resume and stop transitions on each frame. onSurfaceCreated builds
 * the FullFrameRect, its texture, the SurfaceTexture and the watermark, then sends the
 * SurfaceTexture to the CameraHandler. onSurfaceChanged and setCameraPreviewSize record the target
 * and incoming sizes. Filter changes, screenshots, color picks and recording toggles only set
 * fields here; onDrawFrame acts on them on the GL thread and posts results back as CameraHandler
 * messages. notifyPausing releases the GL-backed objects and resets the incoming size, and
 * onSurfaceCreated rebuilds them.
 */
package com.bridetec.cameralib.recorder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLES20.glClear
import android.opengl.GLES20.glClearColor
import android.opengl.GLES20.glDisable
import android.opengl.GLES20.glEnable
import android.opengl.GLES20.glReadPixels
import android.opengl.GLES20.glScissor
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.Surface
import com.bridetec.cameralib.ColorPickedListener
import com.bridetec.cameralib.Watermark
import com.bridetec.cameralib.filter.Filter
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Renderer object for our GLSurfaceView.
 */
class CaptureGLRender (
					   private val mCameraHandler: CameraHandler,
					   private val mVideoEncoder: TextureMovieEncoder,
					   private val mOutputFile: File,
					   private val defaultFilter: Filter,
	                   private val watermarkBitmap: Bitmap,
	                   private val listener: ColorPickedListener? = null) : GLSurfaceView.Renderer {
    /**
     * Texture name created in onSurfaceCreated. It backs mSurfaceTexture and is passed to the
     * encoder on every frame.
     */
    private var mTextureId: Int = 0
	var surfaceForBitmap: Surface? = null
	private var mFullScreen: FullFrameRect? = null
	var watermark: Watermark? = null

	/**
	 * Set by screenshot() from another thread, then cleared and acted on in onDrawFrame. It is
	 * volatile so the GL thread sees the write.
	 */
	@Volatile
	private var createBmp = false
	@Volatile
	var drawWatermark = true

    private val mSTMatrix = FloatArray(16)
    /**
     * Holds one of the RECORDING_* constants. The -1 set in init matches none of them, so
     * onDrawFrame would throw if it ran before onSurfaceCreated.
     */
    private var mRecordingStatus: Int = 0
    private var mRecordingEnabled: Boolean = false
    private var mFrameCount: Int = 0
    private var mIncomingWidth: Int = 0
    private var mIncomingHeight: Int = 0
    /**
     * Set whenever the incoming size, the target size or the program changes. The next drawn frame
     * then calls setTexSize once and clears it.
     */
    private var mIncomingSizeUpdated: Boolean = false
    private var targetWidth = 0
    private var targetHeight = 0

    private var mSurfaceTexture: SurfaceTexture? = null

    /**
     * Pending filter from changeFilter. It is applied on the GL thread by updateFilter at the next
     * frame that draws.
     */
    private var newFilter: Filter? = null
    private var mCurrentFilter: Filter? = defaultFilter

	init {
		mRecordingStatus = -1
		mRecordingEnabled = false

		mFrameCount = -1

		// A value of -1 means the size is unknown. onDrawFrame skips drawing while either
		// dimension is <= 0.
		mIncomingWidth = -1
		mIncomingHeight = -1
	}

    fun getSurfaceTexture(): SurfaceTexture? {
        return mSurfaceTexture
    }

    /**
     * Notifies the renderer thread that the activity is pausing.
     */
    fun notifyPausing() {
        if (mSurfaceTexture != null) {
            Log.d(TAG, "renderer pausing -- releasing SurfaceTexture")
            mSurfaceTexture!!.release()
            mSurfaceTexture = null
        }
        if (mFullScreen != null) {
            mFullScreen!!.release(false)     // assume the GLSurfaceView EGL context is about
            mFullScreen = null          //  to be destroyed
        }
        if (watermark != null) {
            watermark!!.release()     // assume the GLSurfaceView EGL context is about
            watermark = null          //  to be destroyed
        }
        mIncomingWidth = -1
        mIncomingHeight = -1
    }

    /**
     * Notifies the renderer that we want to stop or start recording.
     */
    fun changeRecordingState(isRecording: Boolean) {
        Log.d(TAG, "changeRecordingState: was " + mRecordingEnabled + " now " + isRecording)
        mRecordingEnabled = isRecording
    }

    /**
     * Only stores the filter, because building a program needs the GL context, which is current
     * only inside onDrawFrame.
     */
    fun changeFilter(filter: Filter) {
        newFilter = filter
    }

    /**
     * Called only when newFilter is non-null. Names are compared case-sensitively. A match with a
     * null or equal configuration and no dirty entries only swaps the reference. Anything else
     * builds a new program and reapplies image mode.
     */
    fun updateFilter() {

	    // Same filter with unchanged, clean configuration: no need to rebuild the program
	    if (newFilter?.name.equals(mCurrentFilter?.name, false) &&
			    (newFilter?.configurationFilter == null || newFilter?.configurationFilter == mCurrentFilter?.configurationFilter) &&
			    newFilter?.configurationFilter?.configurations?.any { it.dirty } != true) {
		    mCurrentFilter = newFilter
			newFilter = null
			return
	    }

        val program = Texture2dProgram(newFilter)
        mFullScreen!!.changeProgram(program)

        // onDrawFrame checks this flag after calling updateFilter, so the new program gets
        // setTexSize in the same frame.
        mIncomingSizeUpdated = true
        mFullScreen!!.program?.setImageMode(bitmapMode)
        mCurrentFilter = newFilter
	    newFilter = null
    }
    /**
     * Records the size of the incoming camera preview frames.
     */
    fun setCameraPreviewSize(width: Int, height: Int) {
        Log.d(TAG, "setCameraPreviewSize mIncomingWidth $width mIncomingHeight" +height + " targetWidth "+ targetWidth+ " targetHeight "+ targetHeight)
        mIncomingWidth = width
        mIncomingHeight = height
        mIncomingSizeUpdated = true

        // Passes the surface (target) size, not the incoming size, because FullFrameRect and the
        // watermark are sized to the output.
        mFullScreen?.changeSize(targetWidth, targetHeight)
        watermark?.changeSize(targetWidth, targetHeight)
    }

    /**
     * Passed as the first argument of setTexSize on every size update, while the start of
     * recording passes 0f.
     */
    var myVariable: Float = 0f

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        Log.d(TAG, "onSurfaceCreated")

        // The encoder can still be recording when the surface is recreated after a pause. RESUMED
        // makes the first frame rebind the shared EGL context instead of starting a new recording.
        mRecordingEnabled = mVideoEncoder.isRecording
        if (mRecordingEnabled) {
            mRecordingStatus = RECORDING_RESUMED
        } else {
            mRecordingStatus = RECORDING_OFF
        }

        mFullScreen = FullFrameRect(
                Texture2dProgram(defaultFilter))

        mTextureId = mFullScreen!!.createTextureObject()

        // The camera streams preview frames into this SurfaceTexture once the handler receives it.
        mSurfaceTexture = SurfaceTexture(mTextureId)
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CameraHandler.MSG_SET_SURFACE_TEXTURE, mSurfaceTexture))

	    watermark = Watermark(watermarkBitmap)
    }

    override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
        mIncomingSizeUpdated = true

        Log.e(TAG, "onSurfaceChanged " + width + "x" + height + "mIncomingWidth "+mIncomingWidth  + "mIncomingHeight "+ mIncomingHeight )
        targetWidth = width
        targetHeight = height
        mFullScreen?.changeSize(width, height)
        watermark?.changeSize(width, height)
    }

    /**
     * onDrawFrame tells the GLSurfaceView to update the texture.
     */
    override fun onDrawFrame(unused: GL10) {
        // Latches the newest frame into mTextureId. This needs the GL context to be current.
        mSurfaceTexture!!.updateTexImage()
        // Recording states: when enabled, OFF starts recording with the current context, sizes,
        // filter, watermark flag and a bit rate of 2000000, and RESUMED updates the shared
        // context. When disabled, ON or RESUMED stops recording.
        if (mRecordingEnabled) {
            when (mRecordingStatus) {
                RECORDING_OFF -> {
                    Log.d(TAG, "START recording")
                    // start recording
                    mVideoEncoder.startRecording(TextureMovieEncoder.EncoderConfig(
                            mOutputFile, targetWidth, targetHeight, 2000000,
                            EGL14.eglGetCurrentContext(), mIncomingWidth, mIncomingHeight, mCurrentFilter, drawWatermark))
                    mFullScreen!!.program?.setTexSize(0f, mIncomingWidth, mIncomingHeight, targetWidth, targetHeight)
                    mRecordingStatus = RECORDING_ON
                }
                RECORDING_RESUMED -> {
                    Log.d(TAG, "RESUME recording")
                    mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext())
                    mRecordingStatus = RECORDING_ON
                }
                RECORDING_ON -> {
                }
                else -> throw RuntimeException("unknown status " + mRecordingStatus)
            }
        } else {
            when (mRecordingStatus) {
                RECORDING_ON, RECORDING_RESUMED -> {
                    // stop recording
                    Log.d(TAG, "STOP recording")
                    mVideoEncoder.stopRecording()
                    mRecordingStatus = RECORDING_OFF
                }
                RECORDING_OFF -> {
                }
                else -> throw RuntimeException("unknown status " + mRecordingStatus)
            }
        }

        // Set the video encoder's texture name.
        mVideoEncoder.setTextureId(mTextureId)

        // Tell the video encoder thread that a new frame is available.
        mVideoEncoder.frameAvailable(mSurfaceTexture!!)

        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            // Texture size isn't set yet; skip drawing.
            Log.i(TAG, "Drawing before incoming texture size set; skipping")
            return
        }
        if (newFilter != null)
            updateFilter()
        if (mIncomingSizeUpdated) {
            mFullScreen!!.program?.setTexSize(myVariable, mIncomingWidth, mIncomingHeight, targetWidth, targetHeight)
            mIncomingSizeUpdated = false
        }

        // The SurfaceTexture's transform matrix is read again each frame because it can change
        // from one frame to the next.
        mSurfaceTexture!!.getTransformMatrix(mSTMatrix)


        mFullScreen!!.drawFrame(mTextureId, mSTMatrix)
	    // The watermark is drawn after the frame, so the screenshot and color-pick reads below
	    // include it.
	    if (drawWatermark)
		    watermark?.draw()
	    if (createBmp) {
		    createBmp = false
		    val bitmap = createBitmap()
		    mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
				    CameraHandler.MSG_BITMAP_AVAILABLE, bitmap))
	    }
	    if (colorPick) {
		    colorPick = false
		    val buffer = ByteBuffer.allocateDirect(4)

		    // Read the single pixel under the pick point (GL origin is bottom-left)
		    glReadPixels(pointColorPick.x.toInt(), targetHeight - 1 - pointColorPick.y.toInt(), 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
		    // With %02X, Java's formatter prints a negative Byte as unsigned, so byte -56 becomes
		    // "C8". parseColor of "#RRGGBB" gives an opaque color, and the alpha read back is
		    // dropped.
		    val r = String.format("%02X", buffer[0])
		    val g = String.format("%02X", buffer[1])
		    val b = String.format("%02X", buffer[2])
		    val color = Color.parseColor("#$r$g$b")
		    mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
				    CameraHandler.MSG_COLOR_PICKED, color))
	    }
    }

	@Volatile
	var colorPick = false
	@Volatile
	var pointColorPick: PointF = PointF()

	/**
	 * Coordinates are in surface pixels from the top-left. The point is written before the
	 * volatile flag, so the GL thread sees the new point once it sees the flag.
	 */
	fun readPixelColorAt(x: Float, y: Float) {
		pointColorPick = PointF(x, y)
		colorPick = true
	}

	private var bitmapMode = false

	val isImageMode: Boolean
		get() = bitmapMode

	/**
	 * Reads the whole target-size framebuffer as RGBA into a direct buffer. For 1080x1920 that is
	 * 8,294,400 bytes. Rows come back bottom-up, so the copy is flipped with a scale of (1, -1).
	 */
	private fun createBitmap() : Bitmap{
		val pixels : Buffer = ByteBuffer.allocateDirect(targetWidth * targetHeight * 4)
		glReadPixels(0, 0, targetWidth, targetHeight,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE, pixels)
		val matrix = Matrix()
		matrix.setScale(1f, -1f)
		val bmp = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
		bmp.copyPixelsFromBuffer(pixels)
		return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
	}

	private fun drawBox() {
		glEnable(GLES20.GL_SCISSOR_TEST)
		// The clear is limited to a 100x100 square at the bottom-left. The scissor test is
		// switched off again so later draws are not clipped.
		glScissor(0,   0, 100, 100)
		glClearColor(1f, 1f, 1f, 1f)
		glClear(GLES20.GL_COLOR_BUFFER_BIT)
		glDisable(GLES20.GL_SCISSOR_TEST)
	}


	fun screenshot() {
		createBmp = true
	}

	fun pickColor() {

	}

	/**
	 * Sends a still image down the same external-texture path as camera frames. The buffer size is
	 * set to the bitmap before drawing it through a Surface, and the incoming size becomes the
	 * bitmap size. mFullScreen must already exist.
	 */
	fun loadBitmapTexture(bitmap: Bitmap) {
        releaseBitmapTexture()
        mSurfaceTexture?.setDefaultBufferSize(bitmap.width, bitmap.height)

		surfaceForBitmap = Surface(mSurfaceTexture)
        var canvas : Canvas? = surfaceForBitmap!!.lockCanvas(Rect(0, 0, bitmap.width, bitmap.height))
        canvas?.drawBitmap(bitmap, Matrix(), Paint())
        surfaceForBitmap?.unlockCanvasAndPost(canvas)
        mIncomingHeight = bitmap.height
        mIncomingWidth = bitmap.width
        mIncomingSizeUpdated = true

        mFullScreen!!.program?.setImageMode(true)
        bitmapMode = true
    }

    /**
     * Turns image mode off on the program and releases the bitmap Surface, ignoring any exception
     * from release. loadBitmapTexture calls it first so an earlier Surface is released before a
     * new one is made.
     */
    fun releaseBitmapTexture() {
        bitmapMode = false
        mFullScreen!!.program?.setImageMode(false)
        try {
	        surfaceForBitmap?.release()
        } catch (e: Exception) {
        }
    }

    companion object {
        private val TAG = "GlRenderer"
        private val VERBOSE = true

        /**
         * Values of mRecordingStatus. onDrawFrame throws on any other value.
         */
        private val RECORDING_OFF = 0
        private val RECORDING_ON = 1
        private val RECORDING_RESUMED = 2
    }
}
