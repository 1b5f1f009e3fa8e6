package com.garvitor.unity3d

import app.display.HeadlessPlayer
import app.display.SurfaceUnityPlayer
import app.launcher.Logger

import android.annotation.SuppressLint
import android.app.Activity

import androidx.annotation.Keep

import com.unity3d.player.AbsUnityPlayer
import com.unity3d.player.UnityPlayer

import kotlin.jvm.JvmStatic

@Keep
object UnityPlayBridge {

    internal val TAG: String by lazy { UnityPlayBridge::class.java.simpleName }

    /**
     * These must match the Unity object and method that receive script messages.
     */
    internal const val SCRIPT_MAIN_OBJECT = "GameEngine"
    internal const val SCRIPT_MAIN_FUNC = "CallScript"

    internal const val SCRIPT_LAUNCHER_ID = "launcher_id"
    internal const val SCRIPT_LAUNCHER_METHOD = "method"
    internal const val SCRIPT_LAUNCHER_TAG = "tag"
    internal const val SCRIPT_LAUNCHER_PARAM = "params"

    @Volatile
    private var mPlayInterface: UnityPlayInterface? = null

    @SuppressLint("StaticFieldLeak")
    @Volatile
    private lateinit var unityPlayer: AbsUnityPlayer

    @JvmStatic
    fun setInterface(playInterface: UnityPlayInterface) {
        Logger.info(TAG, "set unityPlayInterface")
        mPlayInterface = playInterface
    }

    @JvmStatic
    fun init(activity: Activity, isMain: Boolean) {
        // Only the first call creates the player; later calls are ignored even with another
        // activity or isMain value.
        if (!::unityPlayer.isInitialized) {
            Logger.info(TAG, "init main: $isMain")
            // True builds a SurfaceUnityPlayer and false a HeadlessPlayer with no second argument.
            unityPlayer = if (isMain)
                SurfaceUnityPlayer(activity)
            else
                HeadlessPlayer(activity, null)
        }
    }

    @JvmStatic
    @Synchronized
    fun destroy() {
        // init must have run first, or the uninitialised lateinit access throws.
        unityPlayer.destroy()
    }

    @JvmStatic
    fun onUnityVersion(version: String?) {
        UnityLauncherManager.dispatchUnityVersion(version)
    }

    @JvmStatic
    fun onStartRuntimeSuccess(launcherId: Int) {
        // A null error code and reason mark success for the launcher.
        UnityLauncherManager.dispatchInitResult(launcherId, null, null)
    }

    @JvmStatic
    fun onStartRuntimeFailure(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchInitResult(launcherId, errorCode, reason)
    }

    @JvmStatic
    fun onStartGameSuccess(launcherId: Int) {
        UnityLauncherManager.dispatchStartResult(launcherId, null, null)
    }

    @JvmStatic
    fun onStartGameFailure(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchStartResult(launcherId, errorCode, reason)
    }

    @JvmStatic
    fun onGameReady(launcherId: Int) {
        UnityLauncherManager.dispatchGameReady(launcherId)
    }

    @JvmStatic
    fun onExitGameSuccess(launcherId: Int) {
        UnityLauncherManager.dispatchExitResult(launcherId, null, null)
    }

    @JvmStatic
    fun onExitGameFailure(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchExitResult(launcherId, errorCode, reason)
    }

    @JvmStatic
    fun callToExitGame(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchCallExit(launcherId, errorCode, reason)
    }

    @JvmStatic
    fun onAddResourceSuccess(launcherId: Int, path: String) {
        UnityLauncherManager.dispatchAddResourceResult(launcherId, path, null, null)
    }

    @JvmStatic
    fun onAddResourceFailure(launcherId: Int, path: String, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchAddResourceResult(launcherId, path, errorCode, reason)
    }

    @JvmStatic
    fun onLog(launcherId: Int, level: Int, content: String?) {
        UnityLauncherManager.dispatchLog(launcherId, level, content)
    }

    @JvmStatic
    fun onStatistic(launcherId: Int, event: String?, extra: String?) {
        UnityLauncherManager.dispatchStatistic(launcherId, event, extra)
    }

    @JvmStatic
    fun callApp(launcherId: Int, message: String): String? {
        return UnityLauncherManager.dispatchMessage(launcherId, message)
    }

    @JvmStatic
    internal fun callScript(message: String) {
        Logger.debug(TAG, "callScript: $message")
        // Without an interface the message goes straight to GameEngine.CallScript via
        // UnitySendMessage; once one is set it receives every message instead.
        if (mPlayInterface == null) {
            UnityPlayer.UnitySendMessage(SCRIPT_MAIN_OBJECT, SCRIPT_MAIN_FUNC, message)
        } else {
            mPlayInterface?.CallScript(message)
        }
    }

    fun getUnityPlayer(): AbsUnityPlayer? {
        // Returns null before init instead of throwing.
        return if (::unityPlayer.isInitialized) unityPlayer else null
    }

    fun isPlayerInit(): Boolean {
        return ::unityPlayer.isInitialized
    }
}
