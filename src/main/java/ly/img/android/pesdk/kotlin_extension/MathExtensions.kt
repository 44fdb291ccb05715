/*
 * Caps a value from above: 5000.butMax(2048) is 2048.
 */
package ly.img.android.pesdk.kotlin_extension

fun Int.butMax(max: Int) = minOf(this, max)

fun Float.butMax(max: Float) = minOf(this, max)
