/*
 * Draws the chosen frame asset as a textured quad over the edited image, and lets the user pan,
 * pinch and rotate the crop while this layer is enabled. Frame pixels are painted on the CPU by
 * FrameDrawer into a bitmap, uploaded into frameTexture, and then drawn by onDrawLayer with the
 * current opacity applied. reloadFrame is the entry point for rebuilding that bitmap. For "no
 * frame" it clears the texture at once; otherwise it hands the work to frameReloadTask, which
 * records currentFrameConfig, builds a preview-sized bitmap and requests a render. On export,
 * onDrawLayer rebuilds the bitmap synchronously for the requested region, so EXPORT_DONE triggers
 * a preview reload afterwards.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import kotlin.math.roundToInt

import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.frame.FrameDrawer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.programs.GlProgramFrameOpacity
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ColorMatrixUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * This is the [ly.img.android.pesdk.backend.layer.base.GlLayer] implementation to render the current
 * frame and to manipulate it by the user.
 *
 */
open class FrameGlLayer(
    stateHandler: StateHandler,
    private var settings: FrameSettings
) : GlLayer(stateHandler) {

    private val transformSettings: TransformSettings by lazy { this.stateHandler.getStateModel(TransformSettings::class.java) }
    private val imageRectF = RectF()
    /**
     * True from a gesture checkpoint until release; it also switches the overlay to the drag
     * color.
     */
    private var isMoving = false
    /**
     * startX, startY, startRotation and startCropRect are snapshots taken at the checkpoint, so
     * each move is applied to the snapshot and errors never accumulate.
     */
    private var startX = 0f
    private var startY = 0f
    private var startRotation = 0f
    /**
     * The config whose bitmap currently sits in frameTexture. onDrawLayer reads this rather than
     * settings.frameConfig, so drawing stays consistent with the uploaded texture until a reload
     * updates it.
     */
    private var currentFrameConfig = settings.frameConfig
    private val startCropRect = MultiRect.permanent()
    private val outerRangePaint = Paint()

    private val frameRectDelegate = SetupInit { GlRect() }
    private val frameTextureDelegate = SetupInit { GlImageTexture.Create.LINEAR() }
    private val frameDrawProgramDelegate = SetupInit { GlProgramFrameOpacity() }
    private val frameRect: GlRect by frameRectDelegate
    private val frameTexture: GlImageTexture by frameTextureDelegate
    private val frameDrawProgram: GlProgramFrameOpacity by frameDrawProgramDelegate


    override fun glSetup(): Boolean {
        reloadFrame()
        return true
    }

    /**
     * In preview, the existing texture is stretched over the fit rect for the current
     * transformation. In export, the bitmap is rebuilt for exactly the requested region, so the
     * destination equals that region. Both rects are pooled and are recycled at the end.
     */
    override fun onDrawLayer(requested: Requested) {
        val frameConfig = currentFrameConfig

        if (frameConfig.isNonFrame)
            return

        val frameDestination = if (requested.isPreviewMode) {
            transformSettings.obtainFitRect(requested.transformation)
        } else {
            createFrame(frameConfig, requested)
            MultiRect.obtain(requested.region)
        }
        val chunkRect: MultiRect? = requested.region

        // Draw final frame to screen
        // ---------------------------------------------------------

        frameDrawProgram.setProgramConfig(frameTexture.isExternalTexture)
        frameRect.setShape(frameDestination, region = chunkRect)
        frameRect.enable(frameDrawProgram)
        frameDrawProgram.setUniformImage(frameTexture)

        // Opacity is applied per draw through a color matrix, so an opacity change needs only a
        // render, not a bitmap rebuild.
        val colorMatrix = ColorMatrixUtils.generateOpacityMatrix(settings.frameOpacity)
        frameDrawProgram.setAndroidColorMatrix(colorMatrix)
        frameRect.draw()
        frameRect.disable()

        // ---------------------------------------------------------

        frameDestination.recycle()
    }

    override fun onActivated() {
        super.onActivated()
        showState.fitImageToStage(true)
    }

    override fun onDeactivated() {
        super.onDeactivated()
        showState.fitImageToStage(true)
    }

    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {
        super.onMotionEvent(event)

        // currentCropRect is obtained from a pool and is recycled below on every branch.
        if (isEnabled) {
            val currentCropRect = transformSettings.obtainCropRect()
            if (event.isRelease) {
                isMoving = false
                showState.fitImageToStage(currentCropRect, false)
            } else if (event.isCheckpoint) {
                startX = currentCropRect.centerX()
                startY = currentCropRect.centerY()
                startRotation = transformSettings.rotation
                startCropRect.set(currentCropRect)
                isMoving = true
            } else if (isMoving) {
                val diff = event.obtainTransformDifference()
                currentCropRect.set(startCropRect)
                // The crop is divided by the gesture scale, so pinching out zooms in. For example,
                // a 1000-wide crop with diff.scale 2 becomes 500 wide around the same center.
                currentCropRect.scaleCentered(1 / diff.scale)

                // The center moves opposite to the finger so the image follows it. Dragging right
                // by 50 moves the crop center from startX to startX - 50.
                currentCropRect.setCenter(startX - diff.xDiff, startY - diff.yDiff)
                transformSettings.setCropRect(currentCropRect)

                transformSettings.rotation = startRotation + diff.angleDiff
                diff.recycle()

                showState.fitImageToStage(false)
            }
            currentCropRect.recycle()
        }
    }

    /**
     * Covers everything outside the visible image region with four non-overlapping bands: the top
     * and bottom bands span the full width, and the left and right bands fill the space between
     * them.
     */
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (isEnabled) {
            outerRangePaint.color = if (isMoving) OUTER_RANGE_DRAG_COLOR else OUTER_RANGE_IDLE_COLOR
            outerRangePaint.style = Paint.Style.FILL
            val width = canvas.width.toFloat()
            val height = canvas.height.toFloat()
            val cropRect = showState.obtainVisibleImageRegion()

            canvas.drawRect(0f, 0f, width, cropRect.top, outerRangePaint)
            canvas.drawRect(0f, cropRect.top, cropRect.left, cropRect.bottom, outerRangePaint)
            canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, outerRangePaint)
            canvas.drawRect(0f, cropRect.bottom, width, height, outerRangePaint)

            cropRect.recycle()
        }
    }

    /**
     * When the frame is turned off, the texture is cleared on the calling thread and
     * currentFrameConfig is set immediately. Any real frame is built in frameReloadTask instead.
     */
    @SuppressLint("WrongThread")
    @Synchronized
    @AnyThread
    protected fun reloadFrame() {
        val newConfig = settings.frameConfig
        if (!newConfig.isNonFrame) {
            frameReloadTask.invoke()
        } else {
            currentFrameConfig = newConfig
            frameTexture.setBitmapFromWorker(BitmapFactoryUtils.NOTHING_BITMAP)
            render()
        }
    }

    @Synchronized
    @WorkerThread
    private fun createFrame(frameConfig: FrameAsset, requested: Requested? = null) {
        // Each pooled object obtained below is chained onto mark via setAlsoRecyclable and
        // mark.last, so the single mark.recycle() at the end releases them all.
        val mark = RecyclerMark.obtain()

        if (frameConfig.isNonFrame) {
            mark.recycle()
            return
        }

        val frameDestination: MultiRect
        // Build final frame
        if (requested == null) {
            frameDestination = showState.obtainVisibleImageRegion()
            mark.last.setAlsoRecyclable(frameDestination)
            mark.last = frameDestination
        } else {
            frameDestination = transformSettings.obtainCropRect()
            mark.last.setAlsoRecyclable(frameDestination)
            mark.last = frameDestination
        }

        val chunkRect = requested?.region ?: frameDestination

        // Limit the bitmap size to half of the maximum texture size to be able to work with big images.
        val sW = chunkRect.width().roundToInt()
        val sH = chunkRect.height().roundToInt()

        // Example: with a maximum texture size of 8192, the cap is 4096. A 6000x3000 chunk then
        // gives a 4096x3000 bitmap, so scaleX is about 0.683 and scaleY is 1.
        val maxSize = GlTexture.getMaxTextureSize() / 2
        val width = sW.butMax(maxSize)
        val height = sH.butMax(maxSize)

        val frameCanvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // Create a new Canvas
        val frameCanvas = Canvas(frameCanvasBitmap)

        // Scale the canvas to the bitmap size. In this way all following drawing code
        // will work fine and the FrameDrawer will only work with the destination rect
        val scaleX = (frameCanvasBitmap.width / chunkRect.width()).butMax(1f)
        // The scale is capped at 1 so that rounding the bitmap size up can never enlarge the
        // drawing.
        val scaleY = (frameCanvasBitmap.height / chunkRect.height()).butMax(1f)
        frameCanvas.scale(scaleX, scaleY)

        frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // The rect is rounded outward to whole pixels. A plain Rect cannot join the chain, so it
        // is wrapped in its own mark.
        val frameMask = frameDestination.obtainRoundOut()
        // Wrap the plain Rect so that it is recycled together with the mark
        val frameMaskMark = RecyclerMark.obtain()
        frameMaskMark.wrappedObj = frameMask
        mark.last.setAlsoRecyclable(frameMaskMark)
        mark.last = frameMaskMark

        FrameDrawer.draw(
            frameConfig, frameCanvas, frameMask,
            chunkRect, settings.frameScale
        )

        frameTexture.setBitmapFromWorker(frameCanvasBitmap)

        mark.recycle()
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    @AnyThread
    @OnEvent(
        "TransformSettings.ASPECT",
        "TransformSettings.CROP_RECT",
        "TransformSettings.CROP_RECT_TRANSLATE",
        "FrameSettings.FRAME_OPACITY"
    )
    /**
     * Handles events that move the frame or change its opacity without changing its bitmap, so a
     * render is enough. The isSetupDone check avoids rendering before the GL objects exist.
     */
    fun onLayerDirty() {
        // We have to make sure that onDrawLayer is called. Start rendering.
        if (isSetupDone) {
            render()
        }
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    @AnyThread
    @OnEvent(
        "FrameSettings.FRAME_SCALE",
        "FrameSettings.FRAME_CONFIG",
        "TransformSettings.CROP_RECT",
        "EditorSaveState.EXPORT_DONE"
    )
    /**
     * Handles events that change the frame bitmap's content. CROP_RECT also appears in
     * onLayerDirty, so a crop change both renders and reloads.
     */
    fun onSettingsChangeEvent() {
        if (isSetupDone) {
            reloadFrame()
        }
    }

    /**
     * Update the final rendering rectangle
     *
     * @param rect the new rect
     */
    override fun setImageRect(rect: Rect) {
        // The frame is reloaded only after setup, but a render is requested either way.
        imageRectF.set(rect)
        if (isSetupDone) {
            reloadFrame()
        }
        render()
    }

    /**
     * All instances of the same class count as equal, and hashCode is based on the class to stay
     * consistent with that.
     */
    override fun equals(other: Any?): Boolean = other != null && javaClass == other.javaClass

    override fun hashCode(): Int = javaClass.hashCode()

    override fun isRelativeToCrop(): Boolean = true

    companion object {
        /**
         * These are mutable and shared by every instance, so changing them affects all frame
         * layers.
         */
        var OUTER_RANGE_DRAG_COLOR = -0x34000000
        var OUTER_RANGE_IDLE_COLOR = Color.BLACK

        private const val frameLoadTaskId = "FrameLoad"
    }

    /**
     * Uses the fixed task id frameLoadTaskId. The task locks on itself while createFrame locks on
     * the layer. It passes no request, so the preview-sized bitmap is built.
     */
    private val frameReloadTask = object : ThreadUtils.ReplaceThreadRunnable(frameLoadTaskId) {
        @Synchronized
        override fun run() {
            val frameConfig = settings.frameConfig
            currentFrameConfig = frameConfig

            createFrame(frameConfig)
            render()
        }
    }
}
