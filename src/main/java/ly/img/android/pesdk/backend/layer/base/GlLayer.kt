/*
 * Base of layers drawn with GL. Each layer registers itself for state events at construction. Once
 * a GL context is current, setupGlContext builds every object delegated to a SetupInit and then
 * calls the subclass's glSetup. isEnabled follows onActivated and onDeactivated, so an override
 * that skips super leaves it unchanged.
 */
package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.graphics.Rect
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

abstract class GlLayer(protected val stateHandler: StateHandler) {
    /**
     * Declared before anything a subclass declares, so the list already exists when the subclass's
     * SetupInit delegates add themselves.
     */
    private val setupInits = ArrayList<SetupInit<*>>()
    val showState = stateHandler.getStateModel(EditorShowState::class.java)
    var isEnabled = false; private set
    var isSetupDone = false; private set

    init { stateHandler.registerListener(this) }

    abstract fun glSetup(): Boolean
    abstract fun onDrawLayer(requested: Requested)
    abstract fun setImageRect(rect: Rect)
    abstract fun isRelativeToCrop(): Boolean
    open fun onMotionEvent(event: TransformedMotionEvent) {}
    open fun onDrawUI(canvas: Canvas) {}
    open fun onActivated() { isEnabled = true }
    open fun onDeactivated() { isEnabled = false }

    // The host calls this on the GL thread once its context is current.
    fun setupGlContext() {
        // The objects are made before glSetup runs, so glSetup can use them. Each call replaces
        // the objects from the previous call.
        setupInits.forEach { it.value = it.create() }
        isSetupDone = glSetup()
    }

    // Asks the view that shows the layers for a new frame.
    fun render() = stateHandler.dispatch("EditorShowState.RENDER")

    // A GL object, made anew at each setupGlContext().
    inner class SetupInit<T>(val create: () -> T) {
        internal var value: Any? = null

        init { setupInits.add(this) }

        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: Any?, property: KProperty<*>) = value as T
    }
}
