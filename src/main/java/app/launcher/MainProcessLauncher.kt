/*
 * Runs a game in a separate service and relays calls both ways between the host and that service.
 * Host calls are posted under a stage check. They go straight to the proxy when its binder answers
 * a ping; otherwise they become tagged tasks that the worker thread queues. Calls from the game
 * arrive through the GameCallback stub given to startRuntime, and most become small task objects
 * for the host callback. The proxy reference, the ready flag and the pending queue are shared
 * state: onServiceConnected fills the first two and drains the queue, reset clears all three, and
 * init must run first because it supplies the context, params and view that the connection depends
 * on.
 */
package app.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.graphics.PixelFormat
import android.os.IBinder
import android.util.Log
import android.view.View
import app.bridge.CallbackHolder
import app.bridge.ServiceWaitingTask
import app.bridge.SurfaceViewCallback
import app.display.CallbackSurfaceView
import app.display.CallbackTextureView
import app.display.EventCallbackHost
import com.garvitor.mul.service.GameServiceManager
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Main-process launcher that forwards every call to the game behind a service
 * bound through [GameServiceManager].
 *
 * - [init] creates the game view and starts the game service.
 * - Calls made while no live proxy is available are kept in [pendingTasks] and
 *   run in order once [onServiceConnected] is called.
 * - [onCleanup] exits through the proxy when it is alive; otherwise it resets at
 *   once or queues the reset until the service connects.
 * - [reset] unbinds the service and clears the launcher state.
 */
class MainProcessLauncher : BaseUnityLauncher(), ServiceConnection, CallbackHolder {

    /**
     * Binder-side handle, written by onServiceConnected, onServiceDisconnected and reset, possibly
     * on different threads. Callers read it through aliveGameProxy, which also checks that the
     * binder still answers.
     */
    @Volatile
    var gameProxy: GameProxy? = null
    /**
     * Application context taken from the activity in init. It is needed both to start and to
     * unbind the service, and a full reset clears it.
     */
    var context: Context? = null
    /**
     * Created only when useTextureView is not true; at most one of the two view fields is set per
     * init.
     */
    var surfaceView: CallbackSurfaceView? = null
    /**
     * Created only when useTextureView is true.
     */
    var textureView: CallbackTextureView? = null
    /**
     * The params given to init, stored before the service is started and passed whole to
     * startRuntime once it connects.
     */
    var gameParams: Map<String, Any>? = null
    /**
     * True from the moment startRuntime returns until a full reset. onCleanup and runWhenConnected
     * use it to tell whether queued work will still be drained by a coming connection.
     */
    @Volatile
    var ready = AtomicBoolean(false)
    /**
     * Null when the param is missing or not a Boolean; getView and getSurface treat null like
     * false and return the surface view.
     */
    var useTextureView: Boolean? = false
    /**
     * Id returned by startService. It is passed to unbind, to exception reports and to crash
     * handling, and unbind gets -1 while it is still null.
     */
    var serviceId: Int? = null

    /**
     * Tasks waiting for the service, kept in call order. A replaceable task changes a queued entry
     * in place instead of adding a second one.
     */
    val pendingTasks = LinkedBlockingQueue<ServiceWaitingTask>()

    init {
        // Reaching stage 256 or 512 runs a full reset, which unbinds the service and drops all
        // queued work.
        addStageListener(object : StageListener {
            override fun onStageChanged(stage: Int) {
                if (stage == 256 || stage == 512) {
                    reset()
                }
            }
        })
    }

    override val logTag: String get() {
        // Example: instanceId 3 with no gameName gives "MainProcessUnityLauncher3_".
        return "MainProcessUnityLauncher$instanceId" + "_" + (gameName ?: "")
    }

    /**
     * Synchronized, so resets from the stage listener, onCleanup and a queued exit task run one
     * after another. With isClearAll false only the unbind happens, and the proxy, views and queue
     * are kept.
     */
    @Synchronized
    fun reset(isClearAll: Boolean = true) {
        // Unbinding needs the context, so a second call after a full reset skips the unbind.
        context?.let {
            val instanceSerId = serviceId ?: -1
            GameServiceManager.unbindService(it, this, instanceSerId)
        }
        if (isClearAll) {
            gameProxy = null
            surfaceView = null
            textureView = null
            context = null
            // Queued messages and lifecycle calls are dropped here, not delivered. Setting ready
            // to false makes a later onCleanup queue its reset again instead of running it at
            // once.
            pendingTasks.clear()
            ready.set(false)
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // Wraps the raw binder. The wrapper's onDeadCallback reports a start failure with code -1
        // on the worker thread when the binder dies.
        val handle = GameProxy.GameProxyStub.asInterface(service)
        val gameHandle = GameProxyWrapper(handle)
        gameHandle.onDeadCallback = {
            runOnWorker {
                postStartResult(-1, "service connection failed")
            }
        }
        // Assigned before startRuntime so callbacks that arrive during the request can already
        // reach the proxy through aliveGameProxy.
        gameProxy = gameHandle
        // gameParams was set in init before the service was started, so a connection that follows
        // init passes the init params through here unchanged.
        gameHandle.startRuntime(gameParams as Map<Any?, Any?>, instanceId, object : GameCallback.Stub() {
            // Init, ready, start and exit results go to the matching post methods directly; most
            // of the callbacks below are wrapped in a Tasks object and handed to runWhenReady
            // instead.
            override fun onInitSuccess() {
                logMessage(Log.INFO, "game proxy onInitSuccess")
                postInitResult(null, null)
            }

            override fun onInitFailure(errorCode: Int, errorMessage: String?) {
                logMessage(Log.INFO, "game proxy onInitFailure reason: $errorMessage code: $errorCode")
                postInitResult(errorCode, errorMessage)
            }

            override fun onReady() {
                logMessage(Log.INFO, "game proxy onReady")
                postReady()
            }

            override fun onStartSuccess() {
                logMessage(Log.INFO, "game proxy onStartSuccess")
                postStartResult(null, null)
            }

            override fun onStartFailure(errorCode: Int, errorMessage: String?) {
                logMessage(Log.INFO, "game proxy onStartFailure reason: $errorMessage code: $errorCode")
                postStartResult(errorCode, errorMessage)
            }

            override fun onExitSuccess() {
                logMessage(Log.INFO, "game proxy onExitSuccess")
                postGameExitResult(null, null)
            }

            override fun onExitFailure(errorCode: Int, errorMessage: String?) {
                logMessage(Log.INFO, "game proxy onExitFailure reason: $errorMessage, code: $errorCode")
                postGameExitResult(errorCode, errorMessage)
            }

            override fun onAddResourceSuccess(path: String?) {
                runWhenReady(Tasks.AddResourceSuccessTask(this@MainProcessLauncher, path))
            }

            override fun onAddResourceFailure(path: String?, errorCode: Int, errorMessage: String?) {
                runWhenReady(Tasks.AddResourceFailureTask(this@MainProcessLauncher, path, errorCode, errorMessage))
            }

            override fun receiveMessage(type: String?, extra: MutableMap<Any?, Any?>?, tag: Int, async: Boolean) {
                runWhenReady(Tasks.ReceiveMessageTask(this@MainProcessLauncher, type, extra, tag, async))
            }

            // The service waits for this return value, so the host callback is called directly
            // rather than through a task. An empty string comes back when there is no callback or
            // it returns null.
            override fun receiveMessageSync(type: String?, extra: MutableMap<Any?, Any?>?, tag: Int): String {
                return callback?.onReceiveMessageSync(type ?: "", extra as Map<String, Any>, tag) ?: ""
            }

            override fun reportException(type: Int, location: String?, message: String?, content: String?, extra: String?) {
                // The exception is recorded with GameServiceManager at once, apart from the
                // runWhenReady path that the host report takes.
                GameServiceManager.getNewGameException(type, location, message, content, serviceId)
                runWhenReady(Tasks.ReportExceptionTask(this@MainProcessLauncher, type, location, message, content, extra))
            }

            override fun reportStatistic(event: String?, extraJson: String?) {
                runWhenReady(Tasks.ReportStatisticTask(this@MainProcessLauncher, event, extraJson))
            }

            override fun sendRpc(context: String?, header: ByteArray?, body: ByteArray?) {
                runWhenReady(Tasks.SendRpcTask(this@MainProcessLauncher, context, header, body))
            }

            override fun openWebSocket(url: String?, protocol: String?, tag: Int) {
                runWhenReady(Tasks.OpenWebSocketTask(this@MainProcessLauncher, url, protocol, tag))
            }

            override fun sendWebSocketText(text: String?, tag: Int) {
                runWhenReady(Tasks.SendWebSocketTextTask(this@MainProcessLauncher, text, tag))
            }

            override fun sendWebSocketBinary(binary: ByteArray?, tag: Int) {
                runWhenReady(Tasks.SendWebSocketBinaryTask(this@MainProcessLauncher, binary, tag))
            }

            override fun closeWebSocket(tag: Int) {
                runWhenReady(Tasks.CloseWebSocketTask(this@MainProcessLauncher, tag))
            }

            override fun sendHttp(method: Int, url: String?, body: ByteArray?, header: String?, readTimeout: Int, writeTimeout: Int, connectTimeout: Int, tag: Int) {
                runWhenReady(Tasks.SendHttpTask(this@MainProcessLauncher, method, url, body, header, readTimeout, writeTimeout, connectTimeout, tag))
            }

            override fun cancelHttp(tag: Int) {
                runWhenReady(Tasks.CancelHttpTask(this@MainProcessLauncher, tag))
            }

            override fun downloadFile(url: String?, tag: Int) {
                runWhenReady(Tasks.DownloadFileTask(this@MainProcessLauncher, url, tag))
            }

            override fun onCrashHappen(stackTrace: String?, message: String?, hasStarBanner: Boolean): Boolean {
                // Logs the message, reports the crash according to the current stage, and always
                // answers the service with false.
                Logger.error("UnityLauncher", "onCrashHappen" + message)
                handleCrash()
                return false
            }

            override fun onGetFpsCallback(fps: Int, frameCount: Int) {
                // Records only when init created perfStatistic because prefStatisticEnable was
                // true.
                perfStatistic?.recordFps(fps, frameCount)
            }
        })
        // Set only after startRuntime returns. From here on, onCleanup resets at once instead of
        // queueing a reset that nothing would drain.
        ready.set(true)
        logMessage(Log.INFO, "init, game service connected, queue: " + pendingTasks.size)
        // Drains until poll returns null, so tasks that another thread offers while the loop runs
        // are executed as well. Each action runs on the thread that called onServiceConnected,
        // after ready has been set.
        var task = pendingTasks.poll()
        while (task != null) {
            logMessage(Log.INFO, "execute queue task:" + task.tag)
            Logger.info("ServiceWaitingTask", "execute tag:" + task.tag)
            task.action?.run()
            task = pendingTasks.poll()
        }
        logMessage(Log.INFO, "init, game service queue task finish")
    }

    /**
     * Chooses the result channel by stage, each with code 4: stage 2 fails init, 16 fails start,
     * and 32 or 128 fails exit. In any other stage only GameServiceManager is told. Example: a
     * crash in stage 16 gives postStartResult(4, "Game Service Crash").
     */
    fun handleCrash() {
        when (stage.get()) {
            2 -> postInitResult(4, "Game Service Crash")
            16 -> postStartResult(4, "Game Service Crash")
            32, 128 -> postGameExitResult(4, "Game Service Crash")
        }
        GameServiceManager.onGameProcessCrash(serviceId)
    }

    /**
     * An exit that the game process reports. From the stages in which an in-process game may ask to
     * exit (2, 4, 16, 32), the launcher first moves to EXITING, as postViewDetachCheck does, so
     * onExitResult takes the result.
     */
    private fun postGameExitResult(errorCode: Int?, msg: String?) {
        runOnWorker {
            // 54 is 2|4|16|32. Example: in stage 16, 16 and 54 is 16, so the stage becomes 128
            // before the result is posted; in stage 128 the mask gives 0 and the stage is left as
            // it is.
            if ((stage.get() and 54) != 0) setStage(128)
            postExitResult(errorCode, msg)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // A disconnect counts as a crash. ready stays true, so runWhenConnected keeps queueing
        // without draining until a new connection makes aliveGameProxy non-null again.
        logMessage(Log.INFO, "game service disconnected")
        gameProxy = null
        handleCrash()
    }

    override fun onCleanup() {
        // An alive proxy is told to exit. The reset then comes from the stage listener or a
        // later disconnect, not from here.
        val gameHandle = aliveGameProxy()
        if (gameHandle != null) {
            gameHandle.exit(instanceId)
        } else {
            if (ready.get()) {
                reset()
            } else {
                runWhenConnected(ServiceWaitingTask("exit", true) { reset() })
            }
        }
    }

    override fun init(activity: Activity?, params: Map<String, Any>) {
        // Without an activity, the host callback, read under the launcher lock, gets init failure
        // code 1 and nothing else is set up.
        if (activity == null) {
            synchronized(this) {
                callback
            }?.onInitFailure(1, "activity is null")
            return
        }
        // All setup below runs through postWhenStage with stages 1 and 2.
        postWhenStage(1, 2) {
            this@MainProcessLauncher.context = activity.applicationContext

            // Compared with true, so only a Boolean true enables statistics; a String "true" does
            // not.
            if (params["prefStatisticEnable"] == true) {
                initPerfStatistic(false)
            }
            useTextureView = params["useTextureView"] as? Boolean
            // Set before the view and the service exist, so that logTag and startService already
            // see the name.
            gameName = params["gameName"]?.toString() ?: ""

            gameParams = params
            if (useTextureView == true) {
                logMessage(Log.INFO, "create texture view")
                textureView = CallbackTextureView(activity)
            } else {
                logMessage(Log.INFO, "create surface view")
                surfaceView = CallbackSurfaceView(activity)
            }
            // The service start is posted to the new view rather than run here, so it runs from
            // that view's message queue.
            Runnable {
                logMessage(Log.INFO, "init, game service start")
                val surfaceViewCallback = SurfaceViewCallback().apply {
                    // The view gets the launcher only through a WeakReference, so holding the
                    // callback does not keep the launcher reachable.
                    this.targetRef = WeakReference(this@MainProcessLauncher)
                    this.ready.set(true)
                }
                val mView = getView()
                if (mView is EventCallbackHost) {
                    mView.setEventCallback(surfaceViewCallback)
                }
                // The launcher itself is the ServiceConnection, so onServiceConnected and
                // onServiceDisconnected of this class receive the binding.
                serviceId = GameServiceManager.startService(this@MainProcessLauncher.context!!, gameName ?: "", this@MainProcessLauncher)
                // A missing or non-Boolean key leaves the pixel format and opacity unchanged.
                // Example: true on a texture view sets isOpaque to false, and true on a surface
                // view sets PixelFormat.TRANSPARENT.
                val transparentGLSurfaceView = params["transparentGLSurfaceView"] as? Boolean
                if (transparentGLSurfaceView != null) {
                    if (useTextureView != true) {
                        if (transparentGLSurfaceView) {
                            surfaceView?.holder?.setFormat(PixelFormat.TRANSPARENT)
                        } else {
                            surfaceView?.holder?.setFormat(PixelFormat.OPAQUE)
                        }
                    } else {
                        textureView?.isOpaque = !transparentGLSurfaceView
                    }
                }
                val mainProcessView = getView()
                logMessage(Log.INFO, "registerGameViewState")
                // Removing first keeps attachListener from being registered twice on the same
                // view.
                mainProcessView?.removeOnAttachStateChangeListener(attachListener)
                mainProcessView?.addOnAttachStateChangeListener(attachListener)
                perfStatistic?.finished = false
                // Sends the resume once the stage check passes. If the service has not connected
                // yet, the resume is queued.
                postWhenStage(182, block = ResumeRunnable(this@MainProcessLauncher))
            }.let {
                getView()?.post(it)
            }
        }
    }

    /**
     * Shared by init and onResume. Its queued task uses the tag resume_pause, the same tag as
     * onPause, so before a connection only the last pause or resume survives. Example: onPause
     * then onResume before connecting leave one task, at the pause's place in the queue, that
     * calls onResume.
     */
    class ResumeRunnable(val processLauncher: MainProcessLauncher) : () -> Unit{
        override fun invoke() {
            val gameProxy = processLauncher.aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onResume()
            } else {
                processLauncher.runWhenConnected(ServiceWaitingTask("resume_pause", true) {
                        // The proxy is looked up again when the task runs, since queued actions
                        // run later and possibly on another thread.
                        processLauncher.aliveGameProxy()?.onResume()
                })
            }
        }
    }

    override fun start(activity: Activity?, params: Map<String, Any>) {
        postWhenStage(4, 16) {
            // Unlike the calls below, nothing is queued here. The params are sent only if the proxy
            // is alive now.
            aliveGameProxy()?.startGame(params)
        }
    }

    override fun doExit() {
        // Reports exit success at once, without asking the service.
        postExitResult(null, null)
    }

    override fun getView(): View? {
        return if (useTextureView == true) textureView else surfaceView
    }

    override fun getSurface(): View? {
        // Same choice as getView.
        return if (useTextureView == true) textureView else surfaceView
    }

    /**
     * Uses a non-replaceable tag, so every message sent before the connection is delivered, in
     * call order.
     */
    override fun sendMessage(action: String, extra: Map<String, Any>, tag: Int) {
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.sendMessage(action, extra, tag)
            } else {
                runWhenConnected(ServiceWaitingTask("message", false) {
                    aliveGameProxy()?.sendMessage(action, extra, tag)
                })
            }
        }
    }

    override fun addResource(path: String) {
        // Non-replaceable, so each path added before the connection is sent to the service.
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.addResource(path)
            } else {
                runWhenConnected(ServiceWaitingTask("add_resource", false) {
                    aliveGameProxy()?.addResource(path)
                })
            }
        }
    }

    override fun onResume() {
        // Clears the finished flag that onPause set before the resume goes out.
        perfStatistic?.finished = false
        postWhenStage(182,
            block = ResumeRunnable(this)
        )
    }

    override fun onPause() {
        // Marks perfStatistic finished before the pause is sent.
        perfStatistic?.finished = true
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onPause()
            } else {
                runWhenConnected(ServiceWaitingTask("resume_pause", true) {
                    aliveGameProxy()?.onPause()
                })
            }
        }
    }

    override fun onDestroy() {
        // Posted with stages 182 and 128, unlike the single-stage forwarders around it.
        postWhenStage(182, 128) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onDestroy(instanceId)
            } else {
                // Replaceable, so repeated destroy calls before connect send onDestroy once.
                runWhenConnected(ServiceWaitingTask("destroy", true) {
                    aliveGameProxy()?.onDestroy(instanceId)
                })
            }
        }
    }

    override fun onWindowFocusChanged(focused: Boolean) {
        // Replaceable, so a service that connects later receives only the most recent focus state.
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onWindowFocusChanged(focused)
            } else {
                runWhenConnected(ServiceWaitingTask("focus_change", true) {
                    aliveGameProxy()?.onWindowFocusChanged(focused)
                })
            }
        }
    }

    override fun onLowMemory() {
    }

    override fun onRpcBroadcast(context: String, header: ByteArray, body: ByteArray) {
        // Non-replaceable, so each broadcast waits in order for the service.
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onRpcBroadcast(context, header, body)
            } else {
                runWhenConnected(ServiceWaitingTask("rpc_broadcast", false) {
                    aliveGameProxy()?.onRpcBroadcast(context, header, body)
                })
            }
        }
    }

    override fun onWebSocketOpen(protocol: String?, tag: Int) {
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onWebSocketOpen(protocol, tag)
            } else {
                runWhenConnected(ServiceWaitingTask("websocket_open", false) {
                    aliveGameProxy()?.onWebSocketOpen(protocol, tag)
                })
            }
        }
    }

    override fun onWebSocketText(text: String, tag: Int) {
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onWebSocketText(text, tag)
            } else {
                runWhenConnected(ServiceWaitingTask("websocket_text", false) {
                    aliveGameProxy()?.onWebSocketText(text, tag)
                })
            }
        }
    }

    override fun onWebSocketBinary(binary: ByteArray, tag: Int) {
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onWebSocketBinary(binary, tag)
            } else {
                runWhenConnected(ServiceWaitingTask("websocket_binary", false) {
                    aliveGameProxy()?.onWebSocketBinary(binary, tag)
                })
            }
        }
    }

    override fun onWebSocketFailure(error: String?, tag: Int) {
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onWebSocketFailure(error, tag)
            } else {
                runWhenConnected(ServiceWaitingTask("websocket_failure", false) {
                    aliveGameProxy()?.onWebSocketFailure(error, tag)
                })
            }
        }
    }

    override fun onWebSocketClose(reason: String?, tag: Int) {
        // Gated by runWhenReady, not by a postWhenStage check like the neighbouring forwarders.
        runWhenReady {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onWebSocketClose(reason, tag)
            } else {
                runWhenConnected(ServiceWaitingTask("websocket_close", false) {
                    aliveGameProxy()?.onWebSocketClose(reason, tag)
                })
            }
        }
    }

    override fun onHttpResponse(status: Int, header: String?, body: ByteArray, tag: Int) {
        // Responses are queued without replacement, one task per call.
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onHttpResponse(status, header, body, tag)
            } else {
                runWhenConnected(ServiceWaitingTask("http_response", false) {
                    aliveGameProxy()?.onHttpResponse(status, header, body, tag)
                })
            }
        }
    }

    override fun onHttpFailure(reason: String?, tag: Int) {
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onHttpFailure(reason, tag)
            } else {
                runWhenConnected(ServiceWaitingTask("http_failure", false) {
                    aliveGameProxy()?.onHttpFailure(reason, tag)
                })
            }
        }
    }

    override fun onDownloadSuccess(path: String, fromCache: Boolean, tag: Int) {
        // Goes through the same alive-or-queue path as the other forwarders.
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onDownloadSuccess(path, fromCache, tag)
            } else {
                runWhenConnected(ServiceWaitingTask("download_success", true) {
                    aliveGameProxy()?.onDownloadSuccess(path, fromCache, tag)
                })
            }
        }
    }

    override fun onDownloadFailure(reason: String?, tag: Int) {
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onDownloadFailure(reason, tag)
            } else {
                runWhenConnected(ServiceWaitingTask("download_failure", true) {
                    aliveGameProxy()?.onDownloadFailure(reason, tag)
                })
            }
        }
    }

    override fun onDownloadProgress(download: Int, total: Long, tag: Int) {
        // Replaceable: before a connection, repeated progress calls share one queue entry and only
        // the latest values are sent. Example: progress 10 and then 60 of 100 leave one task that
        // sends 60.
        postWhenStage(182) {
            val gameProxy = aliveGameProxy()
            if (gameProxy != null) {
                gameProxy.onDownloadProgress(download, total, tag)
            } else {
                runWhenConnected(ServiceWaitingTask("download_progress", true) {
                    aliveGameProxy()?.onDownloadProgress(download, total, tag)
                })
            }
        }
    }

    /**
     * Exposes the proxy to the bridge, with the same alive check; the result is null once the
     * binder is gone.
     */
    override fun getHandle(): GameProxy? = aliveGameProxy()

    /**
     * Goes through runWhenConnected, so tasks from the bridge follow the same replace-or-append
     * rule.
     */
    override fun postWaitingTask(task: ServiceWaitingTask) {
        // Tasks from the bridge go through runWhenConnected, so they follow the same
        // replace-or-append rule.
        runWhenConnected(task)
    }

    /** Returns the bound proxy only while its binder is alive and answers a ping. */
    fun aliveGameProxy(): GameProxy? {
        // A proxy whose service has died makes this return null, even while the field still holds
        // it until onServiceDisconnected clears it.
        val binder = gameProxy?.asBinder()
        if (binder != null && binder.isBinderAlive && binder.pingBinder()) {
            return gameProxy
        }
        logMessage(Log.INFO, "GetGameProxy == null")
        return null
    }

    /**
     * enqueueTask runs inside runOnWorker, so the scan for a matching tag and the offer both
     * happen there, not on the calling thread. A service that connected meanwhile has drained the
     * queue already, so what is queued then runs at once.
     */
    fun runWhenConnected(task: ServiceWaitingTask) {
        // Both the tag scan and the offer run on the worker thread, not on the calling thread. If
        // the service has already connected and drained the queue, whatever is queued now runs at
        // once.
        runOnWorker {
            enqueueTask(task, this)
            if (ready.get() && aliveGameProxy() != null) {
                // generateSequence stops at the first null poll, so the queue is emptied,
                // including tasks added while it drains.
                generateSequence { pendingTasks.poll() }.forEach { it.action?.run() }
            }
        }
    }

    /**
     * Adapters that turn calls from the game service into host callback calls. A null String
     * becomes "" and a null ByteArray becomes an empty array, and nothing runs when callback is
     * null.
     */
    object Tasks {

        /**
         * Keeps the launcher and the reported path until runWhenReady invokes it.
         */
        class AddResourceSuccessTask(
            private val processLauncher: MainProcessLauncher,
            private val path: String?
        ) : () -> Unit {
            override fun invoke() {
                postAddResourceSuccess()
            }

            private fun postAddResourceSuccess() {
                // Posts again to the worker, so the host hears of the resource on that thread
                // whatever thread invoked the task.
                processLauncher.runOnWorker {
                    processLauncher.callback?.onAddResourceSuccess(
                        path ?: ""
                    )
                }
            }
        }

        class AddResourceFailureTask(
            private val processLauncher: MainProcessLauncher,
            private val path: String?,
            private val errorCode: Int,
            private val errorMessage: String?
        ) : () -> Unit {
            override fun invoke() {
                postAddResourceFailure()
            }

            private fun postAddResourceFailure() {
                // Like the success task, it hops to the worker; a null path becomes "", while the
                // code and message pass through unchanged.
                processLauncher.runOnWorker {
                    processLauncher.callback?.onAddResourceFailure(
                        path ?: "",
                        errorCode,
                        errorMessage
                    )
                }
            }
        }


        class ReceiveMessageTask(
            private val processLauncher: MainProcessLauncher,
            private val type: String?,
            private val extra: Map<Any?, Any?>?,
            private val tag: Int,
            private val async: Boolean
        ) : () -> Unit {
            override fun invoke() {
                // extra reaches the host through an unchecked cast to Map<String, Any>; tag and
                // async pass through unchanged.
                processLauncher.callback?.onReceiveMessage(
                    type ?: "",
                    extra as Map<String, Any>,
                    tag,
                    async
                )
            }
        }


        class ReportExceptionTask(
            private val processLauncher: MainProcessLauncher,
            private val type: Int,
            private val location: String?,
            private val message: String?,
            private val content: String?,
            private val extra: String?
        ) : () -> Unit {
            override fun invoke() {
                // Every nullable text field becomes "" before the host sees it, so the host never
                // gets null here.
                processLauncher.callback?.onReportException(
                    type,
                    location ?: "",
                    message ?: "",
                    content ?: "",
                    extra ?: ""
                )
            }
        }


        class ReportStatisticTask(
            private val processLauncher: MainProcessLauncher,
            private val event: String?,
            private val extraJson: String?
        ) : () -> Unit {
            override fun invoke() {
                processLauncher.callback?.onReportStatistic(event ?: "", extraJson ?: "")
            }
        }


        class SendRpcTask(
            private val processLauncher: MainProcessLauncher,
            private val context: String?,
            private val header: ByteArray?,
            private val body: ByteArray?
        ) : () -> Unit {
            override fun invoke() {
                // Missing header or body become zero-length arrays rather than null.
                processLauncher.callback?.sendRpc(
                    context ?: "",
                    header ?: ByteArray(0),
                    body ?: ByteArray(0)
                )
            }
        }


        class OpenWebSocketTask(
            private val processLauncher: MainProcessLauncher,
            private val url: String?,
            private val protocol: String?,
            private val tag: Int
        ) : () -> Unit {
            override fun invoke() {
                // A missing url or protocol is sent to the host as an empty string.
                processLauncher.callback?.openWebSocket(
                    url ?: "",
                    protocol ?: "",
                    tag
                )
            }
        }


        class SendWebSocketTextTask(
            private val processLauncher: MainProcessLauncher,
            private val text: String?,
            private val tag: Int
        ) : () -> Unit {
            override fun invoke() {
                processLauncher.callback?.sendWebSocketText(text ?: "", tag)
            }
        }


        class SendWebSocketBinaryTask(
            private val processLauncher: MainProcessLauncher,
            private val binary: ByteArray?,
            private val tag: Int
        ) : () -> Unit {
            override fun invoke() {
                processLauncher.callback?.sendWebSocketBinary(
                    binary ?: ByteArray(0),
                    tag
                )
            }
        }


        class CloseWebSocketTask(
            private val processLauncher: MainProcessLauncher,
            private val tag: Int
        ) : () -> Unit {
            override fun invoke() {
                processLauncher.callback?.closeWebSocket(tag)
            }
        }


        class SendHttpTask(
            private val processLauncher: MainProcessLauncher,
            private val method: Int,
            private val url: String?,
            private val body: ByteArray?,
            private val header: String?,
            private val readTimeout: Int,
            private val writeTimeout: Int,
            private val connectTimeout: Int,
            private val tag: Int
        ) : () -> Unit {
            override fun invoke() {
                // Method code, timeouts and tag are passed through unchanged; only url, body and
                // header get defaults.
                processLauncher.callback?.sendHttp(
                    method,
                    url ?: "",
                    body ?: ByteArray(0),
                    header ?: "",
                    readTimeout,
                    writeTimeout,
                    connectTimeout,
                    tag
                )
            }
        }


        class CancelHttpTask(
            private val processLauncher: MainProcessLauncher,
            private val tag: Int
        ) : () -> Unit {
            override fun invoke() {
                // Only the tag is needed to identify which request the host should cancel.
                processLauncher.callback?.cancelHttp(tag)
            }
        }


        class DownloadFileTask(
            private val processLauncher: MainProcessLauncher,
            private val url: String?,
            private val tag: Int
        ) : () -> Unit {
            override fun invoke() {
                processLauncher.callback?.downloadFile(url ?: "", tag)
            }
        }
    }

    companion object {
        /**
         * A replaceable task overwrites the action of the first queued task with
         * the same tag; any other task is appended to the queue.
         */
        private fun enqueueTask(task: ServiceWaitingTask, launcher: MainProcessLauncher) {
            // Starts by assuming an append; only a replaceable task that finds a matching tag
            // turns it off.
            var enqueue = true
            if (task.replaceable) {
                // The iterator of a LinkedBlockingQueue is weakly consistent, so tasks offered or
                // polled by other threads during the scan do not make it throw.
                for (it in launcher.pendingTasks) {
                    if (it.tag == task.tag) {
                        // The first match keeps its place in the queue, and only its action is
                        // swapped. Matching is by tag string only, so any earlier call with the
                        // same tag is overwritten.
                        it.action = task.action
                        enqueue = false
                        break
                    }
                }
            }
            if (enqueue) {
                launcher.pendingTasks.offer(task)
            }
        }
    }
}
