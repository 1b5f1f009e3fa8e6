/*
 * Runs a Unity player for one launcher and relays the host's calls and network events to the game
 * script. Android lifecycle and network callbacks are wrapped in small action objects and handed
 * to runWhenReady or postWhenStage. Each action fills the launcher's shared pendingJson and sends
 * it through UnityPlayBridge.callScript under a named script method. Initialization comes first:
 * init sets up the player once, detaches it from any earlier host, configures its surface,
 * registers listeners and then calls "startRuntime". After that, start calls "startGame". The
 * player is shared through UnityPlayBridge, so its surface is cleared only when no other launcher
 * registered with UnityLauncherManager is in a stage matching mask 0xb6.
 */
package app.launcher

import android.app.Activity
import android.graphics.PixelFormat
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import app.display.SurfaceUnityPlayer
import com.garvitor.unity3d.UnityLauncherManager
import com.garvitor.unity3d.UnityPlayBridge
import com.garvitor.unity3d.toUnityJson
import com.unity3d.player.IUnityPlayerLifecycleEvents

/**
 * Serves as its own stage listener and its own Unity lifecycle listener, so stage changes and
 * player unload or quit events come back to this instance.
 */
open class UnityLauncher : BaseUnityLauncher(), IUnityPlayerLifecycleEvents, StageListener {
    /**
     * Registers before any stage change can occur, so onStageChanged sees every transition,
     * including the first.
     */
    init { addStageListener(this) }

    /**
     * Acts only on a move to stage 0. For example, if another launcher sits at stage 0x04, then
     * 0x04 and 0xb6 gives 0x04, so the surface stays. At stage 0x08 the result is 0, so the
     * surface is cleared unless yet another launcher is active.
     */
    override fun onStageChanged(newStage: Int) {
        if (newStage != 0) return
        val player = UnityPlayBridge.unityPlayer ?: return
        // Another launcher still in one of the active stages keeps the shared player surface alive
        val hasActive = UnityLauncherManager.mLaunchers.any { it.instanceId != this.instanceId && (it.stage.get() and 0xb6) != 0 }
        if (!hasActive && player is SurfaceUnityPlayer) MainThreadDispatcher.runOnMain { player.clearSurface() }
    }

    /**
     * Sends the "exitGame" script call with a null payload for the given launcher.
     */
    private fun exitGame(launcher: UnityLauncher) {
        UnityPlayBridge.callScript(launcher.buildCallScript("exitGame", null))
    }

    /**
     * Asks the game script to exit, posted on the main queue.
     */
    override fun onCleanup() {
        MainThreadDispatcher.postToQueue { exitGame(this) }
    }

    /**
     * A null activity is reported as failure code 1 and nothing else runs; the callback is read
     * under the instance lock.
     */
    override fun init(activity: Activity?, params: Map<String, Any>) {
        if (activity == null) { synchronized(this) { callback }?.onInitFailure(1, "activity is null"); return }
        if (!UnityPlayBridge.isPlayerInit()) {
            // The player is initialized only once across launchers. The FakeUnityActivity wrapper
            // is tried first, and if constructing or initializing with it throws, the real
            // activity is used instead.
            runCatching { UnityPlayBridge.init(FakeUnityActivity(activity), true) }.getOrElse {
                UnityPlayBridge.init(activity, true)
            }
        }
        postWhenStage(1, 2, false) {
            // A missing or null gameName entry becomes an empty name.
            gameName = params["gameName"]?.toString() ?: ""
            // Built here but not run until the player has been detached from its previous parent
            // below.
            val exec = Runnable {
                // Only a real Boolean true turns statistics on; the string "true" or a missing key
                // leaves them off.
                if (params["prefStatisticEnable"] as? Boolean == true) initPerfStatistic()
                val unityPlayer = UnityPlayBridge.unityPlayer
                unityPlayer?.let { up ->
                    val useTextureView = params["useTextureView"] as? Boolean
                    (up as? SurfaceUnityPlayer)?.showSurface(useTextureView == true)
                    val transparent = params["transparentGLSurfaceView"] as? Boolean
                    logMessage(Log.INFO, "init, set transparent: $transparent")
                    // When the key is absent, the surface's current format or opacity is left as
                    // it is; SurfaceView and TextureView each take their own form of the setting.
                    transparent?.let { trans ->
                        when (val surface = up.surface) {
                            is SurfaceView -> {
                                if (trans) surface.holder.setFormat(PixelFormat.TRANSPARENT) else surface.holder.setFormat(PixelFormat.OPAQUE)
                            }
                            is TextureView -> { surface.isOpaque = !trans }
                        }
                    }
                    val surface = up.surface
                    // Applies to every SurfaceView whatever the transparency choice, keeping the
                    // surface in the normal view z-order.
                    if (surface is SurfaceView) { surface.setZOrderMediaOverlay(false); surface.setZOrderOnTop(false) }
                }
                logMessage(Log.INFO, "registerGameViewState")
                // Removing each listener before adding it keeps repeated init calls from stacking
                // duplicate registrations on the shared player.
                unityPlayer?.removeOnAttachStateChangeListener(attachListener)
                unityPlayer?.addOnAttachStateChangeListener(attachListener)
                unityPlayer?.removePlayerLifecycleEvent(this)
                unityPlayer?.addPlayerLifecycleEvent(this)
                // Sent through the queue after the listeners are in place. A failure here is only
                // logged, and no init failure reaches the callback.
                MainThreadDispatcher.postToQueue {
                    val method = "startRuntime"
                    try {
                        UnityPlayBridge.callScript(buildCallScript(method, params.toUnityJson(pendingJson)))
                    } catch (e: Exception) {
                        Logger.errorWithThrowable("UnityLauncher", "call init fail", e)
                    }
                }
            }
            val unityPlayer = UnityPlayBridge.unityPlayer
            // A SurfaceUnityPlayer is first cleared and taken from its last host; exec then runs
            // on the main thread for any player.
            if (unityPlayer is SurfaceUnityPlayer) MainThreadDispatcher.runOnMain {
                unityPlayer.clearSurface()
                try {
                    val parent = unityPlayer.parent
                    // Detaching lets the player be attached to the new host. An exception is
                    // logged and initialization still continues.
                    if (parent is ViewGroup) { logMessage(Log.INFO, "init, remove last parent"); parent.removeView(unityPlayer) }
                } catch (e: Exception) {
                    Logger.errorWithThrowable("UnityLauncher", "remove last parent error", e)
                }
                // Posting through the view queues exec on the main thread behind the messages
                // already waiting, so it runs after the clear and the removal.
                unityPlayer.post(exec)
            } else MainThreadDispatcher.runOnMain(exec)
        }
    }

    /**
     * Mirrors init's guard and reports a null activity through onStartFailure with code 1.
     */
    override fun start(activity: Activity?, params: Map<String, Any>) {
        if (activity == null) { synchronized(this) { callback }?.onStartFailure(1, "activity is null"); return }
        postWhenStage(4, 16, true) {
            val method = "startGame"
            // Params are serialized into the shared pendingJson, which then becomes the
            // "startGame" payload.
            val json = params.toUnityJson(pendingJson)
            UnityPlayBridge.callScript(buildCallScript(method, json))
        }
    }

    /**
     * Both return null until UnityPlayBridge holds a player.
     */
    override fun getView(): View? = UnityPlayBridge.unityPlayer
    override fun getSurface(): View? = UnityPlayBridge.unityPlayer?.surface
    override fun doExit() {}

    /**
     * Every host-to-game message and network event below is wrapped in an action and deferred
     * through runWhenReady rather than called directly.
     */
    override fun sendMessage(action: String, extra: Map<String, Any>, tag: Int) {
        runWhenReady(SendMessageAction(this, action, tag, extra))
    }

    override fun addResource(path: String) {
        runWhenReady(AddResourceAction(this, path))
    }

    /**
     * The statistics flag changes at once, while the player resume waits on postWhenStage. The
     * mask 182 is the same value as 0xb6 used in onStageChanged.
     */
    override fun onResume() {
        perfStatistic?.let { it.finished = false }
        postWhenStage(182, null, false, ResumeAction(this))
    }

    /**
     * Pause uses the same mask as resume, and the statistics flag is marked finished before the
     * pause is queued.
     */
    override fun onPause() {
        perfStatistic?.let { it.finished = true }
        postWhenStage(182, null, false, PauseAction(this))
    }

    /**
     * Mask 54 is 0x36, so it sets only bits that are also in 0xb6.
     */
    override fun onDestroy() {
        postWhenStage(54, 128, false, DestroyAction(this))
    }

    override fun onWindowFocusChanged(focused: Boolean) {
        runWhenReady(WindowFocusAction(this, focused))
    }

    override fun onRpcBroadcast(context: String, header: ByteArray, body: ByteArray) {
        runWhenReady(RpcBroadcastAction(this, context, header, body))
    }

    override fun onWebSocketOpen(protocol: String?, tag: Int) {
        runWhenReady(WebSocketOpenAction(this, tag, protocol))
    }

    override fun onWebSocketText(text: String, tag: Int) {
        runWhenReady(WebSocketTextAction(this, tag, text))
    }

    override fun onWebSocketBinary(binary: ByteArray, tag: Int) {
        runWhenReady(WebSocketBinaryAction(this, tag, binary))
    }

    override fun onWebSocketFailure(error: String?, tag: Int) {
        runWhenReady(WebSocketFailureAction(this, tag, error))
    }

    override fun onWebSocketClose(reason: String?, tag: Int) {
        runWhenReady(WebSocketCloseAction(this, tag, reason))
    }

    override fun onHttpResponse(status: Int, header: String?, body: ByteArray, tag: Int) {
        runWhenReady(HttpResponseAction(this, tag, status, header, body))
    }

    override fun onHttpFailure(reason: String?, tag: Int) {
        runWhenReady(HttpFailureAction(this, tag, reason))
    }

    override fun onDownloadSuccess(path: String, fromCache: Boolean, tag: Int) {
        runWhenReady(DownloadSuccessAction(this, tag, path, fromCache))
    }

    override fun onDownloadFailure(reason: String?, tag: Int) {
        runWhenReady(DownloadFailureAction(this, tag, reason))
    }

    override fun onDownloadProgress(download: Int, total: Long, tag: Int) {
        runWhenReady(DownloadProgressAction(this, tag, download, total))
    }

    /**
     * Wraps the call in a lambda instead of a named action; it does nothing if the player is gone
     * by the time it runs.
     */
    override fun onLowMemory() { runWhenReady { UnityPlayBridge.unityPlayer?.lowMemory() } }
    /**
     * After unload or quit the launcher deregisters itself, so the shared player sends it no
     * further lifecycle events.
     */
    override fun onUnityPlayerUnloaded() { logMessage(Log.INFO, "onUnityPlayerUnloaded"); UnityPlayBridge.unityPlayer?.removePlayerLifecycleEvent(this) }
    override fun onUnityPlayerQuitted() { logMessage(Log.INFO, "onUnityPlayerQuitted"); UnityPlayBridge.unityPlayer?.removePlayerLifecycleEvent(this) }

    /**
     * Forwards a business message as type, tag and body under the "callBusiness" script method.
     */
    class SendMessageAction(private val launcher: UnityLauncher, private val type: String, private val tag: Int, private val extra: Map<String, Any>) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("type", type)
                json.put("tag", tag)
                // The nested extra map is serialized into scratchJson, because pendingJson already
                // holds the outer object being built.
                json.put("body", extra.toUnityJson(scratchJson))
                UnityPlayBridge.callScript(buildCallScript("callBusiness", json))
            }
        }
    }

    class AddResourceAction(private val launcher: UnityLauncher, private val path: String) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("resPath", path)
                UnityPlayBridge.callScript(buildCallScript("addResource", json))
            }
        }
    }

    /**
     * Header and body bytes are decoded as UTF-8 text. Malformed sequences become replacement
     * characters rather than throwing.
     */
    class RpcBroadcastAction(private val launcher: UnityLauncher, private val context: String, private val header: ByteArray, private val body: ByteArray) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("context", context)
                json.put("header", String(header, Charsets.UTF_8))
                json.put("body", String(body, Charsets.UTF_8))
                UnityPlayBridge.callScript(buildCallScript("onRpcBroadcast", json))
            }
        }
    }

    /**
     * Each WebSocket action sends its socket tag, so the script can match the event to the
     * connection that asked for it.
     */
    class WebSocketOpenAction(private val launcher: UnityLauncher, private val tag: Int, private val protocol: String?) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("tag", tag); json.put("protocol", protocol)
                UnityPlayBridge.callScript(buildCallScript("onWebSocketOpen", json))
            }
        }
    }

    class WebSocketTextAction(private val launcher: UnityLauncher, private val tag: Int, private val text: String) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("tag", tag); json.put("text", text)
                UnityPlayBridge.callScript(buildCallScript("onWebSocketText", json))
            }
        }
    }

    class WebSocketBinaryAction(private val launcher: UnityLauncher, private val tag: Int, private val binary: ByteArray) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                // The bytes are decoded as UTF-8, as for RPC and HTTP bodies.
                json.put("tag", tag); json.put("binary", String(binary, Charsets.UTF_8))
                UnityPlayBridge.callScript(buildCallScript("onWebSocketBinary", json))
            }
        }
    }

    class WebSocketFailureAction(private val launcher: UnityLauncher, private val tag: Int, private val error: String?) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("tag", tag); json.put("error", error)
                UnityPlayBridge.callScript(buildCallScript("onWebSocketFailure", json))
            }
        }
    }

    class WebSocketCloseAction(private val launcher: UnityLauncher, private val tag: Int, private val reason: String?) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("tag", tag); json.put("reason", reason)
                UnityPlayBridge.callScript(buildCallScript("onWebSocketClose", json))
            }
        }
    }

    /**
     * Status, header and a UTF-8 decoded body go out together under "onHttpResponse".
     */
    class HttpResponseAction(private val launcher: UnityLauncher, private val tag: Int, private val status: Int, private val header: String?, private val body: ByteArray) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("tag", tag); json.put("status", status); json.put("header", header); json.put("body", String(body, Charsets.UTF_8))
                UnityPlayBridge.callScript(buildCallScript("onHttpResponse", json))
            }
        }
    }

    class HttpFailureAction(private val launcher: UnityLauncher, private val tag: Int, private val reason: String?) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("tag", tag); json.put("reason", reason)
                UnityPlayBridge.callScript(buildCallScript("onHttpFailure", json))
            }
        }
    }

    /**
     * The cache flag is sent under the key "from_cache", unlike the camelCase name of the field.
     */
    class DownloadSuccessAction(private val launcher: UnityLauncher, private val tag: Int, private val path: String, private val fromCache: Boolean) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("tag", tag); json.put("path", path); json.put("from_cache", fromCache)
                UnityPlayBridge.callScript(buildCallScript("onDownloadSuccess", json))
            }
        }
    }

    class DownloadFailureAction(private val launcher: UnityLauncher, private val tag: Int, private val reason: String?) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("tag", tag); json.put("reason", reason)
                UnityPlayBridge.callScript(buildCallScript("onDownloadFailure", json))
            }
        }
    }

    /**
     * Download is an Int while total is a Long, and both pass to the script unconverted.
     */
    class DownloadProgressAction(private val launcher: UnityLauncher, private val tag: Int, private val download: Int, private val total: Long) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                val json = pendingJson
                json.put("tag", tag); json.put("download", download); json.put("total", total)
                UnityPlayBridge.callScript(buildCallScript("onDownloadProgress", json))
            }
        }
    }

    /**
     * Resumes the player before restoring focus. PauseAction runs the reverse order.
     */
    class ResumeAction(private val launcher: UnityLauncher) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                logMessage(Log.INFO, "onResume")
                UnityPlayBridge.unityPlayer?.resume()
                UnityPlayBridge.unityPlayer?.windowFocusChanged(true)
            }
        }
    }

    /**
     * Drops focus first and only then pauses, mirroring ResumeAction.
     */
    class PauseAction(private val launcher: UnityLauncher) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                logMessage(Log.INFO, "onPause")
                UnityPlayBridge.unityPlayer?.windowFocusChanged(false)
                UnityPlayBridge.unityPlayer?.pause()
            }
        }
    }

    /**
     * Reports the stored error code and message first, then onCleanup queues the "exitGame" script
     * call.
     */
    class DestroyAction(private val launcher: UnityLauncher) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                postExitResult(errorCode, errorMessage); onCleanup()
            }
        }
    }

    /**
     * Logs the new focus state and passes it straight to the player, if one exists.
     */
    class WindowFocusAction(private val launcher: UnityLauncher, private val focused: Boolean) : () -> Unit {
        override fun invoke() {
            with(launcher) { logMessage(Log.INFO, "onWindowFocusChanged: $focused"); UnityPlayBridge.unityPlayer?.windowFocusChanged(focused) }
        }
    }
}
