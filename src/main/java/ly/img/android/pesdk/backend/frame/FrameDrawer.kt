/*
 * Draws a frame asset as a solid stroked band, sized from the asset, frameScale and the mask's
 * shorter side.
 */
package ly.img.android.pesdk.backend.frame

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.config.FrameAsset

object FrameDrawer {
    // The band lies just inside frameMask; the canvas's origin is chunkRect's top-left.
    fun draw(frame: FrameAsset, canvas: Canvas, frameMask: Rect, chunkRect: RectF, frameScale: Float) {
        val band = frame.relativeWidth * frameScale * minOf(frameMask.width(), frameMask.height())
        val paint = Paint().apply { color = frame.color; style = Paint.Style.STROKE; strokeWidth = band }
        // Strokes centre on their path, so a half-band inset keeps the band inside the mask. An
        // 800x400 mask at relativeWidth 0.1 and scale 1 gives a band of 40, covering 0 to 40 from
        // each edge.
        canvas.drawRect(RectF(frameMask).apply { inset(band / 2, band / 2); offset(-chunkRect.left, -chunkRect.top) }, paint)
    }
}
