/*
 * Drives a game runtime from a sub-process and relays every launcher event it raises back to a
 * callback that the main process supplies. Construction installs a forwarding ILauncherCallback,
 * and each forwarded event first goes through findCallback, which drops it when no main-process
 * callback is set or its binder is dead or unresponsive. init and start do not call the script
 * bridge directly; they hand InitRuntimeTask and StartGameTask to postWhenStage, and those tasks
 * send the "startRuntime" and "startGame" scripts.
 */
package app.bridge

import android.app.Activity
import android.os.Process
import android.util.Log
import app.launcher.GameCallback
import app.launcher.UnityLauncher
import com.garvitor.unity3d.IGameLauncher
import com.garvitor.unity3d.UnityPlayBridge
import com.garvitor.unity3d.toUnityJson
import org.json.JSONObject

/**
 * mainInstanceId is reported as instanceId and is also built into the log tag.
 */
class SubProcessLauncher(val mainInstanceId: Int) : UnityLauncher() {
    /**
     * Stays null until assigned from outside; until then findCallback drops every forwarded event.
     */
    var mainProcessCallback: GameCallback? = null

    override val instanceId: Int get() = mainInstanceId

    /**
     * gameName is only set by InitRuntimeTask, so earlier logs end in an underscore, e.g. instance
     * 3 in pid 1234 logs as "SubProcessUnityLauncher3_1234_".
     */
    override val logTag: String get() = "SubProcessUnityLauncher${mainInstanceId}_${Process.myPid()}_${gameName ?: ""}"

    override fun init(activity: Activity?, params: Map<String, Any>) {
        logMessage(Log.INFO, "onStartRuntime")
        // The work is deferred as an InitRuntimeTask rather than run here; the activity argument
        // is not used.
        postWhenStage(1, 2, true, InitRuntimeTask(params, this))
    }

    /**
     * The callback field is assigned only by initCallbackForwarder, so the callback passed here is
     * not stored.
     */
    override fun setCallback(callback: IGameLauncher.ILauncherCallback?) {

    }

    override fun start(activity: Activity?, params: Map<String, Any>) {
        logMessage(Log.INFO, "onStartGame")
        postWhenStage(4, 16, true, StartGameTask(this, params))
    }

    override fun reportFps(msgJson: JSONObject) {
        // runCatching swallows a missing or non-integer "fps" or "frameCount" key as well as any
        // exception from the remote call, so an FPS report never propagates an error.
        runCatching {
            findCallback("onGetFpsCallback")?.onGetFpsCallback(msgJson.getInt("fps"), msgJson.getInt("frameCount"))
        }
    }

    /**
     * tag only labels the log line; returning null instead of throwing lets every forwarder skip
     * the event with a safe call.
     */
    fun findCallback(tag: String): GameCallback? {
        if (mainProcessCallback == null) {
            logMessage(Log.INFO, "mainProcessCallback == null " + stage.get())
            return null
        }
        val binder = mainProcessCallback!!.asBinder()
        // isBinderAlive is checked before pingBinder, and any failed check turns into a null
        // result.
        if (binder == null || !binder.isBinderAlive || !binder.pingBinder()) {
            logMessage(Log.INFO, "GameServiceLauncher GET CALLBACK == NULL stage:" + stage.get() + ",tag:" + tag)
            return null
        }
        return mainProcessCallback
    }

    fun initCallbackForwarder() {
        // Each event is relayed one-to-one; the game's messages and reports go to receiveMessage,
        // receiveMessageSync, reportException and reportStatistic.
        callback = object : IGameLauncher.ILauncherCallback {
            override fun onInitSuccess() {
                findCallback("onInitSuccess")?.onInitSuccess()
            }

            override fun onInitFailure(code: Int, message: String?) {
                findCallback("onInitFailure")?.onInitFailure(code, message)
            }

            override fun onReady() {
                findCallback("onReady")?.onReady()
            }

            override fun onStartSuccess() {
                findCallback("onStartSuccess")?.onStartSuccess()
            }

            override fun onStartFailure(code: Int, message: String?) {
                findCallback("onStartFailure")?.onStartFailure(code, message)
            }

            override fun onExitSuccess() {
                findCallback("onExitSuccess")?.onExitSuccess()
            }

            override fun onExitFailure(code: Int, message: String?) {
                findCallback("onExitFailure")?.onExitFailure(code, message)
            }

            override fun onAddResourceSuccess(path: String) {
                findCallback("onAddResourceSuccess")?.onAddResourceSuccess(path)
            }

            override fun onAddResourceFailure(path: String, code: Int, message: String?) {
                findCallback("onAddResourceFailure")?.onAddResourceFailure(path, code, message)
            }

            override fun onReceiveMessage(
                type: String,
                extra: Map<String, Any>,
                tag: Int,
                async: Boolean
            ) {
                // The main-process method names drop the "on" prefix for messages and reports, so
                // a rename on either side must be matched here.
                findCallback("receiveMessage")?.receiveMessage(type, extra, tag, async)
            }

            override fun onReceiveMessageSync(
                type: String,
                extra: Map<String, Any>,
                tag: Int
            ): String? {
                // If no live callback exists, the game receives null as the synchronous reply.
                return findCallback("receiveMessageSync")?.receiveMessageSync(type, extra, tag)
            }

            override fun onReportException(
                type: Int, location: String, message: String, content: String, extra: String
            ) {
                findCallback("reportException")?.reportException(type, location, message, content, extra)
            }

            override fun onReportStatistic(event: String, extraJson: String) {
                findCallback("reportStatistic")?.reportStatistic(event, extraJson)
            }

            override fun sendRpc(
                context: String,
                header: ByteArray,
                body: ByteArray
            ) {
                findCallback("sendRpc")?.sendRpc(context, header, body)
            }

            override fun openWebSocket(
                url: String,
                protocol: String?,
                tag: Int
            ) {
                findCallback("openWebSocket")?.openWebSocket(url, protocol, tag)
            }

            override fun sendWebSocketText(
                text: String,
                tag: Int
            ) {
                findCallback("sendWebSocketText")?.sendWebSocketText(text, tag)
            }

            override fun sendWebSocketBinary(
                binary: ByteArray,
                tag: Int
            ) {
                findCallback("sendWebSocketBinary")?.sendWebSocketBinary(binary, tag)
            }

            override fun closeWebSocket(tag: Int) {
                findCallback("closeWebSocket")?.closeWebSocket(tag)
            }

            override fun sendHttp(
                method: Int,
                url: String,
                body: ByteArray,
                header: String,
                readTimeout: Int,
                writeTimeout: Int,
                connectTimeout: Int,
                tag: Int
            ) {
                findCallback("sendHttp")?.sendHttp(
                    method,
                    url,
                    body,
                    header,
                    readTimeout,
                    writeTimeout,
                    connectTimeout,
                    tag
                )
            }

            override fun cancelHttp(tag: Int) {
                findCallback("cancelHttp")?.cancelHttp(tag)
            }

            override fun downloadFile(
                url: String,
                tag: Int
            ) {
                findCallback("downloadFile")?.downloadFile(url, tag)
            }
        }
    }

    /**
     * Runs at construction, so forwarding is in place before init or start can queue any task.
     */
    init {
        initCallbackForwarder()
    }

    /**
     * Implemented as a function object so it can be queued now and invoked later with the params
     * captured at init time.
     */
    class InitRuntimeTask(private val params: Map<String, Any>, private val launcher: SubProcessLauncher) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                // Only a Boolean true enables statistics; a string "true" or a missing key leaves
                // them off.
                if (params["prefStatisticEnable"] == true) {
                    initPerfStatistic()
                }
                // A missing key yields an empty name; any other value is converted with toString,
                // so the log tag picks up the name from here on.
                gameName = params["gameName"]?.toString() ?: ""
                UnityPlayBridge.callScript(buildCallScript("startRuntime", params.toUnityJson(pendingJson)))
            }
        }
    }

    class StartGameTask(private val launcher: SubProcessLauncher, private val params: Map<String, Any>) : () -> Unit {
        override fun invoke() {
            with(launcher) {
                // Sends the start parameters with the same JSON conversion as startRuntime, but
                // does not touch gameName or statistics.
                UnityPlayBridge.callScript(buildCallScript("startGame", params.toUnityJson(pendingJson)))
            }
        }
    }
}
