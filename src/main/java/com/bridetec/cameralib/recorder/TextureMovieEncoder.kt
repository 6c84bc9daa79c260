package com.bridetec.cameralib.recorder

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGLContext
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Surface
import com.bridetec.cameralib.Watermark
import com.bridetec.cameralib.filter.Filter
import java.io.File

/**
 * Records the frames of a shared GL texture to an MP4 file on its own thread.
 *
 * The GL thread calls startRecording, then setTextureId and frameAvailable on every frame, and
 * stopRecording at the end. The encoder thread quits once the file is finished.
 */
class TextureMovieEncoder(private val watermarkBitmap: Bitmap) : Runnable {

    class EncoderConfig(
        val outputFile: File,
        val width: Int,
        val height: Int,
        val bitRate: Int,
        val sharedEglContext: EGLContext,
        val incomingWidth: Int,
        val incomingHeight: Int,
        val filter: Filter?,
        val drawWatermark: Boolean
    )

    // Used only on the encoder thread.
    private var eglCore: EglCore? = null
    private var inputWindowSurface: WindowSurface? = null
    private var fullScreen: FullFrameRect? = null
    private var watermark: Watermark? = null
    private var videoEncoder: VideoEncoderCore? = null
    private var config: EncoderConfig? = null
    private var textureId = 0

    /**
     * readyFence guards handler, ready and running, which are read both by caller threads and by
     * the encoder thread.
     */
    private val readyFence = Object()
    private var handler: Handler? = null
    private var ready = false
    private var running = false

    /**
     * True from startRecording until the encoder thread has finished the file and quit.
     */
    val isRecording: Boolean
        get() = synchronized(readyFence) { running }

    /**
     * Starts the encoder thread and waits until it can take messages.
     */
    fun startRecording(config: EncoderConfig) {
        Log.d(TAG, "Encoder: startRecording()")
        synchronized(readyFence) {
            if (running) {
                Log.w(TAG, "Encoder thread already running")
                return
            }
            // Set before the thread starts, so a second call made while the first is still
            // starting returns here instead of starting another thread.
            running = true
            Thread(this, "TextureMovieEncoder").start()
            // Waits in a loop because wait can wake without a notify. Once ready is true, the
            // Handler exists and the send below will not be dropped.
            while (!ready) {
                readyFence.wait()
            }
        }
        // Sent after leaving the lock because send takes the lock itself.
        send(MSG_START_RECORDING, obj = config)
    }

    /**
     * Asks the encoder thread to finish the file and quit. Returns at once.
     */
    fun stopRecording() {
        // Both messages are queued together, so the file is finished before the looper quits.
        send(MSG_STOP_RECORDING)
        send(MSG_QUIT)
    }

    /**
     * Makes the encoder share textures with a new EGL context (the old one is going away).
     */
    fun updateSharedContext(sharedContext: EGLContext) {
        send(MSG_UPDATE_SHARED_CONTEXT, obj = sharedContext)
    }

    fun setTextureId(id: Int) {
        send(MSG_SET_TEXTURE_ID, arg1 = id)
    }

    /**
     * Tells the encoder thread that the SurfaceTexture holds a new frame. Call on the thread that
     * owns the SurfaceTexture, after updateTexImage.
     */
    fun frameAvailable(surfaceTexture: SurfaceTexture) {
        // Frames that arrive before the encoder thread is ready are dropped.
        synchronized(readyFence) {
            if (!ready) return
        }
        val transform = FloatArray(16)
        surfaceTexture.getTransformMatrix(transform)
        val timestamp = surfaceTexture.timestamp
        if (timestamp == 0L) {
            // A frame without a time stamp cannot be placed in the movie, so it is skipped.
            Log.w(TAG, "SurfaceTexture frame with timestamp of zero, skipped")
            return
        }
        // The 64-bit timestamp travels as arg1 (high 32 bits) and arg2 (low 32 bits). For example,
        // 0x1_00000002 gives arg1 = 1 and arg2 = 2.
        send(MSG_FRAME_AVAILABLE, (timestamp shr 32).toInt(), timestamp.toInt(), transform)
    }

    private fun send(what: Int, arg1: Int = 0, arg2: Int = 0, obj: Any? = null) {
        // The handler is read under the lock and used outside it. While the thread is not ready,
        // the message is dropped silently.
        val h = synchronized(readyFence) {
            if (!ready) return
            handler!!
        }
        h.sendMessage(h.obtainMessage(what, arg1, arg2, obj))
    }

    override fun run() {
        Looper.prepare()
        synchronized(readyFence) {
            // The Handler is bound to this thread's looper, so every message runs here, where the
            // encoder's EGL context is current.
            handler = Handler(Looper.myLooper()!!) { msg -> handleMessage(msg); true }
            ready = true
            readyFence.notify()
        }
        // Blocks until MSG_QUIT quits the looper.
        Looper.loop()

        Log.d(TAG, "Encoder thread exiting")
        // From here isRecording is false, and startRecording may start a new thread.
        synchronized(readyFence) {
            ready = false
            running = false
            handler = null
        }
    }

    private fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_START_RECORDING -> handleStartRecording(msg.obj as EncoderConfig)
            MSG_STOP_RECORDING -> handleStopRecording()
            MSG_FRAME_AVAILABLE -> {
                // arg2 is masked because widning a negative Int sign-extends it. An arg2 of -1
                // must become 0xffffffff, not -1L, or the high bits are lost.
                val timestamp = (msg.arg1.toLong() shl 32) or (msg.arg2.toLong() and 0xffffffffL)
                handleFrameAvailable(msg.obj as FloatArray, timestamp)
            }
            // textureId is read only on this thread, in handleFrameAvailable.
            MSG_SET_TEXTURE_ID -> textureId = msg.arg1
            MSG_UPDATE_SHARED_CONTEXT -> handleUpdateSharedContext(msg.obj as EGLContext)
            MSG_QUIT -> Looper.myLooper()!!.quit()
            else -> throw RuntimeException("Unhandled msg what=" + msg.what)
        }
    }

    private fun handleStartRecording(config: EncoderConfig) {
        Log.d(TAG, "handleStartRecording " + config.outputFile)
        this.config = config
        videoEncoder = VideoEncoderCore(config.width, config.height, config.bitRate, config.outputFile)
        // This context shares textures with the caller's context, so textureId names the same
        // texture here.
        eglCore = EglCore(config.sharedEglContext, EglCore.FLAG_RECORDABLE)
        inputWindowSurface = WindowSurface(eglCore, videoEncoder!!.inputSurface, true)
        // The drawing objects created next need this context to be current.
        inputWindowSurface!!.makeCurrent()
        createDrawing(config)
    }

    // Needs the encoder's EGL context to be current.
    private fun createDrawing(config: EncoderConfig) {
        fullScreen = FullFrameRect(Texture2dProgram(config.filter))
        fullScreen!!.changeSize(config.width, config.height)
        fullScreen!!.program?.setTexSize(0f, config.incomingWidth, config.incomingHeight, config.width, config.height)
        watermark = Watermark(watermarkBitmap)
        watermark!!.changeSize(config.width, config.height)
    }

    private fun handleFrameAvailable(transform: FloatArray, timestampNanos: Long) {
        // Frames that arrive before start or after stop are ignored.
        val encoder = videoEncoder ?: return
        // Pending output is drained before each new frame is submitted, so the codec's output does
        // not back up.
        encoder.drainEncoder(false)
        fullScreen!!.drawFrame(textureId, transform)
        if (config!!.drawWatermark) {
            watermark!!.draw()
        }
        // The SurfaceTexture timestamp becomes this frame's presentation time in the file.
        inputWindowSurface!!.setPresentationTime(timestampNanos)
        inputWindowSurface!!.swapBuffers()
    }

    private fun handleStopRecording() {
        Log.d(TAG, "handleStopRecording")
        // The encoder is drained to end of stream before anything is released, so the muxer
        // receives every frame.
        videoEncoder?.drainEncoder(true)
        watermark?.release()
        watermark = null
        fullScreen?.release(false)
        fullScreen = null
        inputWindowSurface?.release()
        inputWindowSurface = null
        eglCore?.release()
        eglCore = null
        // Released last, after the EGL surface that draws into its input surface.
        videoEncoder?.release()
        videoEncoder = null
    }

    private fun handleUpdateSharedContext(newSharedContext: EGLContext) {
        Log.d(TAG, "handleUpdatedSharedContext $newSharedContext")
        // When not recording there is nothing to move to the new context.
        val surface = inputWindowSurface ?: return
        watermark?.release()
        fullScreen?.release(false)
        // Only the EGL surface is rebuilt; the codec's input Surface is kept and reattached by
        // recreate.
        surface.releaseEglSurface()
        eglCore!!.release()

        eglCore = EglCore(newSharedContext, EglCore.FLAG_RECORDABLE)
        surface.recreate(eglCore)
        surface.makeCurrent()
        // Programs and textures belonged to the old context, so they are created again in the new
        // one.
        createDrawing(config!!)
    }

    companion object {
        private const val TAG = "TextureMovieEncoder"

        private const val MSG_START_RECORDING = 0
        private const val MSG_STOP_RECORDING = 1
        private const val MSG_FRAME_AVAILABLE = 2
        private const val MSG_SET_TEXTURE_ID = 3
        private const val MSG_UPDATE_SHARED_CONTEXT = 4
        private const val MSG_QUIT = 5
    }
}

/**
 * H.264 encoder fed through an input Surface, writing an MP4 file.
 */
private class VideoEncoderCore(width: Int, height: Int, bitRate: Int, outputFile: File) {
    val inputSurface: Surface
    private val encoder: MediaCodec
    private val muxer: MediaMuxer
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * trackIndex is valid only once muxerStarted is true.
     */
    private var trackIndex = -1
    private var muxerStarted = false

    init {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, width, height)
        // Input arrives through inputSurface rather than through input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL)

        encoder = MediaCodec.createEncoderByType(MIME_TYPE)
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // MediaCodec requires createInputSurface to be called after configure and before start.
        inputSurface = encoder.createInputSurface()
        encoder.start()

        // The track is added once the encoder reports its output format.
        muxer = MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

    /**
     * Moves the encoder's pending output into the muxer. With endOfStream, signals the end of
     * input first and waits for the end-of-stream buffer.
     */
    fun drainEncoder(endOfStream: Boolean) {
        if (endOfStream) {
            // After this call, no more frames may be drawn into the input surface.
            encoder.signalEndOfInputStream()
        }
        while (true) {
            val index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without end of stream, the loop returns as soon as no output is ready. With it,
                // polling continues until the end-of-stream buffer arrives.
                if (!endOfStream) break
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer takes this single track and must be started before any sample is
                // written.
                if (muxerStarted) throw RuntimeException("format changed twice")
                trackIndex = muxer.addTrack(encoder.outputFormat)
                muxer.start()
                muxerStarted = true
            } else if (index >= 0) {
                val data = encoder.getOutputBuffer(index)
                    ?: throw RuntimeException("encoderOutputBuffer $index was null")
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    // The codec config went to the muxer with the format.
                    bufferInfo.size = 0
                }
                if (bufferInfo.size != 0) {
                    if (!muxerStarted) throw RuntimeException("muxer hasn't started")
                    // Only the bytes from offset to offset + size are written.
                    data.position(bufferInfo.offset)
                    data.limit(bufferInfo.offset + bufferInfo.size)
                    muxer.writeSampleData(trackIndex, data, bufferInfo)
                }
                encoder.releaseOutputBuffer(index, false)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }
    }

    fun release() {
        encoder.stop()
        encoder.release()
        // MediaMuxer.stop throws if the muxer never started, which happens when no output format
        // ever arrived.
        if (muxerStarted) {
            muxer.stop()
        }
        muxer.release()
    }

    companion object {
        private const val MIME_TYPE = "video/avc"
        private const val FRAME_RATE = 30
        /**
         * Interval in seconds: with FRAME_RATE 30, a key frame about every 150 frames.
         */
        private const val IFRAME_INTERVAL = 5
        /**
         * Microseconds: each dequeue waits at most 10 ms.
         */
        private const val TIMEOUT_USEC = 10000L
    }
}
