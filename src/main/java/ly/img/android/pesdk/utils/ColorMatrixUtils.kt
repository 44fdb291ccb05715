/*
 * Scales all four channels by opacity: 0.5 halves red, green, blue and alpha.
 */
package ly.img.android.pesdk.utils

import android.graphics.ColorMatrix

object ColorMatrixUtils {
    // Alpha is scaled with the colours, as texture colours are premultiplied.
    fun generateOpacityMatrix(opacity: Float) = ColorMatrix().apply { setScale(opacity, opacity, opacity, opacity) }
}
