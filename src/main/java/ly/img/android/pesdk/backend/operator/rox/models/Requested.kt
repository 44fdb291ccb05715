package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Matrix
import ly.img.android.pesdk.backend.model.chunk.MultiRect

// region: the stage in preview, else a chunk of the cropped image. transformation: image to region.
class Requested(val region: MultiRect, val transformation: Matrix, val isPreviewMode: Boolean)
