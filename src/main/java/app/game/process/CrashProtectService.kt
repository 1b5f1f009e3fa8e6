/*
 * Base service for the game process. On create it builds the Unity player on a FakeUnityActivity
 * wrapping this service and forwards low-memory callbacks to that player. A start intent may carry
 * a crashProtect JSON string that configures CrashProtector. Binding returns a new
 * UnityGameProcess, which becomes the crash handler's listener. On destroy it calls
 * UnityProcessHelper.killProcess before the base teardown.
 */
package app.game.process

import app.bridge.UnityProcessHelper
import app.crash.CrashHandler
import app.launcher.FakeUnityActivity
import app.launcher.Logger
import app.crash.CrashProtector

import android.app.Service
import android.content.ComponentCallbacks
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.IBinder

import com.garvitor.unity3d.UnityPlayBridge

abstract class CrashProtectService : Service() {

    @Suppress("DEPRECATION")
    private class ComponentListener : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            //ignore
        }

        override fun onLowMemory() {
            // Passes the memory warning to whatever player the helper returns, doing nothing when
            // it is null.
            val unityPlayer = UnityProcessHelper.awaitUnityPlayer()
            unityPlayer?.lowMemory()
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.debug(
            "UnityGameProcess",
            "create service and PID =  ${android.os.Process.myPid()} and mainThreadId = ${Thread.currentThread().id}"
        )
        // Registered on the application so low-memory callbacks reach the player for the whole
        // process.
        application.registerComponentCallbacks(ComponentListener())
        UnityProcessHelper.createUnityPlayer(FakeUnityActivity(this))
    }

    /**
     * Built during construction, so the default uncaught-exception handler is already replaced
     * before onCreate creates the player.
     */
    private val crashHandler = CrashHandler()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.debug("UnityGameProcess", "onStartCommand service and PID =  ${android.os.Process.myPid()}")
        // An intent without the extra leaves the current protection config unchanged.
        intent?.getStringExtra("crashProtect")?.let {
            CrashProtector.instance.loadConfig(it)
        }
        // The system will not recreate the service after killing the process.
        return START_NOT_STICKY
    }


    override fun onBind(intent: Intent?): IBinder? {
        Logger.debug("UnityGameProcess", "call bindService and PID =  ${android.os.Process.myPid()}")
        // Each bind makes a fresh binder and points the listener at it, so only the latest one
        // receives crash reports.
        return UnityGameProcess().apply {
            crashHandler.listener = this
        }

    }


    override fun unbindService(conn: ServiceConnection) {
        Logger.debug("UnityGameProcess", "unbindService service and PID =  ${android.os.Process.myPid()}")
        super.unbindService(conn)
    }

    override fun onDestroy() {
        Logger.debug(
            "UnityGameProcess", "onDestroy service and PID =  ${android.os.Process.myPid()}" +
                    " isPlayerInit : \$${UnityPlayBridge.isPlayerInit()}"
        )
        UnityProcessHelper.killProcess()
        super.onDestroy()
    }

}
