package com.garvitor.unity3d.example

import android.app.Activity
import app.launcher.BaseUnityLauncher
import com.garvitor.unity3d.AppCallback
import com.garvitor.unity3d.GameLauncherInstance
import com.garvitor.unity3d.UnityLauncherManager
import com.garvitor.unity3d.UnityPlayBridge
import com.garvitor.unity3d.UnityPlayInterface
import com.garvitor.unity3d.registerGameServices
import com.garvitor.unity3d.settle
import com.garvitor.unity3d.show
import com.garvitor.unity3d.waitUntil
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * An app that runs a game with the library, in its own process and then in a game process.
 * Robolectric plays the Android host; [ScriptStandIn] plays the game's script. Not a test: run it
 * with `mvn -q test-compile exec:exec@example`.
 */
fun main() {
    val result = JUnitCore().run(LauncherExample::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Answers the library's startRuntime, startGame and exitGame as a game's script would. */
class ScriptStandIn : UnityPlayInterface {
    val methods = mutableListOf<String>()

    override fun CallScript(message: String) {
        println("  script <- $message")
        val json = JSONObject(message)
        val id = json.getInt("launcher_id")
        methods += json.getString("method")
        when (json.getString("method")) {
            "startRuntime" -> UnityPlayBridge.onStartRuntimeSuccess(id)
            "startGame" -> UnityPlayBridge.onStartGameSuccess(id)
            "exitGame" -> UnityPlayBridge.onExitGameSuccess(id)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class LauncherExample {

    @Test
    fun run() {
        play(useGameProcess = false)
        // The system's part for the game process: binding a game service gives its binder.
        registerGameServices()
        play(useGameProcess = true)
    }

    private fun play(useGameProcess: Boolean) {
        println("GameLauncherInstance.create($useGameProcess)")
        val script = ScriptStandIn()
        UnityPlayBridge.setInterface(script)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val launcher = GameLauncherInstance.create(useGameProcess)
        // Here the game process shares this JVM and reuses the launcher's id; in a process of
        // its own the app-side launcher would not be found by the game's calls.
        if (useGameProcess) UnityLauncherManager.mLaunchers.remove(launcher as BaseUnityLauncher)
        val app = AppCallback()
        launcher.setCallback(app)

        launcher.init(activity, mapOf("gameName" to "demo", "useTextureView" to false))
        settle()
        show(activity, launcher.getView())
        app.await("onInitSuccess")
        launcher.start(activity, mapOf("level" to 1))
        app.await("onStartSuccess")
        launcher.sendMessage("greet", mapOf("name" to "player"), 1)
        waitUntil("the game's message") { script.methods.contains("callBusiness") }
        UnityPlayBridge.callApp(launcher.instanceId, """{"method":"callBusiness","params":{"type":"score","tag":2,"body":{"points":10}}}""")
        app.await("onReceiveMessage:score,{points=10},2,true")
        launcher.exit()
        app.await("onExitSuccess")
        waitUntil("the game's exit") { script.methods.contains("exitGame") }
        app.events.forEach { println("  app <- $it") }
    }
}
