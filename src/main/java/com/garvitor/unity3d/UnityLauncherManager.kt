/*
 * Keeps a weakly held set of BaseUnityLauncher objects and routes game callbacks, keyed by an
 * integer launcher id, to the matching launcher. preload loads the Unity native library through
 * reflection. Each dispatch method looks up its launcher with findLauncher, which scans mLaunchers
 * under the manager's lock. When no launcher has the id, the event is dropped, except in
 * dispatchLog, which falls back to the shared logger. Launchers must be registered through
 * addLauncher. Because the set holds its keys weakly, a launcher that nothing else references can
 * disappear, and later events for its id are then lost.
 */
package com.garvitor.unity3d

import app.launcher.BaseUnityLauncher
import app.launcher.ExitGameAction
import app.launcher.Logger
import app.launcher.ResourceResultAction

import android.content.Context

import androidx.annotation.Keep

import java.io.IOException
import java.util.Collections
import java.util.Scanner
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

object UnityLauncherManager {

    /**
     * Starts at 0. Because it is atomic, callers on different threads that draw from it get
     * distinct values.
     */
    val instanceIdCreator = AtomicInteger(0)

    /**
     * Volatile, so a logger set on one thread is seen by dispatchLog running on another.
     */
    @Volatile
    internal var logger: ILogger? = null

    /**
     * Backed by a WeakHashMap, so an entry goes away once nothing else references that launcher.
     * The set is not thread-safe by itself, which is why addLauncher and findLauncher both
     * synchronize on the manager.
     */
    internal val mLaunchers: MutableSet<BaseUnityLauncher> = Collections.newSetFromMap(WeakHashMap())

    /**
     * Written only by dispatchUnityVersion, which turns a null version into the empty default.
     */
    var unityVersion = ""
        private set

    /**
     * 预加载 Unity 的 native 库
     */
    fun preload(context: Context) {
        // Every exception is caught and logged at the end. A failed preload leaves the library
        // unloaded but never reaches the caller.
        try {
            Logger.debug("UnityLauncherManager", "preload begin")
            // Class.forName also runs the class's static initializers. A missing class is skipped
            // silently, while a class that fails to link is logged and preload continues.
            try {
                Class.forName("com.unity3d.JavaPluginPreloader")
            } catch (error: ClassNotFoundException) {
                // 不存在这个类时忽略即可
            } catch (error: LinkageError) {
                Logger.error("UnityLauncherManager", "Java class preloading failed: ${error.message}")
            }

            // loadNative is not public, so it is fetched with getDeclaredMethod and made
            // accessible. The null receiver in invoke calls it as a static method.
            val player = Class.forName("com.unity3d.player.UnityPlayer")
            val loadNative = player.getDeclaredMethod("loadNative", String::class.java)
            loadNative.isAccessible = true
            // 读取 native 库目录，读取失败时使用应用自身的 native 目录
            val path = try {
                // The asset's first line is a base directory with "/lib" appended, so a first line
                // of "/data/x" gives "/data/x/lib". If the asset cannot be opened, the IOException
                // selects the app's own native directory instead. An empty asset makes nextLine
                // throw NoSuchElementException instead, which skips that fallback and ends preload
                // in the outer catch.
                val inputStream = context.assets.open("pram-shadow-files")
                val scanner = Scanner(inputStream, "UTF-8")
                // Closing the scanner closes the asset stream too.
                val value = scanner.use { it.nextLine() }
                "$value/lib"
            } catch (error: IOException) {
                context.applicationInfo.nativeLibraryDir
            }
            Logger.debug("UnityLauncherManager", "preload nativePath: $path")
            loadNative.invoke(null, path)
            Logger.debug("UnityLauncherManager", "preload end")
        } catch (exception: Exception) {
            Logger.errorWithThrowable("UnityLauncherManager", "preload error", exception)
        }
    }

    fun setLogger(logger: ILogger) {
        this.logger = logger
    }

    fun getLogger(): ILogger? {
        return logger
    }

    /**
     * Synchronized on the manager so it cannot interleave with findLauncher's scan of the same
     * set.
     */
    @Synchronized
    internal fun addLauncher(launcher: BaseUnityLauncher) {
        mLaunchers.add(launcher)
    }

    internal fun dispatchUnityVersion(version: String?) {
        unityVersion = version.orEmpty()
    }

    /**
     * The shared logger, tagged with the manager's name, gets the message when no launcher has
     * this id or when logMessage yields null. If no logger is set either, the message is dropped.
     */
    internal fun dispatchLog(id: Int, level: Int, content: String?) {
        findLauncher(id)
            ?.logMessage(level, content) ?: logger?.onMessage(level, "UnityLauncherManager", content.orEmpty())
    }

    /**
     * The callback is read under the launcher's own lock, and onReportStatistic then runs outside
     * that lock. A missing launcher or a null callback drops the event. A null event or extra is
     * sent as an empty string.
     */
    internal fun dispatchStatistic(id: Int, event: String?, extra: String?) {
        findLauncher(id)?.run {
            synchronized(this) {
                callback
            }
        }?.onReportStatistic(event.orEmpty(), extra.orEmpty())
    }

    /**
     * The success callbacks in UnityPlayBridge send both errorCode and reason as null. Failures
     * carry an error code.
     */
    internal fun dispatchInitResult(id: Int, errorCode: Int?, reason: String?) {
        findLauncher(id)
            ?.postInitResult(errorCode, reason)
    }

    internal fun dispatchStartResult(id: Int, errorCode: Int?, reason: String?) {
        findLauncher(id)
            ?.postStartResult(errorCode, reason)
    }

    internal fun dispatchGameReady(id: Int) {
        findLauncher(id)
            ?.postReady()
    }

    /**
     * Does not exit directly. It wraps the request in an ExitGameAction and hands it to the
     * launcher's postWhenStage with the value 54, so the launcher decides when it runs.
     */
    internal fun dispatchCallExit(id: Int, errorCode: Int?, reason: String?) {
        findLauncher(id)
            ?.let { it.postWhenStage(54, null, false, ExitGameAction(it, errorCode, reason)) }
    }

    internal fun dispatchExitResult(id: Int, errorCode: Int?, reason: String?) {
        findLauncher(id)
            ?.postExitResult(errorCode, reason)
    }

    /**
     * Like dispatchCallExit, this defers through postWhenStage, here with the value 182 and a
     * ResourceResultAction that carries the path.
     */
    internal fun dispatchAddResourceResult(id: Int, path: String, errorCode: Int?, reason: String?) {
        findLauncher(id)
            ?.let { it.postWhenStage(182, null, false, ResourceResultAction(errorCode, it, path, reason)) }
    }

    /**
     * Returns the launcher's reply text, or null when no launcher has this id.
     */
    internal fun dispatchMessage(id: Int, messageJsonString: String): String? {
        return findLauncher(id)?.handleJsMessage(messageJsonString)
    }

    /**
     * A linear scan in which the first match wins if two launchers share an id. A miss is logged
     * only at debug level.
     */
    @Synchronized
    internal fun findLauncher(launcherId: Int): BaseUnityLauncher? {
        val result = mLaunchers.find {
            it.instanceId == launcherId
        }
        if (result == null) {
            Logger.debug("UnityLauncherManager", "find launcher: $launcherId is null")
        }
        return result
    }

    /**
     * Two overloads. The shown code calls only the three-argument one, from dispatchLog.
     */
    @Keep
    interface ILogger {
        fun onMessage(priority: Int, tag: String, msg: String)
        fun onMessage(priority: Int, tag: String, msg: String, throwable: Throwable)
    }

}
