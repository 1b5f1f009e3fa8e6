/*
 * Tracks a Unity game launcher's lifecycle as a single-bit stage code in an atomic integer, moving
 * it through init, start and exit and reporting each outcome to the registered callback.
 * Subclasses report outcomes through the post* methods, which queue work on MainThreadDispatcher.
 * There, onInitResult, onStartResult and onExitResult check for the expected stage before
 * advancing it, and every failure or finished exit ends at stage 0, which clears the stage
 * listeners. Messages from the Unity side enter through handleJsMessage: one kind is answered on
 * the calling thread, and the rest are queued and routed by method name to the callback. The
 * callback is read and written under the instance lock, while mScriptObject is filled and then
 * emptied again by buildCallScript.
 */
package app.launcher

import android.util.Log
import android.view.View
import app.fps.FpsReporter
import com.garvitor.unity3d.GameConstants
import com.garvitor.unity3d.IGameLauncher
import com.garvitor.unity3d.UnityLauncherManager
import com.garvitor.unity3d.toUnityJson
import com.garvitor.unity3d.toUnityMap
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base class for Unity game launchers.
 */
abstract class BaseUnityLauncher : IGameLauncher {

    /**
     * Taken from the manager's shared counter at construction, so each new launcher gets the next
     * value; it appears in logTag and as launcher_id in built scripts.
     */
    override val instanceId: Int = UnityLauncherManager.instanceIdCreator.getAndIncrement()

    /**
     * May be null, in which case every `?.` notification below is silently dropped; it is read
     * only inside synchronized(this).
     */
    internal var callback: IGameLauncher.ILauncherCallback? = null

    // Stage values: 1 NONE, 2 INIT, 4 INIT_SUCCESS, 8 INIT_FAIL, 16 STARTING, 32 START_SUCCESS,
    // 64 START_FAIL, 128 EXITING, 256 EXIT_SUCCESS, 512 EXIT_FAIL, 0 DESTROY
    val stage = AtomicInteger(1)

    // Reused JSON objects
    val mScriptObject: JSONObject = JSONObject()
    val pendingJson: JSONObject = JSONObject()
    val scratchJson: JSONObject = JSONObject()
    override var gameName: String? = null

    // Error info
    var errorCode: Int? = null
    /**
     * Together with errorCode, holds a failure recorded by init, start or view detach;
     * onExitResult prefers these stored values over the ones passed to it.
     */
    var errorMessage: String? = null

    // Performance statistics
    var perfStatistic: FpsReporter? = null

    /**
     * A copy-on-write list, so setStage can iterate it while another thread adds a listener; the
     * list is emptied when the stage reaches 0.
     */
    private val listeners: CopyOnWriteArrayList<StageListener> by lazy { CopyOnWriteArrayList<StageListener>() }

    init {
        logMessage(Log.INFO, "launcher init version[1.6.0-aar-SNAPSHOT]")
        // Registration happens during construction, before any subclass initialisation runs.
        UnityLauncherManager.addLauncher(this)
    }

    /**
     * Meant for the game view; on detach it unregisters itself and triggers postViewDetachCheck.
     */
    val attachListener = AttachStateListener(this)

    /**
     * Synchronized to pair with the synchronized(this) reads, so worker-thread readers see a
     * replaced callback.
     */
    @Synchronized
    override fun setCallback(callback: IGameLauncher.ILauncherCallback?) {
        this.callback = callback
    }

    override fun exit() {
        // From NONE, the stage moves straight to EXITING and reports code 3. onExitResult then
        // sees 128 with no stored error, so finalErrorCode is 3, the stage becomes 512,
        // onExitFailure(3, "game not init") fires, and the stage ends at 0.
        if (stage.compareAndSet(1, 128)) {
            postExitResult(errorCode = 3, msg = "game not init")
        } else {
            // Every other stage is inspected on the queue, so it reflects results queued earlier.
            runOnWorker(Runnable {
                when (stage.get()) {
                    // Switching to EXITING first makes onInitResult and onStartResult drop late
                    // results, because they require exactly 2 or 16. Nothing here reports the
                    // exit; it is reported only when postExitResult is called.
                    2, 4, 16, 32 -> {
                        setStage(128)
                        onCleanup()
                        doExit()
                    }
                    // After a failed init or start, the stored error is reused, and onExitResult
                    // gives it priority over these same arguments.
                    8, 64 -> {
                        setStage(128)
                        postExitResult(errorCode, errorMessage)
                    }
                    // When the launcher is already destroyed, the failure is reported without
                    // changing the stage, and a null errorCode becomes 0. A repeated exit while
                    // still EXITING matches no branch and does nothing.
                    0 -> {
                        synchronized(this) { callback }?.onExitFailure(errorCode ?: 0, errorMessage)
                    }
                }
            })
        }
    }

    /** Performs the SDK-specific exit. */
    abstract fun doExit()

    /**
     * Runs [block] on the worker thread only while the current stage matches [waitStage].
     * @param waitStage bit mask of the stages in which the block may run
     * @param newStage stage to switch to before running the block, or null to keep the current one
     * @param useWorkThread whether the block is posted again to the worker queue
     * @param block code to run
     */
    fun postWhenStage(
        waitStage: Int,
        newStage: Int? = null,
        useWorkThread: Boolean = false,
        block: () -> Unit
    ) {
        // The stage is tested when the runnable runs, not when it is posted. For example, with
        // waitStage 182 and stage 8, 8 and 182 gives 0, so only the warning is logged and the
        // block is dropped.
        runOnWorker(Runnable {
            if ((stage.get() and waitStage) != 0) {
                if (newStage != null) {
                    // Read only for the log line.
                    val previousStage = stage.get()
                    setStage(newStage)
                    logMessage(Log.INFO, "launcher set new stage: ${StageNames.nameOf(newStage)}, last: ${StageNames.nameOf(previousStage)}")
                }
                if (useWorkThread) {
                    // The block is queued a second time, so it runs after work already queued, and
                    // the stage is not tested again at that point.
                    MainThreadDispatcher.postToQueue(Runnable { runBlockSafely(block) })
                } else {
                    runBlockSafely(block)
                }
            } else {
                logMessage(Log.WARN, "launcher is not available, match: $waitStage, current: ${StageNames.nameOf(stage.get())}, target: ${StageNames.nameOf(newStage)}")
            }
        })
    }

    /**
     * Catches Exception so that a failing block is only logged and does not escape the queued
     * runnable.
     */
    private fun runBlockSafely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Logger.errorWithThrowable(TAG, "run block throw exception", e)
        }
    }

    /**
     * Delivers the init result on the worker thread.
     */
    fun postInitResult(errorCode: Int?, msg: String?) {
        // Like the other post* methods, this only queues the handler, which ignores the result
        // unless the stage still matches.
        runOnWorker(Runnable { onInitResult(errorCode, msg) })
    }

    /**
     * Delivers the start result on the worker thread.
     */
    fun postStartResult(errorCode: Int?, msg: String?) {
        runOnWorker(Runnable { onStartResult(errorCode, msg) })
    }

    /**
     * Delivers the exit result on the worker thread.
     */
    fun postExitResult(errorCode: Int?, msg: String?) {
        runOnWorker(Runnable { onExitResult(errorCode, msg) })
    }

    /**
     * Delivers the ready notification on the worker thread.
     */
    fun postReady() {
        runOnWorker(Runnable { onReady() })
    }

    /**
     * Runs the block while the launcher is in INIT, INIT_SUCCESS, STARTING, START_SUCCESS or EXITING.
     */
    fun runWhenReady(block: () -> Unit) {
        // 182 is 2+4+16+32+128, the INIT, INIT_SUCCESS, STARTING, START_SUCCESS and EXITING bits.
        postWhenStage(
            waitStage = 182,
            newStage = null,
            useWorkThread = true,
            block = block
        )
    }

    /**
     * Runs code on the worker thread.
     */
    fun runOnWorker(run: Runnable) {
        MainThreadDispatcher.postToQueue(run)
    }

    // ===== Messages =====

    /**
     * Handles a message from the Unity side.
     */
    fun handleJsMessage(messageJsonString: String): String? {
        // INIT, INIT_SUCCESS, STARTING, START_SUCCESS or EXITING
        if ((stage.get() and 0xb6) != 0) {
            // The message is parsed only when the stage matches 0xb6 (182); otherwise "" is
            // returned untouched. A missing params becomes an empty object, so the lookups give ""
            // or 0 and tag defaults to 0.
            val js: JSONObject = messageJsonString.toUnityJson()
            val params = js.optJSONObject("params") ?: JSONObject()
            val method = js.optString("method")
            val tag = params.optInt("tag")
            // Only callBusinessSync is answered on the caller's thread, returning the callback's
            // reply or null without a callback. Every other method is queued, and "" is returned
            // at once.
            if (method == "callBusinessSync") {
                val msgType = params.optString("type")
                val body = params.optJSONObject("body")
                return synchronized(this) { callback }?.onReceiveMessageSync(msgType, body.toUnityMap(), tag)
            } else {
                MainThreadDispatcher.postToQueue(Runnable {
                    dispatchMessage(method, params, tag)
                })
            }
        }
        return ""
    }

    /**
     * Unknown method names match no branch and are ignored. Missing fields arrive as "" from
     * optString and 0 from optInt.
     */
    private fun dispatchMessage(method: String?, msgJson: JSONObject, tag: Int) {
        when (method) {
            "reportException" -> {
                val type = msgJson.optInt("type")
                val location = msgJson.optString("location")
                val msg = msgJson.optString("message")
                val detail = msgJson.optString("content")
                val extra = msgJson.optString("extra")
                synchronized(this) { callback }?.onReportException(type, location, msg, detail, extra)
            }
            "callBusiness" -> {
                val msgType = msgJson.optString("type")
                val body = msgJson.optJSONObject("body")
                synchronized(this) { callback }?.onReceiveMessage(msgType, body.toUnityMap(), tag, true)
            }
            "openWebSocket" -> {
                val openUrl = msgJson.optString("url")
                val protocol = msgJson.optString("protocol")
                synchronized(this) { callback }?.openWebSocket(openUrl, protocol, tag)
            }
            "closeWebSocket" -> {
                synchronized(this) { callback }?.closeWebSocket(tag)
            }
            "sendWebSocketBinary" -> {
                val binary = msgJson.optString("binary")
                // The string is sent on as its UTF-8 bytes, as is.
                val bytes = binary.toByteArray(Charsets.UTF_8)
                synchronized(this) { callback }?.sendWebSocketBinary(bytes, tag)
            }
            "sendWebSocketText" -> {
                val content = msgJson.optString("text")
                synchronized(this) { callback }?.sendWebSocketText(content, tag)
            }
            "getGameFpsInfo" -> {
                reportFps(msgJson)
            }
            "sendHttp" -> {
                val sendUrl = msgJson.optString("url")
                val sendType = msgJson.optString("http_method")
                val header = msgJson.optString("header")
                val body = msgJson.optString("body")
                val bytes = body.toByteArray(Charsets.UTF_8)
                val readTimeout = msgJson.optInt("read_timeout")
                val writeTimeout = msgJson.optInt("write_timeout")
                val connectTimeout = msgJson.optInt("connect_timeout")
                // The HTTP method name is turned into a code by GameConstants; absent timeouts are
                // passed as 0.
                synchronized(this) { callback }?.sendHttp(
                    GameConstants.toHttpMethodCode(sendType), sendUrl, bytes, header,
                    readTimeout, writeTimeout, connectTimeout, tag
                )
            }
            "cancelHttp" -> {
                synchronized(this) { callback }?.cancelHttp(tag)
            }
            "downloadFile" -> {
                val sendUrl = msgJson.optString("url")
                synchronized(this) { callback }?.downloadFile(sendUrl, tag)
            }
            "sendRpc" -> {
                // The path comes from the "context" key, the header and body go out as UTF-8
                // bytes, and no tag is passed.
                val path = msgJson.optString("context")
                val header = msgJson.optString("header")
                val bytes = header.toByteArray(Charsets.UTF_8)
                val body = msgJson.optString("body")
                val bodyBytes = body.toByteArray(Charsets.UTF_8)
                synchronized(this) { callback }?.sendRpc(path, bytes, bodyBytes)
            }
        }
    }

    // ===== Logging =====

    fun logMessage(priority: Int, msg: String?) {
        // Dropped when the manager has no logger, and a null msg is logged as "".
        UnityLauncherManager.logger?.onMessage(priority, logTag, msg ?: "")
    }

    /**
     * For example, instanceId 3 with no gameName gives "UnityLauncher3_".
     */
    open val logTag: String
        get() = TAG + instanceId + "_" + gameName.orEmpty()

    // ===== Results =====

    private fun onInitResult(errCode: Int?, msg: String?) {
        // Only an INIT stage accepts the result. On failure, listeners see 8 and then 0, after
        // which they are cleared.
        if (stage.get() != 2) return
        if (errCode == null) {
            setStage(4)
            synchronized(this) { callback }?.onInitSuccess()
        } else {
            errorCode = errCode
            errorMessage = msg
            setStage(8)
            synchronized(this) { callback }?.onInitFailure(errCode, msg)
            setStage(0)
        }
    }

    private fun onStartResult(errCode: Int?, msg: String?) {
        // Same pattern as onInitResult, but it requires STARTING (16).
        if (stage.get() != 16) return
        if (errCode == null) {
            setStage(32)
            synchronized(this) { callback }?.onStartSuccess()
        } else {
            errorCode = errCode
            errorMessage = msg
            setStage(64)
            synchronized(this) { callback }?.onStartFailure(errCode, msg)
            setStage(0)
        }
    }

    private fun onReady() {
        synchronized(this) { callback }?.onReady()
    }

    private fun onExitResult(errorCode: Int?, msg: String?) {
        if (stage.get() != 128) return
        // A stored error wins. If both the stored and passed codes are null, the exit succeeds,
        // and "unknown" is used only when no message exists on a failure.
        val finalErrorCode = this.errorCode ?: errorCode
        val finalMsg = this.errorMessage ?: msg ?: "unknown"
        if (finalErrorCode == null) {
            setStage(256)
            synchronized(this) { callback }?.onExitSuccess()
        } else {
            setStage(512)
            synchronized(this) { callback }?.onExitFailure(finalErrorCode, finalMsg)
        }
        // Both outcomes end at DESTROY, which clears the listeners.
        setStage(0)
    }

    // ===== Performance statistics =====

    fun initPerfStatistic(enableFps: Boolean = true) {
        Logger.debug(TAG, "createPerfStatistic")
        val statistic = FpsReporter(instanceId, enableFps)
        statistic.resultCallback = { eventKey, reportJson ->
            synchronized(this) { callback }?.onReportStatistic(eventKey, reportJson)
        }
        // Registered as a stage listener, so it immediately receives the current stage unless that
        // stage is NONE.
        addStageListener(statistic)
        this.perfStatistic = statistic
    }

    protected open fun onCleanup() {}

    // ===== Lifecycle =====

    override fun onPause() {
        // Has no effect unless initPerfStatistic has run.
        perfStatistic?.finished = true
    }

    override fun onResume() {
        perfStatistic?.finished = false
    }

    // ===== Helpers =====

    protected fun buildCallScript(method: String, params: JSONObject?): String {
        // Writes into the shared mScriptObject and serialises it. It then empties params, params'
        // body and mScriptObject in place, so the caller's params object comes back empty.
        // Emptying mScriptObject keeps an earlier call's params key out of a later call made with
        // null params.
        mScriptObject.put("launcher_id", instanceId)
        mScriptObject.put("method", method)
        if (params != null) {
            mScriptObject.put("params", params)
        }
        val script = mScriptObject.toString()
        if (params != null && params.has("body")) {
            recycleJson(params.optJSONObject("body"))
        }
        recycleJson(params)
        recycleJson(mScriptObject)
        return script
    }

    open fun reportFps(msgJson: JSONObject) {
        perfStatistic?.let { statistic ->
            runCatching {
                // getInt throws when fps or frameCount is missing or not numeric, and runCatching
                // drops such a report.
                statistic.recordFps(msgJson.getInt("fps"), msgJson.getInt("frameCount"))
            }
        }
    }

    // ===== View detach handling =====

    class AttachStateListener(private val launcher: BaseUnityLauncher) :
        View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
        }

        override fun onViewDetachedFromWindow(view: View) {
            launcher.logMessage(Log.INFO, "onViewDetachedFromWindow")
            // Removing itself means it fires only once per registration.
            view.removeOnAttachStateChangeListener(this)
            launcher.postViewDetachCheck()
        }
    }

    fun postViewDetachCheck() {
        // After 100 ms, the check acts on the stage at that time. INIT and STARTING get failed
        // results with code 1. INIT_SUCCESS and START_SUCCESS switch to EXITING and store code 1,
        // so the exit reports failure. EXITING gets an exit failure, and other stages are left
        // alone. This posts on queueHandler directly, not through postToQueue.
        MainThreadDispatcher.queueHandler.postDelayed(Runnable {
            when (stage.get()) {
                2 -> {
                    onCleanup()
                    postInitResult(errorCode = 1, msg = "game view detach")
                }
                4, 32 -> {
                    setStage(128)
                    errorCode = 1
                    errorMessage = "game view detach"
                    onCleanup()
                    postExitResult(errorCode = 1, msg = "game view detach")
                }
                16 -> {
                    onCleanup()
                    postStartResult(errorCode = 1, msg = "game view detach")
                }
                128 -> {
                    postExitResult(errorCode = 1, msg = "game view detach")
                }
            }
        }, 100L)
    }

    /**
     * Setting the current value again does nothing. Listeners run on the calling thread, and at 0
     * they are notified before the list is cleared.
     */
    fun setStage(newStage: Int) {
        val current = stage.get()
        if (current != newStage) {
            stage.set(newStage)
            Logger.info(TAG, "onGameStageChange:$newStage and gid=$gameName")
            listeners.forEach {
                it.onStageChanged(newStage)
            }
            if (newStage == 0) {
                listeners.clear()
            }
        }
    }

    fun addStageListener(listener: StageListener) {
        listeners.add(listener)
        // A late listener gets the current stage at once, except NONE (1).
        if (stage.get() != 1) {
            listener.onStageChanged(stage.get())
        }
    }

    /**
     * Keys are removed through the iterator so the same instance can be refilled; null is ignored,
     * and failures are only logged.
     */
    protected fun recycleJson(json: JSONObject?) {
        if (json == null) return
        try {
            val keys = json.keys()
            while (keys.hasNext()) {
                keys.next()
                keys.remove()
            }
        } catch (ex: Exception) {
            Logger.errorWithThrowable(TAG, "recycle json error", ex)
        }
    }

    object StageNames {
        /**
         * Maps single-bit stage codes to names for logs; null (such as a missing target stage) or
         * any other value gives "unknown".
         */
        fun nameOf(stage: Int?): String = when (stage) {
            1 -> "NONE"
            2 -> "INIT"
            4 -> "INIT_SUCCESS"
            8 -> "INIT_FAIL"
            16 -> "STARTING"
            32 -> "START_SUCCESS"
            64 -> "START_FAIL"
            128 -> "EXITING"
            256 -> "EXIT_SUCCESS"
            512 -> "EXIT_FAIL"
            0 -> "DESTROY"
            else -> "unknown"
        }
    }

    companion object {
        private const val TAG = "UnityLauncher"
    }
}
