/*
 * Builds a GL program from vertex and fragment source and binds it, recompiling only when the
 * source text changes. Attribute and uniform locations are looked up in whichever program was
 * built last.
 */
package ly.img.android.opengl.canvas

import android.opengl.GLES20.*

abstract class GlProgram {
    private var handle = 0
    private var source = ""

    protected fun useProgram(vertexShader: String, fragmentShader: String) {
        // The key is the joined text, so repeat calls with the same pair only bind. The first call
        // deletes handle 0, which GL ignores.
        if (source != vertexShader + fragmentShader) {
            source = vertexShader + fragmentShader
            glDeleteProgram(handle)
            handle = glCreateProgram()
            for ((type, code) in listOf(GL_VERTEX_SHADER to vertexShader, GL_FRAGMENT_SHADER to fragmentShader)) {
                val shader = glCreateShader(type)
                glShaderSource(shader, code)
                glCompileShader(shader)
                glAttachShader(handle, shader)
            }
            glLinkProgram(handle)
        }
        glUseProgram(handle)
    }

    fun getAttribute(name: String) = glGetAttribLocation(handle, name)

    fun getUniform(name: String) = glGetUniformLocation(handle, name)
}
