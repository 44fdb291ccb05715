/*
 * A frame is a colour and a band width. isNonFrame checks identity, so another FrameAsset(0, 0f)
 * is not treated as NONE.
 */
package ly.img.android.pesdk.backend.model.config

// The art is missing: a frame is a band of one colour, relativeWidth x the crop's shorter side wide.
class FrameAsset(val color: Int, val relativeWidth: Float) {
    val isNonFrame get() = this === NONE

    companion object {
        val NONE = FrameAsset(0, 0f)
    }
}
