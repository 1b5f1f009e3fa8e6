/*
 * Wraps a GameCallback and forwards every interface call to it unchanged, so that a
 * DeadObjectException raised when the peer process behind the callback has died is caught and
 * logged instead of reaching the caller. Each method is one try/catch around the delegate call.
 * Only DeadObjectException is caught, so any other exception still propagates. Methods that return
 * a value fall back to a default when the peer is dead: an empty string for receiveMessageSync and
 * false for onCrashHappen. The wrapper keeps no state beyond the delegate, and asBinder is passed
 * straight through.
 */
package app.bridge

import android.os.DeadObjectException
import android.os.IBinder
import app.launcher.GameCallback
import app.launcher.Logger

/**
 * The delegate is a public property, so code that holds the wrapper can also call it directly and
 * bypass the guard.
 */
class CallbackWrapper(
    val callback: GameCallback
) : GameCallback {
    /**
     * Every forwarding method below follows this pattern: call the delegate with the same
     * arguments, and on a dead peer log the method name and return normally.
     */
    override fun onInitSuccess() {
        try {
            callback.onInitSuccess()
        } catch (e: DeadObjectException) {
            logError("onInitSuccess")
        }
    }

    /**
     * The error code and message reach the delegate as given; the wrapper neither checks nor
     * replaces them.
     */
    override fun onInitFailure(errorCode: Int, errorMessage: String?) {
        try {
            callback.onInitFailure(errorCode, errorMessage)
        } catch (e: DeadObjectException) {
            logError("onInitFailure")
        }
    }

    override fun onReady() {
        try {
            callback.onReady()
        } catch (e: DeadObjectException) {
            logError("onReady")
        }
    }

    override fun onStartSuccess() {
        try {
            callback.onStartSuccess()
        } catch (e: DeadObjectException) {
            logError("onStartSuccess")
        }
    }

    override fun onStartFailure(errorCode: Int, errorMessage: String?) {
        try {
            callback.onStartFailure(errorCode, errorMessage)
        } catch (e: DeadObjectException) {
            logError("onStartFailure")
        }
    }

    override fun onExitSuccess() {
        try {
            callback.onExitSuccess()
        } catch (e: DeadObjectException) {
            logError("onExitSuccess")
        }
    }

    override fun onExitFailure(errorCode: Int, errorMessage: String?) {
        try {
            callback.onExitFailure(errorCode, errorMessage)
        } catch (e: DeadObjectException) {
            logError("onExitFailure")
        }
    }

    override fun onAddResourceSuccess(path: String?) {
        try {
            callback.onAddResourceSuccess(path)
        } catch (e: DeadObjectException) {
            logError("onAddResourceSuccess")
        }
    }

    override fun onAddResourceFailure(path: String?, errorCode: Int, errorMessage: String?) {
        try {
            callback.onAddResourceFailure(path, errorCode, errorMessage)
        } catch (e: DeadObjectException) {
            logError("onAddResourceFailure")
        }
    }

    /**
     * The extra map reference and the async flag are handed on as they are; the wrapper does not
     * act on async itself.
     */
    override fun receiveMessage(type: String?, extra: MutableMap<Any?, Any?>?, tag: Int, async: Boolean) {
        try {
            callback.receiveMessage(type, extra, tag, async)
        } catch (e: DeadObjectException) {
            logError("receiveMessage")
        }
    }

    override fun receiveMessageSync(type: String?, extra: MutableMap<Any?, Any?>?, tag: Int): String {
        // Starts as an empty string so that a dead peer yields "" rather than an exception.
        var result = ""
        try {
            result = callback.receiveMessageSync(type, extra, tag)
        } catch (e: DeadObjectException) {
            logError("receiveMessageSync")
        }
        return result
    }

    override fun reportException(
        type: Int,
        location: String?,
        message: String?,
        content: String?,
        extra: String?
    ) {
        try {
            callback.reportException(type, location, message, content, extra)
        } catch (e: DeadObjectException) {
            logError("reportException")
        }
    }

    override fun reportStatistic(event: String?, extraJson: String?) {
        try {
            callback.reportStatistic(event, extraJson)
        } catch (e: DeadObjectException) {
            logError("reportStatistic")
        }
    }

    /**
     * The same header and body array references are handed to the delegate; the wrapper makes no
     * copy of its own.
     */
    override fun sendRpc(
        context: String?,
        header: ByteArray?,
        body: ByteArray?
    ) {
        try {
            callback.sendRpc(context, header, body)
        } catch (e: DeadObjectException) {
            logError("sendRpc")
        }
    }

    override fun openWebSocket(url: String?, protocol: String?, tag: Int) {
        try {
            callback.openWebSocket(url, protocol, tag)
        } catch (e: DeadObjectException) {
            logError("openWebSocket")
        }
    }

    override fun sendWebSocketText(text: String?, tag: Int) {
        try {
            callback.sendWebSocketText(text, tag)
        } catch (e: DeadObjectException) {
            logError("sendWebSocketText")
        }
    }

    override fun sendWebSocketBinary(
        binary: ByteArray?,
        tag: Int
    ) {
        try {
            callback.sendWebSocketBinary(binary, tag)
        } catch (e: DeadObjectException) {
            logError("sendWebSocketBinary")
        }
    }

    override fun closeWebSocket(tag: Int) {
        try {
            callback.closeWebSocket(tag)
        } catch (e: DeadObjectException) {
            logError("closeWebSocket")
        }
    }

    override fun sendHttp(
        method: Int,
        url: String?,
        body: ByteArray?,
        header: String?,
        readTimeout: Int,
        writeTimeout: Int,
        connectTimeout: Int,
        tag: Int
    ) {
        try {
            callback.sendHttp(method, url, body, header, readTimeout, writeTimeout, connectTimeout, tag)
        } catch (e: DeadObjectException) {
            logError("sendHttp")
        }
    }

    override fun cancelHttp(tag: Int) {
        try {
            callback.cancelHttp(tag)
        } catch (e: DeadObjectException) {
            logError("cancelHttp")
        }
    }

    override fun downloadFile(url: String?, tag: Int) {
        try {
            callback.downloadFile(url, tag)
        } catch (e: DeadObjectException) {
            logError("downloadFile")
        }
    }

    override fun onCrashHappen(
        stackTrace: String?,
        message: String?,
        hasStarBanner: Boolean
    ): Boolean {
        // Returns the delegate's answer directly when the call succeeds, so the fallback below is
        // reached only after a caught DeadObjectException.
        try {
            return callback.onCrashHappen(stackTrace, message, hasStarBanner)
        } catch (e: DeadObjectException) {
            logError("onCrashHappen")
        }
        // A dead peer is reported to the caller as false.
        return false
    }

    override fun onGetFpsCallback(fps: Int, frameCount: Int) {
        try {
            callback.onGetFpsCallback(fps, frameCount)
        } catch (e: DeadObjectException) {
            logError("onGetFpsCallback")
        }
    }

    /**
     * This call is not guarded against a dead peer.
     */
    override fun asBinder(): IBinder {
        // The binder returned is the delegate's own, so any binder identity check sees the wrapped
        // callback rather than the wrapper.
        return callback.asBinder()
    }

    /**
     * Logs only the tag and the method name; the caught exception and its stack trace are not
     * passed on.
     */
    private fun logError(msg: String) {
        Logger.error("DeadObjectException", msg)
    }
}
