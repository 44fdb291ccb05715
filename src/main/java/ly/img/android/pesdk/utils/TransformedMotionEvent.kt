/*
 * Turns touches into a move, zoom and turn in image coordinates, measured from the last
 * checkpoint. At each finger down or up, set stores up to two fingers' screen points as the start,
 * along with the inverted transformation. obtainTransformDifference maps the start and current
 * points through that inverse.
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.view.MotionEvent
import android.view.MotionEvent.*
import kotlin.math.atan2
import kotlin.math.hypot

class TransformedMotionEvent {
    var isCheckpoint = false; private set
    var isRelease = false; private set
    private val inverse = Matrix()
    private val startPoints = FloatArray(4)
    private val points = FloatArray(4)
    private var fingers = 0

    fun set(event: MotionEvent, transformation: Matrix) {
        val action = event.actionMasked
        isRelease = action == ACTION_UP || action == ACTION_CANCEL
        isCheckpoint = action == ACTION_DOWN || action == ACTION_POINTER_DOWN || action == ACTION_POINTER_UP
        // The first two fingers; a lifting one no longer counts.
        val lifting = if (action == ACTION_POINTER_UP) event.actionIndex else -1
        fingers = 0
        for (i in 0 until event.pointerCount) {
            // At ACTION_POINTER_UP the lifting finger is skipped, so the remaining finger becomes
            // the new start.
            if (i == lifting || fingers == 2) continue
            points[fingers * 2] = event.getX(i)
            points[fingers++ * 2 + 1] = event.getY(i)
        }
        if (isCheckpoint) {
            transformation.invert(inverse)
            points.copyInto(startPoints)
        }
    }

    fun obtainTransformDifference(): TransformDifference {
        val a = startPoints.copyOf().also { inverse.mapPoints(it) }
        val b = points.copyOf().also { inverse.mapPoints(it) }
        // One finger gives a plain move; the stale second slot is ignored.
        if (fingers < 2) return TransformDifference(b[0] - a[0], b[1] - a[1], 1f, 0f)
        val turn = Math.toDegrees(atan2(b[3] - b[1], b[2] - b[0]).toDouble() - atan2(a[3] - a[1], a[2] - a[0]))
        return TransformDifference(
            (b[0] + b[2] - a[0] - a[2]) / 2, (b[1] + b[3] - a[1] - a[3]) / 2,
            hypot(b[2] - b[0], b[3] - b[1]) / hypot(a[2] - a[0], a[3] - a[1]), ((turn + 540) % 360 - 180).toFloat()
        )
    }

    class TransformDifference(val xDiff: Float, val yDiff: Float, val scale: Float, val angleDiff: Float) {
        fun recycle() {} // nothing is pooled
    }
}
