package ly.img.android.pesdk.backend.model.config

/** A frame's art is missing, so it is a band of one colour, [relativeWidth] x the crop's shorter side wide. */
class FrameAsset(val color: Int, val relativeWidth: Float) {
    val isNonFrame get() = this === NONE

    companion object {
        val NONE = FrameAsset(0, 0f)
    }
}
