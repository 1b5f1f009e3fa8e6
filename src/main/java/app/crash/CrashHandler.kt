/*
 * Installs a process-wide uncaught-exception handler that logs each crash and asks CrashProtector
 * whether to swallow it. If it is not swallowed, the handler reports the crash to the listener and
 * then passes it to the handler that was installed before this one. When a main-thread crash is
 * swallowed, it re-enters the main Looper so the UI thread keeps processing messages. Crashes
 * thrown from that loop are checked the same way.
 */
package app.crash

import app.launcher.Logger
import android.os.Looper
import android.text.TextUtils
import android.util.Log

class CrashHandler {
    var listener: ResultListener? = null

    /**
     * Initialized before the init block replaces the default, so this holds the earlier handler
     * rather than this one. It is null if none was set.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    companion object {
        private const val TAG = "GameProcessCrashHandler"
    }

    init {
        Thread.setDefaultUncaughtExceptionHandler { t: Thread, e: Throwable ->
            Logger.errorWithThrowable(TAG, "CrashHappen pid:${android.os.Process.myPid()} threadId = ${t.id}", e)
            val mainThread = t === Looper.getMainLooper().thread
            // Matching uses the unwrapped cause, while the listener and the previous handler
            // receive the original throwable.
            if (!(CrashProtector.instance.shouldProtect(mainThread, unwrapError(e)))) {
                val errorMessage = Log.getStackTraceString(e)

                //上报崩溃原因
                listener?.onResult(isStarBanner(errorMessage), errorMessage, e.message ?: "")

                defaultHandler?.uncaughtException(t, e)
            } else if (mainThread) {
                loopMainLooper()
            }
        }
    }


    /**
     * unwrap Unity Error，取其 cause 交给保护器匹配
     */
    private fun unwrapError(e: Throwable): Throwable {
        if (e !is Error) {
            return e
        }

        val msg = e.message
        if (msg == null || TextUtils.isEmpty(msg)) {
            return e
        }

        // The error is unwrapped only when the message contains both markers and a cause exists;
        // every other case returns e unchanged.
        if (msg.contains("Unity version") && msg.contains("FATAL EXCEPTION [")) {
            val raw = e.cause
            if (raw != null) {
                return raw
            }
        } else {
            return e
        }

        return e

    }

    /**
     * Looper.loop only leaves here by throwing. A protected throwable re-enters the loop;
     * otherwise it goes to the previous handler, or is rethrown if there is none.
     */
    private fun loopMainLooper() {
        try {
            Looper.loop()
        } catch (throwable: Throwable) {
            Logger.errorWithThrowable("CrashProtecter", "looper catch", throwable)
            if (CrashProtector.instance.shouldProtect(true, throwable)) {
                loopMainLooper()
            } else {
                val handler = defaultHandler ?: throw throwable
                handler.uncaughtException(Looper.getMainLooper().thread, throwable)
            }
        }
    }

    /**
     * True when the stack trace text contains the row of asterisks; the result is passed to the
     * listener as its first argument.
     */
    private fun isStarBanner(line: String): Boolean {
        val starlog = "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***"
        return line.contains(starlog)
    }
}
