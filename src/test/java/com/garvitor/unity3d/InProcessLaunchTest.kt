/*
 * Walks one in-process init by hand: the script is set on the bridge, init sends startRuntime
 * carrying the launcher's id and game params, and the game's success answer, sent through the
 * bridge with that id, reaches the app as onInitSuccess.
 */
package com.garvitor.unity3d

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InProcessLaunchTest {

    @Test
    fun initSendsStartRuntimeAndTheGameAnswerReachesTheApp() {
        val script = GameScript()
        UnityPlayBridge.setInterface(script)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Passing false keeps the launcher in this process, as Game's default does.
        val launcher = GameLauncherInstance.create(false)
        val app = AppCallback()
        launcher.setCallback(app)

        launcher.init(activity, mapOf("gameName" to "chess"))
        show(activity, launcher.getView())

        val startRuntime = script.await("startRuntime")
        assertEquals(launcher.instanceId, startRuntime.getInt("launcher_id"))
        assertEquals("chess", startRuntime.getJSONObject("params").getString("gameName"))
        UnityPlayBridge.onStartRuntimeSuccess(launcher.instanceId)
        app.await("onInitSuccess")
    }
}
