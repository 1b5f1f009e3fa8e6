package com.garvitor.unity3d

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.launcher.MainThreadDispatcher
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper and lets the library's queue thread work until [done] holds. */
fun waitUntil(what: String, timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(MainThreadDispatcher.queueHandler.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(5)
    }
    fail("timed out waiting for $what")
}

/** Lets both loopers finish what is queued now. */
fun settle() {
    repeat(3) {
        shadowOf(MainThreadDispatcher.queueHandler.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The host's part: once init has taken the game view from any earlier host, puts it on screen.
 */
fun show(activity: Activity, view: View?) {
    settle()
    (view?.parent as? ViewGroup)?.removeView(view)
    activity.setContentView(view)
    settle()
}

/** Plays the host's logger: keeps every line as "priority/tag: message", with any throwable. */
fun captureLog(): MutableList<String> = CopyOnWriteArrayList<String>().also { lines ->
    GameLauncherInstance.setLogger(object : UnityLauncherManager.ILogger {
        override fun onMessage(priority: Int, tag: String, msg: String) { lines += "$priority/$tag: $msg" }
        override fun onMessage(priority: Int, tag: String, msg: String, throwable: Throwable) { lines += "$priority/$tag: $msg $throwable" }
    })
}

/** Plays the game's script: keeps every message the library sends it. */
class GameScript : UnityPlayInterface {
    val messages = CopyOnWriteArrayList<JSONObject>()

    override fun CallScript(message: String) {
        messages.add(JSONObject(message))
    }

    fun methods(): List<String> = messages.map { it.optString("method") }

    /** The first message with this method, once it has come. */
    fun await(method: String): JSONObject {
        waitUntil("script $method") { methods().contains(method) }
        return messages.first { it.optString("method") == method }
    }
}

/** Plays the app's callback: keeps every call as "name:args". */
open class AppCallback : IGameLauncher.ILauncherCallback {
    val events = CopyOnWriteArrayList<String>()
    var syncAnswer: String? = null

    fun await(event: String) = waitUntil("app $event") { events.contains(event) }
    fun awaitPrefix(prefix: String): String {
        waitUntil("app $prefix") { events.any { it.startsWith(prefix) } }
        return events.first { it.startsWith(prefix) }
    }

    override fun onInitSuccess() { events += "onInitSuccess" }
    override fun onInitFailure(code: Int, message: String?) { events += "onInitFailure:$code,$message" }
    override fun onReady() { events += "onReady" }
    override fun onStartSuccess() { events += "onStartSuccess" }
    override fun onStartFailure(code: Int, message: String?) { events += "onStartFailure:$code,$message" }
    override fun onExitSuccess() { events += "onExitSuccess" }
    override fun onExitFailure(code: Int, message: String?) { events += "onExitFailure:$code,$message" }
    override fun onAddResourceSuccess(path: String) { events += "onAddResourceSuccess:$path" }
    override fun onAddResourceFailure(path: String, code: Int, message: String?) { events += "onAddResourceFailure:$path,$code,$message" }
    override fun onReceiveMessage(type: String, extra: Map<String, Any>, tag: Int, async: Boolean) { events += "onReceiveMessage:$type,$extra,$tag,$async" }
    override fun onReceiveMessageSync(type: String, extra: Map<String, Any>, tag: Int): String? {
        events += "onReceiveMessageSync:$type,$extra,$tag"
        return syncAnswer
    }
    override fun onReportException(type: Int, location: String, message: String, content: String, extra: String) { events += "onReportException:$type,$location,$message,$content,$extra" }
    override fun onReportStatistic(event: String, extraJson: String) { events += "onReportStatistic:$event,$extraJson" }
    override fun sendRpc(context: String, header: ByteArray, body: ByteArray) { events += "sendRpc:$context,${String(header)},${String(body)}" }
    override fun openWebSocket(url: String, protocol: String?, tag: Int) { events += "openWebSocket:$url,$protocol,$tag" }
    override fun sendWebSocketText(text: String, tag: Int) { events += "sendWebSocketText:$text,$tag" }
    override fun sendWebSocketBinary(binary: ByteArray, tag: Int) { events += "sendWebSocketBinary:${String(binary)},$tag" }
    override fun closeWebSocket(tag: Int) { events += "closeWebSocket:$tag" }
    override fun sendHttp(method: Int, url: String, body: ByteArray, header: String, readTimeout: Int, writeTimeout: Int, connectTimeout: Int, tag: Int) {
        events += "sendHttp:$method,$url,${String(body)},$header,$readTimeout,$writeTimeout,$connectTimeout,$tag"
    }
    override fun cancelHttp(tag: Int) { events += "cancelHttp:$tag" }
    override fun downloadFile(url: String, tag: Int) { events += "downloadFile:$url,$tag" }
}

/** A surface holder whose surface is a real one, as the system's would be. */
fun holderOf(surface: android.view.Surface): android.view.SurfaceHolder =
    java.lang.reflect.Proxy.newProxyInstance(
        android.view.SurfaceHolder::class.java.classLoader, arrayOf(android.view.SurfaceHolder::class.java)
    ) { _, method, _ -> if (method.name == "getSurface") surface else null } as android.view.SurfaceHolder

/**
 * The app and the game's script of one launch. [launch] runs init and start as an app would,
 * answering for the script.
 */
class Game(useGameProcess: Boolean = false) {
    val script = GameScript()
    val app = AppCallback()
    val activity: Activity = org.robolectric.Robolectric.buildActivity(Activity::class.java).setup().get()
    val launcher = GameLauncherInstance.create(useGameProcess)
    val id get() = launcher.instanceId

    init {
        UnityPlayBridge.setInterface(script)
        launcher.setCallback(app)
        // The game process's launcher reuses this id; in a process of its own the app-side
        // launcher would not be found by the game's calls, so it is taken out here.
        if (useGameProcess) UnityLauncherManager.mLaunchers.remove(launcher as app.launcher.BaseUnityLauncher)
    }

    fun init(params: Map<String, Any> = mapOf("gameName" to "chess")): Game {
        launcher.init(activity, params)
        settle()
        show(activity, launcher.getView())
        script.await("startRuntime")
        UnityPlayBridge.onStartRuntimeSuccess(id)
        app.await("onInitSuccess")
        return this
    }

    fun launch(params: Map<String, Any> = mapOf("gameName" to "chess")): Game {
        init(params)
        launcher.start(activity, mapOf("level" to 1))
        script.await("startGame")
        UnityPlayBridge.onStartGameSuccess(id)
        app.await("onStartSuccess")
        return this
    }

    /** Params of the last script message with this method. */
    fun lastParams(method: String): JSONObject {
        waitUntil("script $method") { script.methods().contains(method) }
        return script.messages.last { it.optString("method") == method }.optJSONObject("params") ?: JSONObject()
    }
}

/**
 * The system's part for the game services: binding UnityGameServiceN gives the binder of that
 * service, created as the system would create it in its own process. Returns each service with
 * its binder, slot N at index N - 1.
 */
fun registerGameServices(): List<Pair<android.app.Service, android.os.IBinder>> = (1..8).map { n ->
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    // As on a device, unbinding does not call onServiceDisconnected.
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName("com.garvitor.mul.service.UnityGameService$n") as Class<android.app.Service>
    val service = org.robolectric.Robolectric.buildService(type).create().get()
    val component = android.content.ComponentName(app, type)
    val binder = service.onBind(android.content.Intent().setComponent(component))!!
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(android.content.Intent(app, type), component, binder)
    service to binder
}
