/*
 * A 2D texture with linear filtering and clamped edges. Its bitmap can be handed over from any
 * thread and is uploaded on the GL thread at the next bindTexture. Only the latest bitmap set
 * before a bind is uploaded.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20.*
import android.opengl.GLUtils

class GlImageTexture private constructor(filter: Int) : GlTexture() {
    override val isExternalTexture = false
    private var pendingBitmap: Bitmap? = null

    init {
        glBindTexture(GL_TEXTURE_2D, textureName)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
    }

    // Uploaded at the next bind.
    @Synchronized
    fun setBitmapFromWorker(bitmap: Bitmap) {
        pendingBitmap = bitmap
    }

    /**
     * Both methods lock the texture, so a bitmap set during a bind is not cleared before it has
     * been uploaded.
     */
    @Synchronized
    override fun bindTexture(unit: Int) {
        super.bindTexture(unit)
        pendingBitmap?.let { GLUtils.texImage2D(GL_TEXTURE_2D, 0, it, 0) }
        pendingBitmap = null
    }

    object Create {
        fun LINEAR() = GlImageTexture(GL_LINEAR)
    }
}
