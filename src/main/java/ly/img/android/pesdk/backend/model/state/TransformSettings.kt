/*
 * Holds the crop in a permanent rect behind this object's lock and hands out pooled copies that
 * callers recycle. setCropRect dispatches only after the lock is released. rotation is a plain
 * field and dispatches nothing.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class TransformSettings(private val stateHandler: StateHandler) {
    // In image pixels; rotation in degrees.
    private val cropRect = MultiRect.permanent()

    var rotation = 0f

    @Synchronized
    fun obtainCropRect() = MultiRect.obtain(cropRect)

    fun setCropRect(rect: RectF) {
        synchronized(this) { cropRect.set(rect) }
        stateHandler.dispatch("TransformSettings.CROP_RECT")
    }

    fun obtainFitRect(transformation: Matrix) = obtainCropRect().also { transformation.mapRect(it) }
}
