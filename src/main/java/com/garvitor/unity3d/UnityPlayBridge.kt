/*
 * Bridges the Unity player and the launchers. The @JvmStatic callbacks receive game events keyed
 * by a launcher id and forward each to the matching UnityLauncherManager dispatch method, passing
 * null errorCode and reason on success. init creates a single shared player, a SurfaceUnityPlayer
 * for the main case and a HeadlessPlayer otherwise, and must run before destroy. callScript sends
 * messages the other way, either to a registered UnityPlayInterface or through UnitySendMessage.
 * The top-level extension functions convert between JSON strings, JSONObject and maps, logging
 * errors and returning empty results instead of throwing.
 */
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

import org.json.JSONArray
import org.json.JSONObject

@Keep
object UnityPlayBridge {

    /**
     * Computed once on first use. The extension functions below also use it as their log tag.
     */
    internal val TAG: String by lazy { UnityPlayBridge::class.java.simpleName }

    /**
     * The target object and method for UnitySendMessage, used when no UnityPlayInterface is
     * registered.
     */
    internal const val SCRIPT_MAIN_OBJECT = "GameEngine"
    internal const val SCRIPT_MAIN_FUNC = "CallScript"

    internal const val SCRIPT_LAUNCHER_ID = "launcher_id"
    internal const val SCRIPT_LAUNCHER_METHOD = "method"
    internal const val SCRIPT_LAUNCHER_TAG = "tag"
    internal const val SCRIPT_LAUNCHER_PARAM = "params"

    /**
     * Volatile, so an interface set on one thread is seen by callScript on another.
     */
    @Volatile
    private var mPlayInterface: UnityPlayInterface? = null

    /**
     * The player is built from an Activity, and the lint check for keeping it in a static field is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    @Volatile
    var unityPlayer: AbsUnityPlayer? = null
        private set

    @JvmStatic
    fun setInterface(playInterface: UnityPlayInterface) {
        Logger.info(TAG, "set unityPlayInterface")
        mPlayInterface = playInterface
    }

    /**
     * Only the first call creates a player. Later calls are ignored, even when they pass another
     * activity or a different isMain.
     */
    @JvmStatic
    fun init(activity: Activity, isMain: Boolean) {
        if (unityPlayer == null) {
            Logger.info(TAG, "init main: $isMain")
            unityPlayer = if (isMain)
                SurfaceUnityPlayer(activity)
            else
                HeadlessPlayer(activity, null)
        }
    }

    /**
     * unityPlayer is not reset to null here. isPlayerInit therefore still returns true afterwards,
     * and init will not build a new player.
     */
    @JvmStatic
    @Synchronized
    fun destroy() {
        // init must have run first, or the null player throws.
        unityPlayer!!.destroy()
    }

    @JvmStatic
    fun onUnityVersion(version: String?) {
        UnityLauncherManager.dispatchUnityVersion(version)
    }

    @JvmStatic
    fun onStartRuntimeSuccess(launcherId: Int) {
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

    /**
     * Unlike onExitGameSuccess and onExitGameFailure, which report a finished exit, this asks the
     * launcher to start one, deferred through dispatchCallExit.
     */
    @JvmStatic
    fun callToExitGame(launcherId: Int, errorCode: Int, reason: String?) {
        UnityLauncherManager.dispatchCallExit(launcherId, errorCode, reason)
    }

    /**
     * The path is passed through so the launcher can tell which resource finished.
     */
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

    /**
     * The reply goes straight back to the caller. It is null when no launcher has this id.
     */
    @JvmStatic
    fun callApp(launcherId: Int, message: String): String? {
        return UnityLauncherManager.dispatchMessage(launcherId, message)
    }

    /**
     * The registered interface takes priority. Without one, the message goes to
     * GameEngine.CallScript through UnitySendMessage.
     */
    @JvmStatic
    internal fun callScript(message: String) {
        Logger.debug(TAG, "callScript: $message")
        if (mPlayInterface == null) {
            UnityPlayer.UnitySendMessage(SCRIPT_MAIN_OBJECT, SCRIPT_MAIN_FUNC, message)
        } else {
            mPlayInterface?.CallScript(message)
        }
    }

    fun isPlayerInit(): Boolean {
        return unityPlayer != null
    }
}

/**
 * A null or empty string gives an empty JSONObject. Malformed text such as "{a" is logged and also
 * gives an empty object.
 */
@Keep
fun String?.toUnityJson() : JSONObject {
    try {
        if (!this.isNullOrEmpty()) {
            return JSONObject(this)
        }
    } catch (e: Exception) {
        Logger.errorWithThrowable(UnityPlayBridge.TAG, "string to json error: ", e, this)
    }
    return JSONObject()
}

/**
 * Nested objects and arrays are stored as their JSON text. Int, Byte and Short widen to Long, and
 * Float widens to Double. For example, {"a":1,"b":{"c":2}} becomes a=1L and b="{\"c\":2}". A null
 * receiver, or any exception, yields an empty map.
 */
@Keep
fun JSONObject?.toUnityMap() : Map<String, Any> {
    try {
        if (this != null) {
            val rs = mutableMapOf<String, Any>()
            val itr = this.keys()
            while (itr.hasNext()) {
                val k = itr.next()
                val v = this.opt(k)
                if (v != null) {
                    when (v) {
                        is JSONObject, is JSONArray -> {
                            rs[k] = v.toString()
                        }
                        is Int -> {
                            rs[k] = v.toLong()
                        }
                        is Byte -> {
                            rs[k] = v.toLong()
                        }
                        is Short -> {
                            rs[k] = v.toLong()
                        }
                        is Float -> {
                            rs[k] = v.toDouble()
                        }
                        else -> {
                            rs[k] = v
                        }
                    }
                }
            }
            return rs
        }
    } catch (e: Exception) {
        Logger.errorWithThrowable(UnityPlayBridge.TAG, "toMap error: ", e, this)
    }
    return emptyMap()
}

/**
 * Writes into sourceObj when one is given, so that object is changed in place. Lists and arrays
 * become JSONArrays element by element, nested JSON values are stored as their text, and a null
 * value removes the key. If a put throws, the entries already written stay in the returned object.
 */
@Keep
fun Map<String, Any?>?.toUnityJson(sourceObj: JSONObject?) : JSONObject {
    val jObj = sourceObj ?: JSONObject()
    try {
        if (this != null) {
            this.forEach {
                val v = it.value
                when (v) {
                    is List<*> -> {
                        val arr = JSONArray()
                        for (vt in v) {
                            arr.put(vt)
                        }
                        jObj.put(it.key, arr)
                    }
                    is Array<*> -> {
                        val arr = JSONArray()
                        for (vt in v) {
                            arr.put(vt)
                        }
                        jObj.put(it.key, arr)
                    }
                    is JSONObject, is JSONArray -> {
                        jObj.put(it.key, v.toString())
                    }
                    else -> {
                        jObj.put(it.key, v)
                    }
                }
            }
            return jObj
        }
    } catch (e: Exception) {
        Logger.errorWithThrowable(UnityPlayBridge.TAG, "map to json error: ", e, this)
    }
    return jObj
}

/**
 * A null map gives "{}" and ignores sourceObj. Otherwise the result is the text of toUnityJson,
 * including any entries already in sourceObj.
 */
@Keep
fun Map<String, Any?>?.toUnityJsonString(sourceObj: JSONObject?) : String {
    val str = try {
        if (this != null) {
            return toUnityJson(sourceObj).toString()
        }
        JSONObject()
    } catch (e: Exception) {
        Logger.errorWithThrowable(UnityPlayBridge.TAG, "toJSON error: ", e, this)
        JSONObject()
    }
    return str.toString()
}

/**
 * Null or empty text returns an empty map at once. Otherwise the text is parsed with toUnityJson
 * and converted with the JSONObject overload of toUnityMap.
 */
@Keep
fun String?.toUnityMap() : Map<String, Any> {
    if (this.isNullOrEmpty()) return emptyMap()
    try {
        val jObj = this.toUnityJson()
        return jObj.toUnityMap()
    } catch (e: Exception){
        Logger.errorWithThrowable(UnityPlayBridge.TAG, "toMap error", e, this)
    } 
    return emptyMap()
}
