/*
 * Holds the preview's stage rect and the image-to-stage matrix. The matrix is fitted so the crop
 * sits centred at the largest scale that fits the stage. Fitting and reading both lock the same
 * object.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class EditorShowState(private val stateHandler: StateHandler) {
    // The preview in pixels, set by the host, and the matrix from image to stage pixels.
    val stage = MultiRect.permanent()

    val transformation = Matrix()

    // No animation: animate changes nothing.
    @Synchronized
    fun fitImageToStage(rect: RectF, animate: Boolean) = transformation.setRectToRect(rect, stage, Matrix.ScaleToFit.CENTER)

    /**
     * Fits a pooled copy of the crop, then returns that copy to the pool.
     */
    fun fitImageToStage(animate: Boolean) = transformSettings().obtainCropRect().also { fitImageToStage(it, animate) }.recycle()

    /**
     * Returns the crop mapped to stage pixels in a pooled rect that the caller recycles. A 400x200
     * crop in a 400x400 stage gives (0, 100, 400, 300).
     */
    @Synchronized
    fun obtainVisibleImageRegion() = transformSettings().obtainFitRect(transformation)

    private fun transformSettings() = stateHandler.getStateModel(TransformSettings::class.java)
}
