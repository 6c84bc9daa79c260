/*
 * Filter named FullColor whose toString supplies a GLSL ES fragment shader that samples the
 * external OES camera texture at vTextureCoord and writes the color unchanged.
 */
package com.zalravio.colorreplacecamera.filter

import com.bridetec.cameralib.filter.ConfigurationFilter
import com.bridetec.cameralib.filter.Filter
import java.util.ArrayList

class FullColorFilter(): Filter("FullColor", configuration) {
    companion object {
        /**
         * One configuration with an empty list, shared by all instances and passed to the Filter
         * constructor.
         */
        var configuration = ConfigurationFilter(ArrayList())
    }
    val description = ""

    override fun toString(): String {
        return ("#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                +"uniform samplerExternalOES sTexture;\n"  +
                "uniform vec3 iResolution;" +
                "uniform float iGlobalTime;"
                +"varying vec2 vTextureCoord;\n"

                + "void main() {\n"
                + "  gl_FragColor = texture2D(sTexture,vTextureCoord);\n"
                +"}")
    }
}
