/*
 * A GL program that draws a texture through a colour matrix plus an offset, clamped to 0..1.
 * setProgramConfig picks a 2D or an external sampler and recompiles only when that choice changes.
 * It must come before the uniform setters, which act on the program in use.
 */
package ly.img.android.pesdk.backend.programs

import android.graphics.ColorMatrix
import android.opengl.GLES20.*
import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.textures.GlTexture

class GlProgramFrameOpacity : GlProgram() {
    fun setProgramConfig(isExternalTexture: Boolean) = useProgram(
        "attribute vec4 a_position; attribute vec2 a_texCoord; varying vec2 v_texCoord;\n" +
            "void main() { gl_Position = a_position; v_texCoord = a_texCoord; }",
        (if (isExternalTexture) "#extension GL_OES_EGL_image_external : require\n" else "") +
            "precision mediump float; uniform ${if (isExternalTexture) "samplerExternalOES" else "sampler2D"} u_image;\n" +
            "uniform mat4 u_colorMatrix; uniform vec4 u_colorOffset; varying vec2 v_texCoord;\n" +
            "void main() { gl_FragColor = clamp(u_colorMatrix * texture2D(u_image, v_texCoord) + u_colorOffset, 0.0, 1.0); }"
    )

    fun setUniformImage(texture: GlTexture) {
        texture.bindTexture(0)
        glUniform1i(getUniform("u_image"), 0)
    }

    // Android's 4x5 matrix: its 4x4 part, and offsets that count to 255.
    fun setAndroidColorMatrix(colorMatrix: ColorMatrix) {
        val values = colorMatrix.array
        // GL reads the 16 floats column by column. For example, index 1 is column 0, row 1, taken
        // from values[5], the second row's first coefficient.
        glUniformMatrix4fv(getUniform("u_colorMatrix"), 1, false, FloatArray(16) { values[it % 4 * 5 + it / 4] }, 0)
        glUniform4fv(getUniform("u_colorOffset"), 1, FloatArray(4) { values[it * 5 + 4] / 255 }, 0)
    }
}
