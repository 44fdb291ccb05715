package ly.img.android.pesdk.utils

import java.util.concurrent.Executors

object ThreadUtils {
    private val worker = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private val queuedIds = HashSet<String>()

    // Invoked again while still queued under the same id, it runs once.
    abstract class ReplaceThreadRunnable(private val id: String) : Runnable {
        fun invoke() {
            synchronized(queuedIds) { if (!queuedIds.add(id)) return }
            worker.execute {
                synchronized(queuedIds) { queuedIds.remove(id) }
                run()
            }
        }
    }
}
