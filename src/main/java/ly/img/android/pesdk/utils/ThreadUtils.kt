/*
 * Runs tasks one at a time, in order, on a single daemon worker, and skips duplicates queued under
 * the same id.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object ThreadUtils {
    private val worker = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private val queuedIds = ConcurrentHashMap.newKeySet<String>()

    // Invoked again while still queued under the same id, it runs once.
    abstract class ReplaceThreadRunnable(private val id: String) : Runnable {
        fun invoke() {
            // The id is freed just before run, so an invoke made during a run queues one more run.
            if (queuedIds.add(id)) worker.execute { queuedIds.remove(id); run() }
        }
    }
}
