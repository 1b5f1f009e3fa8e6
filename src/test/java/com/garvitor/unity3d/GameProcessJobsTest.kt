/*
 * Robolectric tests that run games with useGameProcess set, so the app-side launcher drives the
 * game through a bound game service, and that check what reaches the script, the app callback and
 * the game process's HeadlessPlayer. Each test builds a Game, drives its launcher, and plays the
 * script's part by calling UnityPlayBridge's success and failure methods with the game's id. It
 * then waits on the events that the script and the app record. Several tests post blocking tasks
 * to MainThreadDispatcher's queue, released by latches, so that binder-thread work and queued
 * main-thread work interleave in a fixed order.
 */
package com.garvitor.unity3d

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import app.display.CallbackSurfaceView
import app.display.HeadlessPlayer
import app.game.process.UnityGameProcess
import app.launcher.BaseUnityLauncher
import app.launcher.MainProcessLauncher
import app.launcher.MainThreadDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GameProcessJobsTest {

    @Before
    fun bindableServices() {
        // Runs before each test, so any game service bound during that test hands back a binder.
        registerGameServices()
    }

    /** The game process's player. */
    private val gamePlayer get() = UnityPlayBridge.unityPlayer as HeadlessPlayer

    @Test
    fun launchMessagesAndExitGoThroughTheGameService() {
        val game = Game(useGameProcess = true).launch()
        // The message reaches the script as a callBusiness call: the action becomes type, the tag
        // is kept, and the extra map becomes body.
        game.launcher.sendMessage("buy", mapOf("item" to "sword"), 9)
        val params = game.lastParams("callBusiness")
        assertEquals("buy", params.getString("type"))
        assertEquals(9, params.getInt("tag"))
        assertEquals("sword", params.getJSONObject("body").getString("item"))

        // A callBusiness from the game reaches the app as an asynchronous onReceiveMessage, with
        // the body shown as the map {points=10} and async true.
        UnityPlayBridge.callApp(game.id, """{"method":"callBusiness","params":{"type":"score","tag":2,"body":{"points":10}}}""")
        game.app.await("onReceiveMessage:score,{points=10},2,true")
        // The sync variant returns whatever onReceiveMessageSync answers as callApp's own result,
        // so the answer is set before the call.
        game.app.syncAnswer = "paid"
        assertEquals("paid", UnityPlayBridge.callApp(game.id, """{"method":"callBusinessSync","params":{"type":"pay","tag":4}}"""))

        // Exit completes only after the script's exitGame is answered with onExitGameSuccess,
        // which the test plays here.
        game.launcher.exit()
        game.script.await("exitGame")
        UnityPlayBridge.onExitGameSuccess(game.id)
        game.app.await("onExitSuccess")
        // startRuntime's params still carry the gameName given at launch, so init's params reached
        // the script.
        assertEquals("chess", game.lastParams("startRuntime").getString("gameName"))
    }

    @Test
    fun aGameThatAsksToExitEndsWithItsCode() {
        val game = Game(useGameProcess = true).launch()
        // A game that asks to exit still sends exitGame to the script. Once that succeeds, the app
        // gets onExitFailure with the game's code and reason, not onExitSuccess.
        UnityPlayBridge.callToExitGame(game.id, 8, "kicked")
        game.script.await("exitGame")
        UnityPlayBridge.onExitGameSuccess(game.id)
        game.app.await("onExitFailure:8,kicked")
        // Stage 0 is what the pool waits for to take the service back.
        waitUntil("game ended") { (game.launcher as BaseUnityLauncher).stage.get() == 0 }
    }

    @Test
    fun aGameProcessThatDiesWhileTheGameRunsEndsTheGameWithFailure4() {
        val game = Game(useGameProcess = true).launch()
        // The system's part: the bound game process is gone.
        shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.single().onServiceDisconnected(null)
        // A disconnect while the game runs is reported as exit failure code 4, and the launcher
        // still returns to stage 0.
        game.app.await("onExitFailure:4,Game Service Crash")
        waitUntil("game ended") { (game.launcher as BaseUnityLauncher).stage.get() == 0 }
    }

    @Test
    fun initFailureInTheGameProcessReachesTheApp() {
        val game = Game(useGameProcess = true)
        game.launcher.init(game.activity, mapOf("gameName" to "chess"))
        settle()
        show(game.activity, game.launcher.getView())
        game.script.await("startRuntime")
        // The script's failure code and message pass unchanged to onInitFailure.
        UnityPlayBridge.onStartRuntimeFailure(game.id, 7, "no data")
        game.app.await("onInitFailure:7,no data")
    }

    @Test
    fun valuesReachTheScriptInTheSameRolesAsInProcess() {
        val game = Game(useGameProcess = true).launch()
        val l = game.launcher
        // Each call goes to the script under the same method name. The expected strings below fix
        // the key order and show the byte arrays arriving as text.
        l.onHttpResponse(200, "h", "body".toByteArray(), 4)
        l.onDownloadProgress(50, 100L, 7)
        l.onWebSocketOpen("proto", 1)
        l.onRpcBroadcast("/push", "hd".toByteArray(), "bd".toByteArray())
        l.addResource("/pack")
        assertEquals("""{"tag":4,"status":200,"header":"h","body":"body"}""", game.lastParams("onHttpResponse").toString())
        assertEquals("""{"tag":7,"download":50,"total":100}""", game.lastParams("onDownloadProgress").toString())
        assertEquals("""{"tag":1,"protocol":"proto"}""", game.lastParams("onWebSocketOpen").toString())
        // org.json escapes '/' as '\/', hence the escaped context.
        assertEquals("""{"context":"\/push","header":"hd","body":"bd"}""", game.lastParams("onRpcBroadcast").toString())
        assertEquals("/pack", game.lastParams("addResource").getString("resPath"))
        // addResource's result reaches the app only when the script reports it.
        UnityPlayBridge.onAddResourceSuccess(game.id, "/pack")
        game.app.await("onAddResourceSuccess:/pack")
        // The game's sendHttp reaches the app with http_method turned into a GameConstants code,
        // and with arguments in the callback's order: method, url, body, header, the three
        // timeouts, and the tag.
        UnityPlayBridge.callApp(game.id, """{"method":"sendHttp","params":{"url":"http://h","http_method":"GET","header":"H","body":"B","read_timeout":1,"write_timeout":2,"connect_timeout":3,"tag":5}}""")
        game.app.await("sendHttp:${GameConstants.HTTP_GET},http://h,B,H,1,2,3,5")
    }

    @Test
    fun callsMadeBeforeTheServiceConnectsRunOnConnect() {
        val game = Game(useGameProcess = true)
        game.launcher.init(game.activity, mapOf("gameName" to "chess"))
        // Queued while the view is not yet shown, so no service is bound yet.
        game.launcher.sendMessage("first", mapOf(), 1)
        game.launcher.sendMessage("second", mapOf(), 2)
        game.launcher.onDownloadProgress(10, 100L, 3)
        game.launcher.onDownloadProgress(20, 100L, 3)
        settle()
        // settle alone delivers nothing, because no service is bound until the view is shown.
        assertTrue(game.script.messages.isEmpty())
        show(game.activity, game.launcher.getView())
        game.script.await("startRuntime")
        // Both queued messages arrive after startRuntime, in the order they were sent.
        waitUntil("queued calls") { game.script.methods().count { it == "callBusiness" } == 2 }
        assertEquals(listOf("first", "second"), game.script.messages.filter { it.optString("method") == "callBusiness" }.map { it.getJSONObject("params").getString("type") })
        // Replaceable: only the last progress survives.
        assertEquals(listOf(20), game.script.messages.filter { it.optString("method") == "onDownloadProgress" }.map { it.getJSONObject("params").getInt("download") })
    }

    @Test
    fun aCallThatFindsNoProxyJustBeforeTheServiceConnectsStillReachesTheGame() {
        val game = Game(useGameProcess = true)
        val launcher = game.launcher as MainProcessLauncher
        launcher.init(game.activity, mapOf("gameName" to "chess"))
        settle()
        // The library's worker finds no proxy for the message, and the service connects before
        // the worker's next step queues it.
        val release = CountDownLatch(1)
        val held = CountDownLatch(1)
        val connected = CountDownLatch(1)
        // This task blocks the queue until release, so the message's handling waits behind it.
        MainThreadDispatcher.postToQueue { release.await(5, TimeUnit.SECONDS) }
        launcher.sendMessage("late", mapOf(), 1)
        // Queued after the message: it signals held, then keeps the queue blocked until connected,
        // which stops the worker after it has looked for a proxy.
        MainThreadDispatcher.postToQueue { held.countDown(); connected.await(5, TimeUnit.SECONDS) }
        release.countDown()
        held.await(5, TimeUnit.SECONDS)
        game.activity.setContentView(launcher.getView())
        // With the worker held, the view is shown and the main looper is idled, for up to 50
        // rounds, until the launcher is ready.
        repeat(50) { if (!launcher.ready.get()) shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(launcher.ready.get())
        // The worker is released only after ready is true, to check that the message is still
        // delivered.
        connected.countDown()
        waitUntil("late message") { game.script.messages.any { it.optJSONObject("params")?.optString("type") == "late" } }
    }

    @Test
    fun anExitRightAfterAStartExitsTheRuntimesThatTheStartsBuild() {
        // Drives UnityGameProcess directly, as a game service would, with no launcher in front of
        // it.
        val process = UnityGameProcess()
        val release = CountDownLatch(1)
        // Holds the dispatcher's queue, so neither start runs before the exit has also come in.
        MainThreadDispatcher.postToQueue { release.await(5, TimeUnit.SECONDS) }
        // Binder calls come in on a binder thread; the main thread has not run the starts yet.
        thread {
            // Starts for ids 901 and 902, then an exit for 902, all made from a thread other than
            // main.
            process.startRuntime(mapOf<Any?, Any?>("gameName" to "chess"), 901, null)
            process.startRuntime(mapOf<Any?, Any?>("gameName" to "chess"), 902, null)
            process.exit(902)
        }.join()
        shadowOf(Looper.getMainLooper()).idle()
        // A launcher with id 901 is already in mLaunchers here, although the held queue has not
        // run yet.
        val first = UnityLauncherManager.mLaunchers.single { it.instanceId == 901 }
        release.countDown()
        settle()
        // Both the first runtime and the process's current one end at stage 0, and runtimeStarted
        // is cleared.
        assertEquals(listOf(0, 0), listOf(first.stage.get(), process.runtime!!.stage.get()))
        assertFalse(process.runtimeStarted.get())
    }

    @Test
    fun anInProcessGameAlsoStartsOnTheGameProcessPlayer() {
        // The game services made the shared player a HeadlessPlayer.
        assertTrue(UnityPlayBridge.unityPlayer is HeadlessPlayer)
        // An in-process game still initializes on that shared player.
        Game().init()
    }

    @Test
    fun appSideSurfaceAndKeysReachTheGameProcessPlayer() {
        val game = Game(useGameProcess = true).launch()
        val view = game.launcher.getView() as CallbackSurfaceView
        // The holder callbacks on the app-side view play the system's surface events.
        val callbacks = shadowOf(view).fakeSurfaceHolder.callbacks
        val surface = Surface(SurfaceTexture(1))
        // A created surface becomes the player's display surface, and display:0, resume and
        // focus:true follow.
        callbacks.forEach { it.surfaceCreated(holderOf(surface)) }
        waitUntil("show") { gamePlayer.displaySurface === surface }
        assertTrue(gamePlayer.calls.containsAll(listOf("display:0", "resume", "focus:true")))

        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)
        // assertSame below shows that the player receives the very KeyEvent object pressed on the
        // app-side view.
        view.onKeyDown(KeyEvent.KEYCODE_A, key)
        waitUntil("key") { gamePlayer.inputEvents.isNotEmpty() }
        assertSame(key, gamePlayer.inputEvents.last())

        // Destroying the surface clears the player's display, and pause is the last call.
        callbacks.forEach { it.surfaceDestroyed(holderOf(surface)) }
        waitUntil("hide") { gamePlayer.displaySurface == null && gamePlayer.calls.last() == "pause" }
    }

    @Test
    fun gameProcessFpsReachesTheAppSideReport() {
        // With prefStatisticEnable set, the game sends getGameFpsInfo to the script, which the
        // test answers twice.
        val game = Game(useGameProcess = true).launch(mapOf("gameName" to "chess", "prefStatisticEnable" to true))
        game.script.await("getGameFpsInfo")
        // Two samples, fps 30 at 100 frames and then fps 20 at 130 frames, give a report with
        // minFps 20 and caton 1.
        listOf(30 to 100, 20 to 130).forEach { (fps, frames) ->
            UnityPlayBridge.callApp(game.id, """{"method":"getGameFpsInfo","params":{"fps":$fps,"frameCount":$frames}}""")
        }
        settle()
        game.launcher.exit()
        // Exit brings the report: the statistic JSON follows the event code and a comma.
        val report = JSONObject(game.app.awaitPrefix("onReportStatistic:20027425,").substringAfter(","))
        assertEquals(20, report.getInt("minFps"))
        assertEquals(1, report.getInt("caton"))
    }

    @Test
    fun lifecycleReachesTheGameProcessPlayer() {
        val game = Game(useGameProcess = true).launch()
        game.launcher.onPause()
        // The first pause ends with the player's pause call. The list is then cleared, so resume
        // is checked as exactly resume followed by focus:true.
        waitUntil("paused") { gamePlayer.calls.lastOrNull() == "pause" }
        gamePlayer.calls.clear()
        game.launcher.onResume()
        waitUntil("resume") { gamePlayer.calls == listOf("resume", "focus:true") }
        game.launcher.onWindowFocusChanged(false)
        // A focus change reaches the player as focus:false.
        waitUntil("focus") { gamePlayer.calls.last() == "focus:false" }
        game.launcher.onPause()
        waitUntil("pause") { gamePlayer.calls.last() == "pause" }
    }
}
