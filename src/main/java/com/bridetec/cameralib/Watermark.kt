package com.bridetec.cameralib

import android.graphics.Bitmap
import android.opengl.GLES20
import com.bridetec.cameralib.recorder.GlUtil
import java.nio.ByteBuffer
import java.nio.FloatBuffer

/**
 * Draws the (premultiplied ARGB_8888) bitmap blended over the bottom-right corner of the frame.
 * GL objects are made on the first draw, on the thread whose context draws it.
 */
class Watermark(private val bitmap: Bitmap) {

    private var loaded = false
    private var program = 0
    private var textureId = 0
    private var aPositionLoc = 0
    private var aTextureCoordLoc = 0
    private var vertexBuffer: FloatBuffer? = null
    // Bitmap rows start at the top, so the quad's top takes t = 0.
    private val texBuffer = GlUtil.createFloatBuffer(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f))

    fun changeSize(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        val w = 2f * WIDTH_FRACTION
        val h = w * width / height * bitmap.height / bitmap.width
        val right = 1f - MARGIN
        val bottom = -1f + MARGIN * width / height
        vertexBuffer = GlUtil.createFloatBuffer(floatArrayOf(
            right - w, bottom, right, bottom, right - w, bottom + h, right, bottom + h))
    }

    fun draw() {
        val vertices = vertexBuffer ?: return
        if (!loaded) load()
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glEnableVertexAttribArray(aPositionLoc)
        GLES20.glVertexAttribPointer(aPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices)
        GLES20.glEnableVertexAttribArray(aTextureCoordLoc)
        GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPositionLoc)
        GLES20.glDisableVertexAttribArray(aTextureCoordLoc)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)
        GLES20.glDisable(GLES20.GL_BLEND)
        GlUtil.checkGlError("watermark draw")
    }

    private fun load() {
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        aPositionLoc = GLES20.glGetAttribLocation(program, "aPosition")
        aTextureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord")
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // ARGB_8888 is stored as RGBA bytes, already premultiplied: hence the ONE blend factor.
        val pixels = ByteBuffer.allocateDirect(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(pixels)
        pixels.position(0)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.width, bitmap.height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GlUtil.checkGlError("watermark texture")
        loaded = true
    }

    fun release() {
        if (!loaded) return
        GLES20.glDeleteProgram(program)
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        loaded = false
    }

    companion object {
        private const val WIDTH_FRACTION = 0.5f
        private const val MARGIN = 0.04f

        private const val VERTEX_SHADER = (
                "attribute vec4 aPosition;\n" +
                "attribute vec2 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = aPosition;\n" +
                "    vTextureCoord = aTextureCoord;\n" +
                "}\n")

        private const val FRAGMENT_SHADER = (
                "precision mediump float;\n" +
                "uniform sampler2D sTexture;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n")
    }
}
