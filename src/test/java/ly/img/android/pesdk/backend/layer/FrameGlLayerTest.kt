/*
 * Checks the frame layer under Robolectric with native graphics; a GLUtils shadow records each
 * bitmap passed to texImage2D instead of uploading it. Each test starts with a red frame of
 * relativeWidth 0.1 chosen and the worker drained. renders counts RENDER events through a listener
 * of the test's own.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.*
import android.opengl.GLUtils
import android.view.MotionEvent.*
import java.util.concurrent.CountDownLatch
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.*
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.*

@Implements(GLUtils::class)
object ShadowGLUtils {
    // One list is shared by every test instance, so each new instance clears it.
    val uploads = ArrayList<Bitmap>()

    @JvmStatic @Implementation
    fun texImage2D(target: Int, level: Int, bitmap: Bitmap, border: Int) { uploads.add(bitmap) }
}

// A 400x200 crop, fitted at twice its size to the 800x800 stage: (0, 200, 800, 600).
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowGLUtils::class])
class FrameGlLayerTest {
    private val handler = StateHandler()
    private val settings = handler.getStateModel(FrameSettings::class.java)
    private val transform = handler.getStateModel(TransformSettings::class.java)
    private val show = handler.getStateModel(EditorShowState::class.java)
    private val uploads = ShadowGLUtils.uploads.apply { clear() }
    private val layer = FrameGlLayer(handler, settings)
    private val motion = TransformedMotionEvent()
    private var renders = 0

    init {
        transform.setCropRect(RectF(0f, 0f, 400f, 200f))
        show.stage.set(0f, 0f, 800f, 800f)
        show.fitImageToStage(false)
        handler.registerListener(object { @OnEvent("EditorShowState.RENDER") fun onRender() = renders++ })
        layer.setupGlContext()
        settings.frameConfig = FrameAsset(Color.RED, 0.1f)
        awaitWorker()
    }

    /**
     * The worker runs tasks in order, so once this latch task runs, all work queued before it has
     * finished.
     */
    private fun awaitWorker() = CountDownLatch(1).run {
        object : ThreadUtils.ReplaceThreadRunnable("test") { override fun run() = countDown() }.invoke()
        await()
    }

    private fun preview() = layer.onDrawLayer(Requested(show.stage, show.transformation, true))

    private fun touch(action: Int, vararg xy: Float) {
        val coords = Array(xy.size / 2) { PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        motion.set(obtain(0, 0, action, coords.size, IntArray(coords.size) { it }, coords, 0, 1f, 1f, 0, 0, 0, 0), show.transformation)
        layer.onMotionEvent(motion)
    }

    private fun assertCrop(left: Float, top: Float, right: Float, bottom: Float) =
        assertEquals(RectF(left, top, right, bottom), RectF(transform.obtainCropRect()))

    private fun drawUI() = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888).also { layer.onDrawUI(Canvas(it)) }

    @Test fun previewUploadsFrameBuiltOverVisibleRegion() {
        preview()
        val bitmap = uploads.single()
        // The preview builds over the visible region (0, 200, 800, 600), giving 800x400 with a
        // band of 0.1 x 400 = 40. So x 10 is red and the centre is clear.
        assertEquals(listOf(800, 400, Color.RED, 0), listOf(bitmap.width, bitmap.height, bitmap.getPixel(10, 200), bitmap.getPixel(400, 200)))
    }

    @Test fun exportRebuildsForRegionCappedAtHalfMaxTextureSize() {
        layer.onDrawLayer(Requested(MultiRect.obtain(RectF(0f, 100f, 5000f, 200f)), Matrix(), false))
        val bitmap = uploads.single()
        // The 5000-wide region is capped at 2048, half the 4096 default expected here. The pixel
        // near the bottom-left corner is red and the inside is clear.
        assertEquals(listOf(2048, 100, Color.RED, 0), listOf(bitmap.width, bitmap.height, bitmap.getPixel(2, 95), bitmap.getPixel(40, 50)))
    }

    @Test fun noFrameDrawsNothing() {
        settings.frameConfig = FrameAsset.NONE
        preview()
        assertEquals(0, uploads.size)
    }

    @Test fun opacityRedrawsAndScaleRebuilds() {
        preview()
        renders = 0
        settings.frameOpacity = 0.5f
        awaitWorker()
        preview()
        // Changing opacity asks for one render and uploads no new bitmap.
        assertEquals(1 to 1, renders to uploads.size)
        settings.frameScale = 2f
        awaitWorker()
        preview()
        // Scale 2 doubles the band to 80, so x 60, which was clear before, is now red.
        assertEquals(Color.RED, uploads.last().getPixel(60, 200))
    }

    @Test fun touchesMoveZoomAndTurnWhileActive() {
        touch(ACTION_DOWN, 100f, 400f)
        touch(ACTION_MOVE, 300f, 400f)
        // Touches are ignored while the layer is inactive.
        assertCrop(0f, 0f, 400f, 200f)
        layer.onActivated()
        touch(ACTION_DOWN, 100f, 400f)
        touch(ACTION_MOVE, 300f, 400f)
        // A 200-pixel drag on the stage is 100 image pixels at scale 2, and the crop moves
        // opposite to the finger.
        assertCrop(-100f, 0f, 300f, 200f)
        // The 0x100 puts pointer index 1 in the action, so the second finger is the one going
        // down.
        touch(ACTION_POINTER_DOWN or 0x100, 300f, 400f, 500f, 400f)
        touch(ACTION_MOVE, 400f, 200f, 400f, 600f)
        // The fingers go from 200 apart horizontally to 400 apart vertically, about the same
        // midpoint. That zooms by 2, halving the crop about its centre, and turns by 90.
        assertCrop(0f, 50f, 200f, 150f)
        assertEquals(90f, transform.rotation)
        touch(ACTION_POINTER_UP, 400f, 200f, 400f, 600f)
        touch(ACTION_MOVE, 500f, 600f)
        // Lifting the first finger leaves (400, 600) as the start. 100 stage pixels divided by 4,
        // the fit scale of a 200x100 crop in the 800 stage, gives 25.
        assertCrop(-25f, 50f, 175f, 150f)
    }

    @Test fun uiDarkensOutsideVisibleRegion() {
        layer.onActivated()
        // Outside the visible region the UI is opaque black, and inside it is clear. After a touch
        // starts, the area outside shows 0xCC000000.
        assertEquals(Color.BLACK to 0, drawUI().run { getPixel(400, 100) to getPixel(400, 400) })
        touch(ACTION_DOWN, 400f, 400f)
        assertEquals(0xCC000000.toInt(), drawUI().getPixel(400, 700))
    }
}
