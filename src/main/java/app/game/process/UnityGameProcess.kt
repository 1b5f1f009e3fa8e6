/*
 * Bridges game-control calls to a Unity runtime. Each call is either sent to the current
 * SubProcessLauncher or, for input events, to the Unity player. Apart from startGame and onResult,
 * the work runs in blocks posted through MainThreadDispatcher.runOnMain, so changes to the runtime
 * field and the surface flags happen in the order the calls arrive. startRuntime must come first:
 * it builds the launcher, queues its init task and stores it in runtime. Later calls read that
 * field and do nothing while it is null. The runtimeStarted and playerShown flags together decide
 * when the surface callbacks show, change or hide the player.
 */
package app.game.process

import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import app.bridge.CallbackWrapper
import app.bridge.SubProcessLauncher
import app.bridge.UnityProcessHelper
import app.crash.ResultListener
import app.launcher.GameCallback
import app.launcher.GameProxy
import app.launcher.Logger
import app.launcher.MainThreadDispatcher
import app.launcher.UnityLauncher
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The raw maps are cast to Map<String, Any> without checking key or value types, so a bad key only
 * fails later, where it is used as a String.
 */
@Suppress("UNCHECKED_CAST")
class UnityGameProcess : GameProxy.GameProxyStub(), ResultListener {

    /**
     * Written on the main thread but read directly on the calling thread in startGame, hence
     * volatile.
     */
    @Volatile
    @JvmField
    var runtime: SubProcessLauncher? = null

    /**
     * Set true when a runtime is built and false on exit. The surface callbacks show, change and
     * hide the player only while it is true.
     */
    @JvmField
    val runtimeStarted = AtomicBoolean(false)
    /**
     * True from a show until the next hide. compareAndSet on this flag makes each show and each
     * hide happen once per change of state.
     */
    @JvmField
    val playerShown = AtomicBoolean(false)

    /**
     * rawMap must be non-null, because onStartRuntime casts it to a non-null Map and that cast
     * throws on null.
     */
    override fun startRuntime(
        rawMap: Map<Any?, Any?>?,
        instanceId: Int,
        callback: GameCallback?
    ) {
        // The previous runtime is exited in the same block on the main thread that builds the
        // replacement, so a start posted just before this one is exited too.
        MainThreadDispatcher.runOnMain {
            // The old launcher is exited here, but the field keeps pointing at it until the new
            // launcher is assigned at the end of onStartRuntime.
            runtime?.exit()
            onStartRuntime(instanceId, callback, rawMap)
        }
    }

    private fun onStartRuntime(
        instanceId: Int,
        callback: GameCallback?,
        rawMap: Map<Any?, Any?>?
    ) {
        Logger.info("UnityGameProcess", "onStartRuntime")
        // The flag is raised before the launcher is built. A surface callback posted after this
        // block can then show the player even if the init task has not run yet.
        runtimeStarted.set(true)
        val launcher = SubProcessLauncher(instanceId)
        // A null callback leaves mainProcessCallback null, and a non-null one is wrapped in
        // CallbackWrapper.
        launcher.mainProcessCallback = callback?.let(::CallbackWrapper)
        val extra = rawMap as Map<String, Any>
        launcher.logMessage(Log.INFO, "onStartRuntime")
        launcher.postWhenStage(1, 2, true, SubProcessLauncher.InitRuntimeTask(extra, launcher))
        // This is published last, after the init task is queued. startGame reads this field off
        // the main thread, so a call made before this line reaches the previous launcher or none.
        runtime = launcher
    }

    /**
     * This runs on the calling thread rather than the main thread. With no runtime published yet,
     * the call is dropped, so startGame has to follow a completed startRuntime.
     */
    override fun startGame(rawMap: Map<Any?, Any?>?) {
        Logger.info("UnityGameProcess", "onStartGame")
        runtime?.let { launcher ->
            val extra = rawMap as Map<String, Any>
            launcher.logMessage(Log.INFO, "onStartGame")
            launcher.postWhenStage(4, 16, true, SubProcessLauncher.StartGameTask(launcher, extra))
        }
    }

    /**
     * Clearing runtimeStarted first makes any later onSurfaceDestroyed a no-op. runtime is not set
     * to null, so calls after exit still reach the exited launcher.
     */
    override fun exit(instanceId: Int) {
        Logger.info("UnityGameProcess", "onExit")
        // Runs on the main thread after a start posted before it, so it exits the runtime that
        // start builds.
        MainThreadDispatcher.runOnMain {
            runtimeStarted.set(false)
            // The launcher is exited whatever instanceId is, but the player is hidden only for a
            // match. For example, exit(3) with mainInstanceId 3 exits and hides, while exit(5)
            // exits without hiding.
            runtime?.exit()
            val current = runtime
            if (current != null && current.mainInstanceId == instanceId) {
                hidePlayer(true)
            }
        }
    }

    /**
     * A null type becomes an empty string, and the message is dropped if no runtime exists when
     * the posted block runs.
     */
    override fun sendMessage(
        type: String?,
        rawMap: Map<Any?, Any?>?,
        tag: Int
    ) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.SendMessageAction(
                        launcher = launcher,
                        type = type.orEmpty(),
                        tag = tag,
                        extra = rawMap as Map<String, Any>
                    )
                )
            }
        }
    }

    /**
     * A null path becomes an empty string.
     */
    override fun addResource(path: String?) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(UnityLauncher.AddResourceAction(launcher, path.orEmpty()))
            }
        }
    }

    /**
     * perfStatistic.finished is cleared on resume and set on pause, before the action is queued.
     * If there is no perfStatistic, the flag is skipped but the action is still posted.
     */
    override fun onResume() {
        MainThreadDispatcher.runOnMain {
            Logger.info("UnityGameProcess", "onResume")
            runtime?.let { launcher ->
                launcher.perfStatistic?.finished = false
                launcher.postWhenStage(
                    182, null, false, UnityLauncher.ResumeAction(launcher)
                )
            }
        }
    }

    override fun onPause() {
        MainThreadDispatcher.runOnMain {
            Logger.info("UnityGameProcess", "onPause")
            runtime?.let { launcher ->
                launcher.perfStatistic?.finished = true
                launcher.postWhenStage(
                    182, null, false, UnityLauncher.PauseAction(launcher)
                )
            }
        }
    }

    /**
     * Unlike exit, this does nothing at all when the id does not match. The runtime field and
     * runtimeStarted are left unchanged either way.
     */
    override fun onDestroy(instanceId: Int) {
        MainThreadDispatcher.runOnMain {
            val current = runtime
            // Destroys only the runtime whose mainInstanceId matches, and requests for any other
            // instance are ignored.
            if (current != null && current.mainInstanceId == instanceId) {
                runtime?.let { launcher ->
                    launcher.postWhenStage(
                        54, 128, false, UnityLauncher.DestroyAction(launcher)
                    )
                }
            }
        }
    }

    override fun onWindowFocusChanged(isFocused: Boolean) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(UnityLauncher.WindowFocusAction(launcher, isFocused))
            }
        }
    }

    /**
     * Null strings become empty strings and null arrays become empty arrays, so the broadcast
     * action always receives non-null values.
     */
    override fun onRpcBroadcast(
        context: String?,
        header: ByteArray?,
        body: ByteArray?
    ) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.RpcBroadcastAction(
                        launcher = launcher,
                        context = context.orEmpty(),
                        header = header ?: ByteArray(0),
                        body = body ?: ByteArray(0)
                    )
                )
            }
        }
    }

    /**
     * Each WebSocket callback passes its tag through unchanged together with its payload, with
     * nulls replaced by an empty string or array.
     */
    override fun onWebSocketOpen(protocol: String?, tag: Int) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.WebSocketOpenAction(launcher, tag, protocol.orEmpty())
                )
            }
        }
    }

    override fun onWebSocketText(
        text: String?,
        tag: Int
    ) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.WebSocketTextAction(launcher, tag, text.orEmpty())
                )
            }
        }
    }

    override fun onWebSocketBinary(
        binary: ByteArray?,
        tag: Int
    ) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.WebSocketBinaryAction(launcher, tag, binary ?: ByteArray(0))
                )
            }
        }
    }

    override fun onWebSocketFailure(error: String?, tag: Int) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.WebSocketFailureAction(launcher, tag, error.orEmpty())
                )
            }
        }
    }

    override fun onWebSocketClose(reason: String?, tag: Int) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.WebSocketCloseAction(launcher, tag, reason.orEmpty())
                )
            }
        }
    }

    /**
     * status is passed as given, while a null header or body becomes empty.
     */
    override fun onHttpResponse(
        status: Int,
        header: String?,
        body: ByteArray?,
        tag: Int
    ) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.HttpResponseAction(
                        launcher = launcher,
                        tag = tag,
                        status = status,
                        header = header.orEmpty(),
                        body = body ?: ByteArray(0)
                    )
                )
            }
        }
    }

    override fun onHttpFailure(reason: String?, tag: Int) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.HttpFailureAction(launcher, tag, reason.orEmpty())
                )
            }
        }
    }

    /**
     * fromCache and the numeric progress values pass through untouched. Only the string is
     * defaulted to empty.
     */
    override fun onDownloadSuccess(path: String?, fromCache: Boolean, tag: Int) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.DownloadSuccessAction(launcher, tag, path.orEmpty(), fromCache)
                )
            }
        }
    }

    override fun onDownloadFailure(reason: String?, tag: Int) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.DownloadFailureAction(launcher, tag, reason.orEmpty())
                )
            }
        }
    }

    override fun onDownloadProgress(download: Int, total: Long, tag: Int) {
        MainThreadDispatcher.runOnMain {
            runtime?.let { launcher ->
                launcher.runWhenReady(
                    UnityLauncher.DownloadProgressAction(launcher, tag, download, total)
                )
            }
        }
    }

    /**
     * Input events skip the launcher and go straight to the player returned by awaitUnityPlayer.
     * If that is null, the event is dropped. runtimeStarted and playerShown are not checked for
     * input.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) {
        MainThreadDispatcher.runOnMain {
            UnityProcessHelper.awaitUnityPlayer()?.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?) {
        MainThreadDispatcher.runOnMain {
            UnityProcessHelper.awaitUnityPlayer()?.onKeyUp(keyCode, event)
        }
    }

    override fun sendTouchEvent(event: MotionEvent?) {
        MainThreadDispatcher.runOnMain {
            UnityProcessHelper.awaitUnityPlayer()?.onTouchEvent(event)
        }
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?) {
        MainThreadDispatcher.runOnMain {
            UnityProcessHelper.awaitUnityPlayer()?.onKeyMultiple(keyCode, repeatCount, event)
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?) {
        MainThreadDispatcher.runOnMain {
            UnityProcessHelper.awaitUnityPlayer()?.onKeyLongPress(keyCode, event)
        }
    }

    override fun sendGenericMotionEvent(event: MotionEvent?) {
        MainThreadDispatcher.runOnMain {
            UnityProcessHelper.awaitUnityPlayer()?.onGenericMotionEvent(event)
        }
    }

    /**
     * After a hide resets playerShown, the next create shows the player again. For example,
     * created, then destroyed, then created again gives show, hide, show. Two creates with no
     * destroy between them give one show.
     */
    override fun onSurfaceCreated(surface: Surface?) {
        MainThreadDispatcher.runOnMain {
            Logger.info("UnityGameProcess", "onSurfaceCreate")
            // 仅在运行时已启动且播放器尚未显示时显示一次
            if (runtimeStarted.get() && playerShown.compareAndSet(false, true)) {
                Logger.info("UnityGameProcess", "able player")
                UnityProcessHelper.awaitUnityPlayer()?.show(surface)
            }
        }
    }

    /**
     * A change before any show, or after a hide, is ignored, so the player only ever receives
     * surfaces once it is shown.
     */
    override fun onSurfaceChanged(surface: Surface?) {
        MainThreadDispatcher.runOnMain {
            Logger.info("UnityGameProcess", "onSurfaceChange")
            if (runtimeStarted.get() && playerShown.get()) {
                UnityProcessHelper.awaitUnityPlayer()?.change(surface)
            }
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        MainThreadDispatcher.runOnMain {
            Logger.info("UnityGameProcess", "onSurfaceDestroy")
            // Hides only while the runtime is started. After exit has cleared the flag, exit
            // hides the player itself.
            hidePlayer(runtimeStarted.get())
        }
    }

    /**
     * This runs on the caller's thread and reads the volatile runtime directly. With no runtime,
     * or no callback found by that name, the crash report is dropped. The arguments are passed in
     * a different order: stackTrace, message, hasStarBanner.
     */
    override fun onResult(hasStarBanner: Boolean, stackTrace: String, message: String) {
        runtime?.findCallback("onCrashHappen")?.onCrashHappen(stackTrace, message, hasStarBanner)
    }

    /**
     * Both exit and onSurfaceDestroyed call this on the main thread. A false argument does
     * nothing. A true argument hides the player only if it is currently shown, so repeated calls
     * hide it once.
     */
    fun hidePlayer(isActiveRuntime: Boolean) {
        if (isActiveRuntime && playerShown.compareAndSet(true, false)) {
            Logger.info("UnityGameProcess", "disable player")
            UnityProcessHelper.awaitUnityPlayer()?.hide()
        }
    }
}
