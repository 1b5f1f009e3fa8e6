package com.garvitor.unity3d

import android.app.Activity
import android.view.View

import androidx.annotation.Keep

/**
 * A game launcher, made by [GameLauncherInstance.create]. The app drives the game through it and
 * hears from it through its [ILauncherCallback].
 */
@Keep
interface IGameLauncher {
    val instanceId: Int
    var gameName: String?

    fun setCallback(callback: ILauncherCallback?)

    /**
     * Params keys: gameName, useTextureView, transparentGLSurfaceView, prefStatisticEnable; all
     * of them also reach the game's startRuntime script.
     */
    fun init(activity: Activity?, params: Map<String, Any>)
    fun start(activity: Activity?, params: Map<String, Any>)
    fun exit()

    /** The view the app puts on screen to show the game. */
    fun getView(): View?
    fun getSurface(): View?

    fun sendMessage(action: String, extra: Map<String, Any>, tag: Int)
    fun addResource(path: String)

    fun onResume()
    fun onPause()
    fun onDestroy()
    fun onWindowFocusChanged(focused: Boolean)
    fun onLowMemory()

    fun onRpcBroadcast(context: String, header: ByteArray, body: ByteArray)
    fun onWebSocketOpen(protocol: String?, tag: Int)
    fun onWebSocketText(text: String, tag: Int)
    fun onWebSocketBinary(binary: ByteArray, tag: Int)
    fun onWebSocketFailure(error: String?, tag: Int)
    fun onWebSocketClose(reason: String?, tag: Int)
    fun onHttpResponse(status: Int, header: String?, body: ByteArray, tag: Int)
    fun onHttpFailure(reason: String?, tag: Int)
    fun onDownloadSuccess(path: String, fromCache: Boolean, tag: Int)
    fun onDownloadFailure(reason: String?, tag: Int)
    fun onDownloadProgress(download: Int, total: Long, tag: Int)

    /**
     * Implemented by the app. Results of init, start, exit and addResource, the game's messages,
     * and the network requests the game makes.
     */
    @Keep
    interface ILauncherCallback {
        fun onInitSuccess()
        fun onInitFailure(code: Int, message: String?)
        fun onReady()
        fun onStartSuccess()
        fun onStartFailure(code: Int, message: String?)
        fun onExitSuccess()
        fun onExitFailure(code: Int, message: String?)
        fun onAddResourceSuccess(path: String)
        fun onAddResourceFailure(path: String, code: Int, message: String?)

        fun onReceiveMessage(type: String, extra: Map<String, Any>, tag: Int, async: Boolean)
        /** The answer is returned to the game's callApp. */
        fun onReceiveMessageSync(type: String, extra: Map<String, Any>, tag: Int): String?
        fun onReportException(type: Int, location: String, message: String, content: String, extra: String)
        fun onReportStatistic(event: String, extraJson: String)

        fun sendRpc(context: String, header: ByteArray, body: ByteArray)
        fun openWebSocket(url: String, protocol: String?, tag: Int)
        fun sendWebSocketText(text: String, tag: Int)
        fun sendWebSocketBinary(binary: ByteArray, tag: Int)
        fun closeWebSocket(tag: Int)
        /** [method] is a [GameConstants] HTTP code. */
        fun sendHttp(method: Int, url: String, body: ByteArray, header: String, readTimeout: Int, writeTimeout: Int, connectTimeout: Int, tag: Int)
        fun cancelHttp(tag: Int)
        fun downloadFile(url: String, tag: Int)
    }
}
