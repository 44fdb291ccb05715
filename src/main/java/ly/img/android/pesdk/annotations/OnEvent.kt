/*
 * Kept at run time, because StateHandler.dispatch reads it by reflection.
 */
package ly.img.android.pesdk.annotations

@Retention(AnnotationRetention.RUNTIME)
annotation class OnEvent(vararg val value: String)
