/*
 * Base for textures: it generates a texture name at construction and records the device's
 * GL_MAX_TEXTURE_SIZE in a value shared by all textures. That value stays at 4096 when the query
 * yields nothing positive.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20.*

abstract class GlTexture {
    abstract val isExternalTexture: Boolean
    protected val textureName = IntArray(1).also { glGenTextures(1, it, 0) }[0]

    init {
        val size = IntArray(1)
        glGetIntegerv(GL_MAX_TEXTURE_SIZE, size, 0)
        if (size[0] > 0) maxTextureSize = size[0]
    }

    open fun bindTexture(unit: Int) {
        glActiveTexture(GL_TEXTURE0 + unit)
        glBindTexture(GL_TEXTURE_2D, textureName)
    }

    companion object {
        @Volatile private var maxTextureSize = 4096

        fun getMaxTextureSize() = maxTextureSize
    }
}
