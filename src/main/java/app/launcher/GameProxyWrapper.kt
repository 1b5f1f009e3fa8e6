/*
 * Wraps one GameProxy and implements the same interface, so it can replace the proxy wherever a
 * GameProxy is expected. Each method passes its arguments unchanged to the wrapped proxy in a try
 * block that catches only DeadObjectException. Success and failure look the same to the caller,
 * since every forwarding method returns Unit. The one state the wrapper holds is onDeadCallback,
 * which the two start methods read.
 */
package app.launcher

import android.os.DeadObjectException
import android.os.IBinder
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface

/**
 * Forwards every call to gameProxy and absorbs DeadObjectException, thrown when the remote process
 * has died. Other exceptions still reach the caller. Only startRuntime and startGame notify
 * onDeadCallback.
 */
class GameProxyWrapper(private val gameProxy: GameProxy) : GameProxy {
    /**
     * Read when a start call hits a dead remote. While it is null, such a failure is only logged.
     */
    var onDeadCallback: (() -> Unit)? = null

    /**
     * Passes straight through with no try block, so it returns the wrapped proxy's binder; the
     * wrapper adds no binder of its own.
     */
    override fun asBinder(): IBinder {
        return gameProxy.asBinder()
    }

    /**
     * The callback runs on the caller's thread before the log line. If the callback throws, the
     * log is skipped and that exception reaches the caller.
     */
    override fun startRuntime(params: Map<Any?, Any?>?, instanceId: Int, callback: GameCallback?) {
        try {
            gameProxy.startRuntime(params, instanceId, callback)
        } catch (deadObject: DeadObjectException) {
            onDeadCallback?.invoke()
            Logger.error("DeadObjectException", "onStartRunime")
        }
    }


    /**
     * A dead remote during startGame triggers onDeadCallback, just as startRuntime does.
     */
    override fun startGame(params: Map<Any?, Any?>?) {
        try {
            gameProxy.startGame(params)
        } catch (deadObject: DeadObjectException) {
            onDeadCallback?.invoke()
            Logger.error("DeadObjectException", "startGame")
        }
    }

    /**
     * Exit, message, resource and lifecycle calls to a dead remote are dropped and only logged.
     * The caller gets no signal.
     */
    override fun exit(instanceId: Int) {
        try {
            gameProxy.exit(instanceId)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "exit")
        }
    }

    /**
     * type, extra and tag go to the remote untouched. When the remote is dead the message is
     * dropped and the caller cannot tell.
     */
    override fun sendMessage(type: String?, extra: Map<Any?, Any?>?, tag: Int) {
        try {
            gameProxy.sendMessage(type, extra, tag)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "sendMessage")
        }
    }

    override fun addResource(path: String?) {
        try {
            gameProxy.addResource(path)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "addResource")
        }
    }

    override fun onResume() {
        try {
            gameProxy.onResume()
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onResume")
        }
    }

    override fun onPause() {
        try {
            gameProxy.onPause()
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onResume")
        }
    }

    /**
     * instanceId is passed through as given, just as in exit.
     */
    override fun onDestroy(instanceId: Int) {
        try {
            gameProxy.onDestroy(instanceId)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onResume")
        }
    }


    /**
     * A focus change lost to a dead remote is not replayed later; the next call is forwarded on
     * its own.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        try {
            gameProxy.onWindowFocusChanged(hasFocus)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWindowFocusChanged")
        }
    }

    /**
     * The header and body arrays are handed over as they are, with no copy or size check here.
     */
    override fun onRpcBroadcast(context: String?, header: ByteArray?, body: ByteArray?) {
        try {
            gameProxy.onRpcBroadcast(context, header, body)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onRpcBroadcast")
        }
    }

    /**
     * The WebSocket, HTTP and download callbacks below share this shape: the tag passes through
     * untouched, and a dead remote produces only a log line with a short label.
     */
    override fun onWebSocketOpen(protocol: String?, tag: Int) {
        try {
            gameProxy.onWebSocketOpen(protocol, tag)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWebSocketOpen")
        }
    }

    override fun onWebSocketText(text: String?, tag: Int) {
        try {
            gameProxy.onWebSocketText(text, tag)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWebSocketText")
        }
    }

    override fun onWebSocketBinary(binary: ByteArray?, tag: Int) {
        try {
            gameProxy.onWebSocketBinary(binary, tag)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWebSocketBinary")
        }
    }

    override fun onWebSocketFailure(error: String?, tag: Int) {
        try {
            gameProxy.onWebSocketFailure(error, tag)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWebSocketFailure")
        }
    }

    override fun onWebSocketClose(reason: String?, tag: Int) {
        try {
            gameProxy.onWebSocketClose(reason, tag)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWebSocketClose")
        }
    }


    /**
     * The status code and header string are forwarded as received, whatever their value.
     */
    override fun onHttpResponse(status: Int, header: String?, body: ByteArray?, tag: Int) {
        try {
            gameProxy.onHttpResponse(status, header, body, tag)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onHttpResponse")
        }
    }

    override fun onHttpFailure(reason: String?, tag: Int) {
        try {
            gameProxy.onHttpFailure(reason, tag)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onHttpFailure")
        }
    }

    override fun onDownloadSuccess(path: String?, fromCache: Boolean, tag: Int) {
        try {
            gameProxy.onDownloadSuccess(path, fromCache, tag)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onDownloadSuccess")
        }
    }

    override fun onDownloadFailure(reason: String?, tag: Int) {
        try {
            gameProxy.onDownloadFailure(reason, tag)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onDownloadFailure")
        }
    }

    /**
     * download is an Int while total is a Long; both are passed as given, with no conversion or
     * ratio computed here.
     */
    override fun onDownloadProgress(download: Int, total: Long, tag: Int) {
        try {
            gameProxy.onDownloadProgress(download, total, tag)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onDownloadProgress")
        }
    }

    /**
     * Key and motion events are forwarded as they are. Nothing reports whether the remote consumed
     * them, so the caller learns nothing either way.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) {
        try {
            gameProxy.onKeyDown(keyCode, event)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onKeyDown")
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?) {
        try {
            gameProxy.onKeyUp(keyCode, event)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onKeyUp")
        }
    }

    /**
     * A touch lost to a dead remote is dropped without any retry.
     */
    override fun sendTouchEvent(event: MotionEvent?) {
        try {
            gameProxy.sendTouchEvent(event)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onTouchEvent")
        }
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?) {
        try {
            gameProxy.onKeyMultiple(keyCode, repeatCount, event)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onKeyMultiple")
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?) {
        try {
            gameProxy.onKeyLongPress(keyCode, event)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onKeyLongPress")
        }
    }

    override fun sendGenericMotionEvent(event: MotionEvent?) {
        try {
            gameProxy.sendGenericMotionEvent(event)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onGenericMotionEvent")
        }
    }

    /**
     * The three surface callbacks forward the same Surface object the caller holds. A dead remote
     * during any of them leaves only a log line, and onDeadCallback is not run.
     */
    override fun onSurfaceCreated(surface: Surface?) {
        try {
            gameProxy.onSurfaceCreated(surface)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onSurfaceCreate")
        }
    }

    override fun onSurfaceChanged(surface: Surface?) {
        try {
            gameProxy.onSurfaceChanged(surface)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onSurfaceChange")
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        try {
            gameProxy.onSurfaceDestroyed(surface)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onSurfaceDestroy")
        }
    }
}
