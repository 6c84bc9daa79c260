package com.zalravio.colorreplacecamera.filter

import com.bridetec.cameralib.filter.ConfigurationFilter
import com.bridetec.cameralib.filter.Filter

/**
 * Every colour channel shares the range 0..1000, and the shader divides by 1000.0 to get 0..1.
 */
private fun channel(name: String, value: Int) = ConfigurationFilter.Configuration(name, value, 0, 1000)

/**
 * Draws the pixels within Threshold of colour 1 (R1, G1, B1) in colour 2 (R2, G2, B2), keeping
 * their shading. Channels run 0..1000; Int.MIN_VALUE marks an unset colour, which leaves the
 * frame unchanged. Each instance has its own configuration.
 */
class SplashFilter(threshold: Int, r1: Int, g1: Int, b1: Int, r2: Int, g2: Int, b2: Int) :
    Filter("Splash", ConfigurationFilter(mutableListOf(
        ConfigurationFilter.Configuration("Threshold", threshold, 0, 100),
        channel("R1", r1), channel("G1", g1), channel("B1", b1),
        channel("R2", r2), channel("G2", g2), channel("B2", b2)))) {

    // Example with key (1000, 0, 0) and a pixel of red 0.8: the distance is 0.2, inside Threshold
    // 30 (0.3). Shade is 0.2392 / 0.299 = 0.8, so colour 2 (0, 0, 1000) gives blue 0.8. max(...,
    // 0.01) prevents division by zero for a black key.
    override fun toString(): String {
        // Threshold 100 reaches an RGB distance of 1.0; an unset channel arrives as a large
        // negative float.
        return ("#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "uniform samplerExternalOES sTexture;\n"
                + "varying vec2 vTextureCoord;\n"
                + "uniform float Threshold;\n"
                + "uniform float R1;\nuniform float G1;\nuniform float B1;\n"
                + "uniform float R2;\nuniform float G2;\nuniform float B2;\n"
                + "const vec3 luma = vec3(0.299, 0.587, 0.114);\n"
                + "void main() {\n"
                + "  vec4 c = texture2D(sTexture, vTextureCoord);\n"
                + "  gl_FragColor = c;\n"
                + "  if (min(min(R1, G1), min(min(B1, R2), min(G2, B2))) < 0.0) return;\n"
                + "  vec3 key = vec3(R1, G1, B1) / 1000.0;\n"
                + "  if (distance(c.rgb, key) > Threshold / 100.0) return;\n"
                + "  float shade = dot(c.rgb, luma) / max(dot(key, luma), 0.01);\n"
                + "  gl_FragColor = vec4(clamp(vec3(R2, G2, B2) / 1000.0 * shade, 0.0, 1.0), c.a);\n"
                + "}")
    }
}
