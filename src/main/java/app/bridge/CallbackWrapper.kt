package app.bridge

import android.os.DeadObjectException
import android.os.IBinder
import android.os.IInterface
import app.launcher.GameCallback
import app.launcher.Logger

/**
 * Wraps a remote GameCallback so that a dead peer process is only logged. Only DeadObjectException
 * is caught; any other exception still reaches the caller.
 */
class CallbackWrapper(
    val callback: GameCallback
) : GameCallback {
    override fun onInitSuccess() {
        try {
            callback.onInitSuccess()
        } catch (e: DeadObjectException) {
            logError("onInitSuccess")
        }
    }

    override fun onInitFailure(errorCode: Int, errorMsg: String?) {
        try {
            callback.onInitFailure(errorCode, errorMsg)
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

    override fun onStartFailure(code: Int, exception: String?) {
        try {
            callback.onStartFailure(code, exception)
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

    override fun onExitFailure(code: Int, exception: String?) {
        try {
            callback.onExitFailure(code, exception)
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

    override fun onAddResourceFailure(path: String?, code: Int, exception: String?) {
        try {
            callback.onAddResourceFailure(path, code, exception)
        } catch (e: DeadObjectException) {
            logError("onAddResourceFailure")
        }
    }

    /**
     * Logged as "receiveMessage". Several methods log a label other than their own name
     * (receiveMessageSync, reportException, reportStatistic, onCrashHappen, onGetFpsCallback), so
     * search logs by these labels.
     */
    override fun notifyEvent(module: String?, json: MutableMap<Any?, Any?>?, event: Int, type: Boolean) {
        try {
            callback.notifyEvent(module, json, event, type)
        } catch (e: DeadObjectException) {
            logError("receiveMessage")
        }
    }

    /**
     * Returns an empty string when the peer has died, so callers cannot tell a dead peer from an
     * empty reply.
     */
    override fun requestData(module: String?, json: MutableMap<Any?, Any?>?, what: Int): String {
        var result = ""
        try {
            result = callback.requestData(module, json, what)
        } catch (e: DeadObjectException) {
            logError("receiveMessageSync")
        }
        return result
    }

    override fun onNetworkResult(
        callbackId: Int,
        protocol: String?,
        extra: String?,
        raw: String?,
        error: String?
    ) {
        try {
            callback.onNetworkResult(callbackId, protocol, extra, raw, error)
        } catch (e: DeadObjectException) {
            logError("reportException")
        }
    }

    override fun onMessage(type: String?, data: String?) {
        try {
            callback.onMessage(type, data)
        } catch (e: DeadObjectException) {
            logError("reportStatistic")
        }
    }

    override fun sendRpc(
        protocol: String?,
        rpc: ByteArray?,
        rpcChange: ByteArray?
    ) {
        try {
            callback.sendRpc(protocol, rpc, rpcChange)
        } catch (e: DeadObjectException) {
            logError("sendRpc")
        }
    }

    override fun openWebSocket(url: String?, token: String?, id: Int) {
        try {
            callback.openWebSocket(url, token, id)
        } catch (e: DeadObjectException) {
            logError("openWebSocket")
        }
    }

    override fun sendWebSocketText(message: String?, id: Int) {
        try {
            callback.sendWebSocketText(message, id)
        } catch (e: DeadObjectException) {
            logError("sendWebSocketText")
        }
    }

    override fun sendWebSocketBinary(
        message: ByteArray?,
        id: Int
    ) {
        try {
            callback.sendWebSocketBinary(message, id)
        } catch (e: DeadObjectException) {
            logError("sendWebSocketBinary")
        }
    }

    override fun closeWebSocket(id: Int) {
        try {
            callback.closeWebSocket(id)
        } catch (e: DeadObjectException) {
            logError("closeWebSocket")
        }
    }

    override fun sendHttp(
        id: Int,
        url: String?,
        data: ByteArray?,
        token: String?,
        retryTime: Int,
        timeout: Int,
        sendType: Int,
        flag: Int
    ) {
        try {
            callback.sendHttp(id, url, data, token, retryTime, timeout, sendType, flag)
        } catch (e: DeadObjectException) {
            logError("sendHttp")
        }
    }

    override fun cancelHttp(id: Int) {
        try {
            callback.cancelHttp(id)
        } catch (e: DeadObjectException) {
            logError("cancelHttp")
        }
    }

    override fun downloadFile(url: String?, act: Int) {
        try {
            callback.downloadFile(url, act)
        } catch (e: DeadObjectException) {
            logError("downloadFile")
        }
    }

    override fun checkResource(
        protocol: String?,
        assets: String?,
        compress: Boolean
    ): Boolean {
        // Returns false when the peer has died, which callers see the same as a failed check.
        try {
            return callback.checkResource(protocol, assets, compress)
        } catch (e: DeadObjectException) {
            logError("onCrashHappen")
        }
        return false
    }

    override fun onStatusChanged(module: Int, valuem: Int) {
        try {
            callback.onStatusChanged(module, valuem)
        } catch (e: DeadObjectException) {
            logError("onGetFpsCallback")
        }
    }

    /**
     * Requires callback to be an IInterface, or the cast throws ClassCastException. This call is
     * not guarded against a dead peer.
     */
    override fun asBinder(): IBinder {
        return (callback as IInterface).asBinder()
    }

    /**
     * The tag is always the exception name; msg carries the call label.
     */
    private fun logError(msg: String) {
        Logger.error("DeadObjectException", msg)
    }
}
