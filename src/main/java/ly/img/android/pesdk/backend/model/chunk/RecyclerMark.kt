/*
 * A chain link that can carry any object. Recycling it only drops wrappedObj, because obtain
 * always makes a new one.
 */
package ly.img.android.pesdk.backend.model.chunk

class RecyclerMark private constructor() : Recyclable {
    override var chained: Recyclable? = null
    var last: Recyclable = this
    var wrappedObj: Any? = null

    override fun giveBack() {
        wrappedObj = null
    }

    companion object {
        fun obtain() = RecyclerMark()
    }
}
