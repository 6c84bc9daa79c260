package com.bridetec.cameralib.recorder

import android.opengl.GLES20
import android.opengl.Matrix

/**
 * A quad covering the whole viewport, drawn with a Texture2dProgram.
 */
class FullFrameRect(program: Texture2dProgram) {

    var program: Texture2dProgram? = program
    private val vertexBuffer = GlUtil.createFloatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    private val texBuffer = GlUtil.createFloatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private var width = 0
    private var height = 0

    fun release(doEglCleanup: Boolean) {
        if (doEglCleanup) program?.release()
        program = null
    }

    fun changeProgram(program: Texture2dProgram) {
        this.program?.release()
        this.program = program
    }

    /**
     * Remembered and applied when drawing, as callers may run off the GL thread.
     */
    fun changeSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun createTextureObject(): Int = program!!.createTextureObject()

    fun drawFrame(textureId: Int, texMatrix: FloatArray) {
        if (width > 0 && height > 0) GLES20.glViewport(0, 0, width, height)
        program!!.draw(identity, vertexBuffer, 0, 4, 2, 8, texMatrix, texBuffer, textureId, 8)
    }
}
