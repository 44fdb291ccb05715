/*
 * Gives a pooled object a link to the next object and a giveBack that returns it alone.
 */
package ly.img.android.pesdk.backend.model.chunk

// Recycling one recycles all that is chained after it.
interface Recyclable {
    var chained: Recyclable?

    fun setAlsoRecyclable(next: Recyclable) { chained = next }

    fun recycle() {
        val next = chained
        // The link is cleared before giveBack, so a pooled object is reused with no stale link.
        chained = null
        giveBack()
        next?.recycle()
    }

    fun giveBack()
}
