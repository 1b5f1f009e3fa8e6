/*
 * Checks the FPS statistics turned on by a launch param and reported on exit, the routing of game
 * log lines to the host logger by launcher id, the native library path chosen by preload, and the
 * JSON conversion extensions. The FPS test feeds samples through callApp and reads the report from
 * the app's onReportStatistic event.
 */
package com.garvitor.unity3d

import android.content.ContextWrapper
import android.content.res.Resources
import android.util.Log
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StatisticsLoggingTest {

    @Test
    fun fpsIsPolledAfterStartAndReportedOnExit() {
        val game = Game().launch(mapOf("gameName" to "chess", "prefStatisticEnable" to true))
        game.script.await("getGameFpsInfo")
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        waitUntil("second poll") { game.script.methods().count { it == "getGameFpsInfo" } >= 2 }
        assertEquals(game.id, game.script.messages.last { it.optString("method") == "getGameFpsInfo" }.getInt("launcher_id"))

        // A stall of two low samples 100 ms apart lasts from the first of them to the next good one.
        listOf(30 to 100, 20 to 130, 20 to 150, 40 to 170).forEach { (fps, frames) ->
            UnityPlayBridge.callApp(game.id, """{"method":"getGameFpsInfo","params":{"fps":$fps,"frameCount":$frames}}""")
            settle()
            // Real sleeps space the samples about 100 ms apart: with 20-fps samples at about 100
            // and 200 ms and 40 fps at about 300 ms, the stall spans 300 - 100 = 200 ms, which the
            // lowFpsDuration check expects at least.
            Thread.sleep(100)
        }
        game.launcher.exit()
        UnityPlayBridge.onExitGameSuccess(game.id)
        // The report is the JSON after the first comma of the statistic event.
        val report = JSONObject(game.app.awaitPrefix("onReportStatistic:20027425,").substringAfter(","))
        assertEquals(20, report.getInt("minFps"))
        // minFps is the lowest sample, and with two 20-fps samples caton is expected to be 2.
        assertEquals(2, report.getInt("caton"))
        assertTrue(report.toString(), report.getLong("lowFpsDuration") >= 200)
        listOf("engineBegin", "engineEnd", "gameBegin", "gameEnd", "cleanupBegin", "cleanupEnd").forEach {
            assertTrue(it, report.getLong(it) > 0)
        }
        assertTrue(report.getLong("engineBegin") <= report.getLong("gameBegin"))
    }

    @Test
    fun logLinesReachTheHostLoggerUnderTheLauncherTag() {
        val lines = captureLog()
        val game = Game().init()
        UnityPlayBridge.onLog(game.id, Log.WARN, "from the game")
        UnityPlayBridge.onLog(-7, Log.ERROR, "nobody's")
        assertTrue(lines.contains("${Log.WARN}/UnityLauncher${game.id}_chess: from the game"))
        assertTrue(lines.contains("${Log.ERROR}/UnityLauncherManager: nobody's"))
        // The init line's tag ends in a bare underscore, with no game name after it.
        assertTrue(lines.contains("${Log.INFO}/UnityLauncher${game.id}_: launcher init version[1.6.0-aar-SNAPSHOT]"))

        UnityPlayBridge.onUnityVersion("2022.3.1f1")
        assertEquals("2022.3.1f1", UnityLauncherManager.unityVersion)
        UnityPlayBridge.onUnityVersion(null)
        assertEquals("", UnityLauncherManager.unityVersion)
    }

    @Test
    fun preloadLoadsTheNativeLibrariesFromTheShadowPathOrTheAppsOwn() {
        val app = RuntimeEnvironment.getApplication()
        UnityLauncherManager.preload(app)
        assertEquals("/data/shadow/game/lib", UnityPlayer.nativePath)

        val withoutAsset = object : ContextWrapper(app) {
            override fun getAssets() = Resources.getSystem().assets
        }
        // Swapping in the system's assets leaves the app's asset out, and preload falls back to
        // the app's nativeLibraryDir.
        UnityLauncherManager.preload(withoutAsset)
        assertEquals(app.applicationInfo.nativeLibraryDir, UnityPlayer.nativePath)
    }

    @Test
    fun jsonHelpersConvertAsTheyPromise() {
        val source = JSONObject().put("kept", 1).put("over", 1)
        val json = mapOf("list" to listOf(1, "a"), "array" to arrayOf(2), "obj" to JSONObject().put("x", 1), "over" to 2, "gone" to null)
            .toUnityJson(source)
        assertTrue(json === source)
        assertEquals("""{"kept":1,"over":2,"list":[1,"a"],"array":[2],"obj":"{\"x\":1}"}""", json.toString())
        assertEquals("{}", (null as Map<String, Any?>?).toUnityJsonString(source))
        assertEquals("""{"a":1}""", mapOf("a" to 1).toUnityJsonString(null))

        val map = """{"n":1,"d":1.5,"s":"t","o":{"k":2},"l":[1],"z":null}""".toUnityMap()
        // Parsing gives whole numbers as Long, nested objects and arrays as their JSON strings,
        // and null as JSONObject.NULL.
        assertEquals(1L, map["n"])
        assertEquals(1.5, map["d"])
        assertEquals("""{"k":2}""", map["o"])
        assertEquals("[1]", map["l"])
        assertEquals(JSONObject.NULL, map["z"])
        // Text that is not JSON gives an empty map, and an empty string gives an empty JSONObject.
        assertEquals(emptyMap<String, Any>(), "not json".toUnityMap())
        assertEquals(0, "".toUnityJson().length())
        assertEquals(JSONArray().put(1).toString(), "{\"a\":[1]}".toUnityJson().getJSONArray("a").toString())
    }
}
