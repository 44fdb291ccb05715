/*
 * A RectF taken from a shared pool that keeps at most 32 spare rects. obtain empties a reused
 * rect, and recycle returns it to the pool through giveBack.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF

class MultiRect private constructor() : RectF(), Recyclable {
    override var chained: Recyclable? = null

    override fun giveBack() = synchronized(pool) { if (pool.size < 32) pool.add(this) }

    /**
     * Insets each side by half the size change, keeping the centre. A width of 400 at factor 2
     * insets -100 per side, giving 800.
     */
    fun scaleCentered(factor: Float) = inset(width() * (1 - factor) / 2, height() * (1 - factor) / 2)

    fun setCenter(x: Float, y: Float) = offset(x - centerX(), y - centerY())

    fun obtainRoundOut() = Rect().also { roundOut(it) }

    companion object {
        private val pool = ArrayDeque<MultiRect>()

        fun obtain() = synchronized(pool) { pool.removeLastOrNull() }?.apply { setEmpty() } ?: MultiRect()

        fun obtain(rect: RectF) = obtain().apply { set(rect) }

        fun permanent() = MultiRect()
    }
}
