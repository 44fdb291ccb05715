/*
 * Creates one state model per class, on first request, through the model's StateHandler
 * constructor. Events are delivered synchronously, in registration order, by calling with no
 * arguments each public listener method whose OnEvent names the event. The copy-on-write list lets
 * listeners register while a dispatch is iterating.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.pesdk.annotations.OnEvent

class StateHandler {
    private val models = HashMap<Class<*>, Any>()
    private val listeners = CopyOnWriteArrayList<Any>()

    @Synchronized
    fun <T : Any> getStateModel(type: Class<T>): T =
        type.cast(models.getOrPut(type) { type.getConstructor(StateHandler::class.java).newInstance(this) })

    fun registerListener(listener: Any) = listeners.add(listener)

    fun dispatch(event: String) {
        for (listener in listeners) {
            for (method in listener.javaClass.methods) {
                if (method.getAnnotation(OnEvent::class.java)?.value?.contains(event) != true) continue
                method.isAccessible = true
                method.invoke(listener)
            }
        }
    }
}
