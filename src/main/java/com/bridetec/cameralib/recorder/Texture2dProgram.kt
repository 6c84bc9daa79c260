package com.bridetec.cameralib.recorder

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import com.bridetec.cameralib.filter.Filter
import java.nio.FloatBuffer

/**
 * Draws an external OES texture through the filter, whose toString() is the fragment shader.
 */
class Texture2dProgram(private val filter: Filter?) {

    private var programHandle = GlUtil.createProgram(VERTEX_SHADER, filter.toString())
    private val uMVPMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix")
    private val uTexMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix")
    private val aPositionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition")
    private val aTextureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord")

    private val scaleMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private val mvp = FloatArray(16)
    private var imageMode = false
    private var incomingWidth = 0
    private var incomingHeight = 0
    private var targetWidth = 0
    private var targetHeight = 0

    fun createTextureObject(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GlUtil.checkGlError("glGenTextures")
        val texId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GlUtil.checkGlError("glTexParameter")
        return texId
    }

    fun release() {
        GLES20.glDeleteProgram(programHandle)
        programHandle = -1
    }

    /**
     * Scales the quad so the picture covers the target with its own aspect ratio (centre-crop).
     */
    fun setTexSize(unused: Float, incomingWidth: Int, incomingHeight: Int, targetWidth: Int, targetHeight: Int) {
        this.incomingWidth = incomingWidth
        this.incomingHeight = incomingHeight
        this.targetWidth = targetWidth
        this.targetHeight = targetHeight
        updateScale()
    }

    /**
     * A gallery bitmap arrives upright, while camera frames come in sensor orientation and are
     * turned by the SurfaceTexture transform.
     */
    fun setImageMode(imageMode: Boolean) {
        this.imageMode = imageMode
        updateScale()
    }

    private fun updateScale() {
        Matrix.setIdentityM(scaleMatrix, 0)
        if (incomingWidth <= 0 || incomingHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) return
        var w = incomingWidth.toFloat()
        var h = incomingHeight.toFloat()
        // The camera transform turns the frame to the screen's orientation, swapping its sides.
        if (!imageMode && (w > h) != (targetWidth > targetHeight)) {
            w = h.also { h = w }
        }
        val picture = w / h
        val target = targetWidth.toFloat() / targetHeight
        if (picture > target) {
            Matrix.scaleM(scaleMatrix, 0, picture / target, 1f, 1f)
        } else {
            Matrix.scaleM(scaleMatrix, 0, 1f, target / picture, 1f)
        }
    }

    fun draw(mvpMatrix: FloatArray, vertexBuffer: FloatBuffer, firstVertex: Int, vertexCount: Int,
             coordsPerVertex: Int, vertexStride: Int, texMatrix: FloatArray, texBuffer: FloatBuffer,
             textureId: Int, texStride: Int) {
        GlUtil.checkGlError("draw start")
        GLES20.glUseProgram(programHandle)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)

        Matrix.multiplyMM(mvp, 0, scaleMatrix, 0, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(uMVPMatrixLoc, 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(uTexMatrixLoc, 1, false, texMatrix, 0)

        GLES20.glEnableVertexAttribArray(aPositionLoc)
        GLES20.glVertexAttribPointer(aPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer)
        GLES20.glEnableVertexAttribArray(aTextureCoordLoc)
        GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer)

        // Read on every draw, so a value changed in the live configuration shows on the next frame.
        filter?.configurationFilter?.configurations?.forEach {
            val loc = GLES20.glGetUniformLocation(programHandle, it.name)
            if (loc >= 0) GLES20.glUniform1f(loc, it.currentValue.toFloat())
        }
        GlUtil.checkGlError("set uniforms")

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount)
        GlUtil.checkGlError("glDrawArrays")

        GLES20.glDisableVertexAttribArray(aPositionLoc)
        GLES20.glDisableVertexAttribArray(aTextureCoordLoc)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES20.glUseProgram(0)
    }

    companion object {
        private const val VERTEX_SHADER = (
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = uMVPMatrix * aPosition;\n" +
                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}\n")
    }
}
