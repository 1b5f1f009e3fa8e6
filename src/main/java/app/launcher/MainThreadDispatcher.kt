/*
 * Holds two lazily created handlers, one on the main looper and one on a dedicated background
 * thread started on first use, which runs queued tasks in post order.
 */
package app.launcher

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

object MainThreadDispatcher {

    val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    val queueHandler by lazy {
        HandlerThread("unity_launcher_queue_thread").apply { start() }.let {
            Handler(it.looper)
        }
    }

    fun runOnMain(task: Runnable) {
        // When already on the main thread, the task runs inline before runOnMain returns.
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            task.run()
        } else {
            mainHandler.post(task)
        }
    }

    fun postToQueue(task: Runnable) {
        queueHandler.post(task)
    }

}
