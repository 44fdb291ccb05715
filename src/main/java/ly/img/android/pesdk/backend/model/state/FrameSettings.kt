/*
 * Holds the frame choice, opacity and scale. Every assignment dispatches its own event to the
 * state handler's listeners, even when the value is unchanged.
 */
package ly.img.android.pesdk.backend.model.state

import kotlin.properties.Delegates.observable
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class FrameSettings(private val stateHandler: StateHandler) {
    var frameConfig by dispatching(FrameAsset.NONE, "FrameSettings.FRAME_CONFIG")
    var frameOpacity by dispatching(1f, "FrameSettings.FRAME_OPACITY")
    var frameScale by dispatching(1f, "FrameSettings.FRAME_SCALE")

    private fun <T> dispatching(initial: T, event: String) = observable(initial) { _, _, _ -> stateHandler.dispatch(event) }
}
