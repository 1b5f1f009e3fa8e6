/*
 * Keeps a pool of game service slots obtained from GameServiceSlots and hands one out per game
 * launch. startService reuses a Stopped entry when one exists. Otherwise it acquires a new slot,
 * which is started immediately only in the foreground, then binds the caller's launcher, marks the
 * entry Starting and attaches a GameSessionCallback. When that session reports stage 0, the entry
 * is recycled or marked Stopped for reuse. Running entries are treated as disposable: recycling
 * removes and stops them, and recycleService starts a replacement to stay near keepAliveCount.
 * Activity callbacks track background state, and any activity's destruction stops every listed
 * slot.
 */
package com.garvitor.mul.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle

import app.bridge.GameServiceSlots
import app.game.process.ResourceChecker
import app.game.process.ServiceEntry
import app.game.process.ServiceState
import app.launcher.Logger
import app.launcher.MainProcessLauncher
import app.launcher.MainThreadDispatcher
import app.launcher.StageListener

import com.garvitor.mul.GameServiceCrashHandler

import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

private const val TAG = "GameServiceManager"

/** 管理游戏服务 */
internal object GameServiceManager : Application.ActivityLifecycleCallbacks {

    /**
     * Read by synchronized and unsynchronized callers alike. The copy-on-write list lets loops
     * iterate while entries are removed.
     */
    private val serviceList: CopyOnWriteArrayList<ServiceEntry> = CopyOnWriteArrayList()

    private var appContext: Context? = null

    /**
     * Optional. When null, no package is known or allowed, and no exception report triggers
     * recycling.
     */
    private var processPoolStrategy: ResourceChecker? = null

    @Volatile
    private var inBackground: Boolean = false

    /**
     * Target pool size. For example, getNeedCount gives 2 - 0 = 2 slots to pre-start on first
     * init.
     */
    private var keepAliveCount: Int = 2

    @Synchronized
    internal fun startService(
        context: Context,
        gameId: String,
        launcher: MainProcessLauncher
    ): Int {
        // Also stores appContext, which the recycle paths need to stop services.
        registerLifecycleCallbacks(context)

        val isKnownPackage = processPoolStrategy?.isKnownPackage(gameId) ?: false
        var availableService: ServiceEntry? = null
        for (service: ServiceEntry in serviceList) {
            // An entry whose process is gone is marked Running, so it is not chosen and is removed
            // by recycleIdleServices below.
            if (!GameServiceSlots.isServiceRunning(context, service.serviceId)) {
                service.state = ServiceState.Running
            }
            var can = service.state == ServiceState.Stopped
            // For known packages only never-used entries qualify. restartCount counts past
            // launches, so an entry used once has count 1 and is skipped.
            if (isKnownPackage) {
                can = can && service.restartCount.get() == 0
            }
            if (can) {
                availableService = service
                break
            }
        }
        recycleIdleServices()
        if (availableService == null) {
            // In the background the slot is acquired but not started, and it is marked disabled,
            // so shouldRecycle later returns false for it.
            val newService = if (inBackground) {
                synchronized(GameServiceSlots) {
                    GameServiceSlots.acquireService(context)
                }.also {
                    it.enabled = false
                }
            } else synchronized(GameServiceSlots) {
                val entry = GameServiceSlots.acquireService(context)
                val intent = Intent(context, entry.serviceClass)
                GameServiceCrashHandler.crashProtectConfigProvider?.config?.also { config ->
                    intent.putExtra("crashProtect", config)
                }
                context.startService(intent)
                Logger.info(TAG, "Start new service $${entry.serviceId}")
                entry
            }
            serviceList.add(newService)
            availableService = newService
        }

        Logger.info(TAG, "Found available service ${availableService.serviceClass.name}")
        val intent = Intent(context, availableService.serviceClass)
        // BIND_AUTO_CREATE creates the service if it is not running, which also covers the
        // unstarted background slot.
        context.bindService(intent, launcher, Context.BIND_AUTO_CREATE)
        Logger.info(TAG, "bind service ${availableService.serviceId}")
        // Both reused and new entries are expected to be Stopped here. Otherwise the exception is
        // thrown after bindService has already run.
        if (availableService.state == ServiceState.Stopped) {
            availableService.restartCount.getAndIncrement()
            availableService.state = ServiceState.Starting
            launcher.addStageListener(
                GameSessionCallback(availableService, launcher, context)
            )
        } else {
            throw RuntimeException("setGameRunning error")
        }
        return availableService.serviceId
    }

    internal fun getNewGameException(
        type: Int,
        location: String?,
        message: String?,
        content: String?,
        serviceId: Int?
    ) {
        // Only reports the strategy accepts cause recycling. A null serviceId matches no entry,
        // but other Running entries are still recycled.
        if (processPoolStrategy?.checkCallerAccess(type, location, message, content) == true) {
            Logger.error(TAG, "getNewGameException and recycle process")
            val service = serviceList.find {
                serviceId != null && it.serviceId == serviceId
            }
            if (service != null) {
                service.state = ServiceState.Running
            }
            recycleIdleServices()
        }
    }

    internal fun unbindService(context: Context, connection: ServiceConnection, serviceId: Int) {
        context.unbindService(connection)
        Logger.info(TAG, "Unbind service $serviceId")
    }

    private fun getNeedCount(): Int {
        // Negative when more entries exist than the target. Callers start slots only on positive
        // values.
        return keepAliveCount - serviceList.size
    }

    fun setKeepAliveServiceCount(keepAliveServiceCount: Int) {
        this.keepAliveCount = keepAliveServiceCount
    }

    fun preCreateGameService(context: Context) {
        registerLifecycleCallbacks(context)
        val preNeedCount: Int = getNeedCount()
        if (preNeedCount > 0) {
            val appContext = context.applicationContext
            GameServiceSlots.startServices(appContext, preNeedCount)
        }
    }

    /**
     * Unlike preCreateGameService, this also resets the target before computing how many slots to
     * start.
     */
    fun initGameService(context: Context, keepAliveServiceCount: Int = 2) {
        registerLifecycleCallbacks(context)
        this.keepAliveCount = keepAliveServiceCount
        val preNeedCount: Int = getNeedCount()
        if (preNeedCount > 0) {
            val appContext = context.applicationContext
            GameServiceSlots.startServices(appContext, preNeedCount)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        inBackground = false
    }

    override fun onActivityResumed(activity: Activity) {
        inBackground = false
    }

    override fun onActivityPaused(activity: Activity) {
        inBackground = true
    }

    override fun onActivityStopped(activity: Activity) {
        inBackground = true
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        val ctx = activity.applicationContext
        Logger.error(TAG, "KillAllServices")
        for (service: ServiceEntry in serviceList) {
            GameServiceSlots.stopService(ctx, service.serviceId)
        }
    }

    fun onGameProcessCrash(serviceId: Int?) {
        if (serviceId == null) {
            return
        }
        // Recycling uses appContext, so before any register call the entry is only dropped from
        // the list and not stopped.
        val service = serviceList.find { it.serviceId == serviceId }
        if (service != null) {
            service.state = ServiceState.Running
            recycleService(service, appContext)
        }
    }

    fun setGameProcessPoolStrategy(strategy: ResourceChecker?) {
        processPoolStrategy = strategy
    }

    fun recycleIdleServices() {
        // Collected first so the recycle calls, which remove entries from serviceList, do not
        // change the loop's source.
        val savedList = ArrayList<ServiceEntry>()
        for (service: ServiceEntry in serviceList) {
            if (service.state == ServiceState.Running) {
                savedList.add(service)
            }
        }
        if (savedList.isNotEmpty()) {
            for (service: ServiceEntry in savedList) {
                recycleService(service, appContext)
            }
        }
    }

    fun recycleService(service: ServiceEntry, context: Context?) {
        serviceList.remove(service)
        if (context == null) {
            return
        }
        GameServiceSlots.stopService(context, service.serviceId)
        // Starts one replacement when the pool is below target, or exactly at target with no entry
        // outside Stopped. For example, with target 2 and one entry left, one more slot starts.
        if (serviceList.size < keepAliveCount || serviceList.size == keepAliveCount && noRunningService()) {
            GameServiceSlots.startServices(context.applicationContext, 1)
        }
    }

    @Synchronized
    fun shouldRecycle(service: ServiceEntry, gameId: String?): Boolean {
        // Entries disabled in startService are never recycled at session end.
        if (!service.enabled) {
            return false
        }
        val serviceId = service.serviceId
        val checker = processPoolStrategy
        // A package the strategy allows forces recycling regardless of pool size.
        if (!gameId.isNullOrEmpty() && checker?.isAllowedPackage(gameId) == true) {
            Logger.info(TAG, "match config and recycle service:" + serviceId + " gameId:" + gameId)
            return true
        }
        // Otherwise recycling happens only above target while some entry is not Stopped. For
        // example, target 2 with three entries, one of them Starting, gives true.
        val recycle = serviceList.size > keepAliveCount && !noRunningService()
        Logger.info(
            TAG,
            "Recycle Game Process $recycle and sId:" + serviceId + " gameId:" + gameId
        )
        return recycle
    }

    private fun noRunningService(): Boolean {
        // An empty list also counts as having no running service.
        val running = serviceList.firstOrNull {
            it.state != ServiceState.Stopped
        }
        return running == null
    }

    private fun registerLifecycleCallbacks(context: Context) {
        appContext = context.applicationContext
        // The cast fails silently when applicationContext is not an Application. appContext is
        // still stored. Removed first so repeated calls do not register this twice.
        runCatching {
            val app = context.applicationContext as Application
            app.unregisterActivityLifecycleCallbacks(this)
            app.registerActivityLifecycleCallbacks(this)
        }
    }

    private class GameSessionCallback(
        private val entry: ServiceEntry,
        private val launcher: MainProcessLauncher,
        private val context: Context
    ) : StageListener {
        override fun onStageChanged(stage: Int) {
            // Only stage 0 (DESTROY) is handled. The entry is either recycled or returned to the
            // pool.
            if (stage == 0) {
                // shouldRecycle is synchronized on this object, so it cannot interleave with
                // startService choosing entries.
                if (GameServiceManager.shouldRecycle(entry, launcher.gameName)) {
                    GameServiceManager.recycleService(entry, context)
                } else {
                    MainThreadDispatcher.runOnMain {
                        // Runs on the main thread. Running entries are left as they are, so they
                        // stay marked for recycling.
                        markDestroyed(entry)
                    }
                }
            }
        }

        companion object {
            private fun markDestroyed(entry: ServiceEntry) {
                Logger.info(TAG, "onGameDestroyed")
                if (entry.state != ServiceState.Running) {
                    entry.state = ServiceState.Stopped
                }
            }
        }
    }
}
