package app.launcher

import android.os.DeadObjectException
import android.os.IBinder
import android.os.IInterface
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface

/**
 * Forwards every call to gameProxy and absorbs DeadObjectException, thrown when the remote process
 * has died. Other exceptions still reach the caller. Only sendRequest and setConfig notify
 * onDeadCallback.
 */
class GameProxyWrapper(private val gameProxy: GameProxy) : GameProxy {
    var onDeadCallback: (() -> Unit)? = null

    override fun asBinder(): IBinder {
        // Throws ClassCastException if gameProxy is not also an IInterface.
        return (gameProxy as IInterface).asBinder()
    }

    override fun sendRequest(params: Map<Any?, Any?>?, type: Int, callback: GameCallback?) {
        try {
            this.gameProxy.sendRequest(params, type, callback)
        } catch (deadObject: DeadObjectException) {
            // Read once into a local so a concurrent reassignment cannot null it between the check
            // and the call.
            val onDeadCallback = this.onDeadCallback
            onDeadCallback?.invoke()
            Logger.error("DeadObjectException", "onStartRunime")
        }
    }


    /**
     * A dead remote during setConfig triggers onDeadCallback, just as sendRequest does.
     */
    override fun setConfig(config: Map<Any?, Any?>?) {
        try {
            this.gameProxy.setConfig(config)
        } catch (deadObject: DeadObjectException) {
            val onDeadCallback = this.onDeadCallback
            onDeadCallback?.invoke()
            Logger.error("DeadObjectException", "startGame")
        }
    }

    /**
     * Mode, message, resource and lifecycle calls to a dead remote are dropped and only logged.
     * The caller gets no signal.
     */
    override fun setMode(mode: Int) {
        try {
            this.gameProxy.setMode(mode)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "exit")
        }
    }

    override fun sendMessage(message: String?, params: Map<Any?, Any?>?, callbackKey: Int) {
        try {
            this.gameProxy.sendMessage(message, params, callbackKey)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "sendMessage")
        }
    }

    override fun addResource(p0: String?) {
        try {
            this.gameProxy.addResource(p0)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "addResource")
        }
    }

    override fun onResume() {
        try {
            this.gameProxy.onResume()
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onResume")
        }
    }

    override fun onPause() {
        try {
            this.gameProxy.onPause()
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onResume")
        }
    }

    override fun setStatus(status: Int) {
        try {
            this.gameProxy.setStatus(status)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onResume")
        }
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        try {
            this.gameProxy.onWindowFocusChanged(hasFocus)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWindowFocusChanged")
        }
    }

    /**
     * Network results, meaning RPC, WebSocket, HTTP and download, are lost silently if the remote
     * is gone. Nothing retries or queues them.
     */
    override fun onRpcBroadcast(p0: String?, p1: ByteArray?, p2: ByteArray?) {
        try {
            this.gameProxy.onRpcBroadcast(p0, p1, p2)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onRpcBroadcast")
        }
    }

    override fun onWebSocketOpen(p0: String?, p1: Int) {
        try {
            this.gameProxy.onWebSocketOpen(p0, p1)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWebSocketOpen")
        }
    }

    override fun onWebSocketText(p0: String?, p1: Int) {
        try {
            this.gameProxy.onWebSocketText(p0, p1)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWebSocketText")
        }
    }

    override fun onWebSocketBinary(p0: ByteArray?, p1: Int) {
        try {
            this.gameProxy.onWebSocketBinary(p0, p1)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWebSocketBinary")
        }
    }

    override fun onWebSocketFailure(p0: String?, p1: Int) {
        try {
            this.gameProxy.onWebSocketFailure(p0, p1)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWebSocketFailure")
        }
    }

    override fun onWebSocketClose(p0: String?, p1: Int) {
        try {
            this.gameProxy.onWebSocketClose(p0, p1)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onWebSocketClose")
        }
    }


    override fun onHttpResponse(p0: Int, p1: String?, p2: ByteArray?, p3: Int) {
        try {
            this.gameProxy.onHttpResponse(p0, p1, p2, p3)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onHttpResponse")
        }
    }

    override fun onHttpFailure(p0: String?, p1: Int) {
        try {
            this.gameProxy.onHttpFailure(p0, p1)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onHttpFailure")
        }
    }

    override fun onDownloadSuccess(p0: String?, p1: Boolean, p2: Int) {
        try {
            this.gameProxy.onDownloadSuccess(p0, p1, p2)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onDownloadSuccess")
        }
    }

    override fun onDownloadFailure(p0: String?, p1: Int) {
        try {
            this.gameProxy.onDownloadFailure(p0, p1)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onDownloadFailure")
        }
    }

    override fun onDownloadProgress(p0: Int, p1: Long, p2: Int) {
        try {
            this.gameProxy.onDownloadProgress(p0, p1, p2)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onDownloadProgress")
        }
    }

    /**
     * Input events to a dead remote are dropped after logging. The caller sees a normal return.
     */
    override fun onKeyDown(p0: Int, p1: KeyEvent?) {
        try {
            this.gameProxy.onKeyDown(p0, p1)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onKeyDown")
        }
    }

    override fun onKeyUp(p0: Int, p1: KeyEvent?) {
        try {
            this.gameProxy.onKeyUp(p0, p1)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onKeyUp")
        }
    }

    override fun sendTouchEvent(p0: MotionEvent?) {
        try {
            this.gameProxy.sendTouchEvent(p0)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onTouchEvent")
        }
    }

    override fun onKeyMultiple(p0: Int, p1: Int, p2: KeyEvent?) {
        try {
            this.gameProxy.onKeyMultiple(p0, p1, p2)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onKeyMultiple")
        }
    }

    override fun onKeyLongPress(p0: Int, p1: KeyEvent?) {
        try {
            this.gameProxy.onKeyLongPress(p0, p1)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onKeyLongPress")
        }
    }

    override fun sendGenericMotionEvent(p0: MotionEvent?) {
        try {
            this.gameProxy.sendGenericMotionEvent(p0)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onGenericMotionEvent")
        }
    }

    /**
     * Surface handoffs are dropped on a dead remote. The Surface is not released here.
     */
    override fun setOutputSurface(p0: Surface?) {
        try {
            this.gameProxy.setOutputSurface(p0)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onSurfaceCreate")
        }
    }

    override fun setPreviewSurface(p0: Surface?) {
        try {
            this.gameProxy.setPreviewSurface(p0)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onSurfaceChange")
        }
    }

    override fun setRenderSurface(p0: Surface?) {
        try {
            this.gameProxy.setRenderSurface(p0)
        } catch (e: DeadObjectException) {
            Logger.error("DeadObjectException", "onSurfaceDestroy")
        }
    }
}
