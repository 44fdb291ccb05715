/*
 * Holds one textured quad in a direct float buffer and draws it as a triangle strip. The order is
 * setShape to fill the corners, enable to point a program's a_position and a_texCoord at them,
 * draw, then disable. enable reads locations from the program, so it must come after that
 * program's useProgram.
 */
package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20.*
import java.nio.ByteBuffer
import java.nio.ByteOrder

class GlRect {
    // x, y, s, t of each corner in triangle strip order; x, y in the clip space of region, or of shape.
    private val vertices = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private var attributes = IntArray(0)

    fun setShape(shape: RectF, region: RectF? = null) {
        val r = region ?: shape
        // Maps shape into region's clip space with y pointing up. For example, shape (0, 200, 800,
        // 600) in region (0, 0, 800, 800) gives left -1, right 1, top 0.5 and bottom -0.5. Without
        // a region, the shape fills -1 to 1.
        val left = (shape.left - r.left) / r.width() * 2 - 1
        val right = (shape.right - r.left) / r.width() * 2 - 1
        val top = 1 - (shape.top - r.top) / r.height() * 2
        val bottom = 1 - (shape.bottom - r.top) / r.height() * 2
        vertices.clear()
        vertices.put(floatArrayOf(left, top, 0f, 0f, left, bottom, 0f, 1f, right, top, 1f, 0f, right, bottom, 1f, 1f))
    }

    fun enable(program: GlProgram) {
        attributes = intArrayOf(program.getAttribute("a_position"), program.getAttribute("a_texCoord"))
        attributes.forEachIndexed { i, location ->
            glEnableVertexAttribArray(location)
            // The 16-byte stride is one corner's four floats; the position starts at float 0 and
            // the texture coordinate at float 2.
            glVertexAttribPointer(location, 2, GL_FLOAT, false, 16, vertices.position(i * 2))
        }
    }

    fun draw() = glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)

    fun disable() = attributes.forEach { glDisableVertexAttribArray(it) }
}
