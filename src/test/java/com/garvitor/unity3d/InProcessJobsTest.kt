/*
 * Runs the launcher library end to end in one Robolectric process. Each test builds a Game from
 * the shared support code, drives the launcher through init, start, exit, lifecycle and surface
 * calls, and plays the game's side through UnityPlayBridge's static entry points keyed by the
 * launcher id. Results are read from three recorders: the app callback's event strings, the JSON
 * messages the script received, and the call log of the bridge's SurfaceUnityPlayer. The bridge's
 * player and the launcher registry are static and outlive each test. So the registry is emptied
 * before every test, and tests that check engine calls first pause the engine and clear its log.
 */
package com.garvitor.unity3d

import android.graphics.SurfaceTexture
import android.view.Surface
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import app.display.CallbackSurfaceView
import app.display.CallbackTextureView
import app.display.HeadlessPlayer
import app.display.InputSurfaceListener
import app.display.SurfaceUnityPlayer
import com.unity3d.player.IUnityPlayerLifecycleEvents
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InProcessJobsTest {

    @Before
    fun noLauncherLeft() {
        // A fresh process holds no launcher; the JVM is shared between tests.
        UnityLauncherManager.mLaunchers.clear()
    }

    /**
     * This is a getter, not a stored field, so each use reads the bridge's current player; the
     * cast throws if the bridge holds a player of another type.
     */
    private val player get() = UnityPlayBridge.unityPlayer as SurfaceUnityPlayer

    @Test
    fun launchGivesInitStartAndReadyInOrder() {
        // launch returns only after onStartSuccess, so the game's ready call below is the first
        // event that can follow start.
        val game = Game().launch()
        UnityPlayBridge.onGameReady(game.id)
        game.app.await("onReady")
        assertEquals(listOf("onInitSuccess", "onStartSuccess", "onReady"), game.app.events)
        assertEquals(JSONObject().put("level", 1).toString(), game.lastParams("startGame").toString())

        // The launcher hears the engine's unload, then stops listening.
        val log = captureLog()
        // The unload is requested first and only then is the unloaded callback delivered, so the
        // callback answers a request.
        player.unload()
        player.onUnityPlayerUnloaded()
        // The tag is UnityLauncher, the launcher id, an underscore and the game name; Log.INFO is
        // 4, so a launcher with id 3 logs "4/UnityLauncher3_chess: onUnityPlayerUnloaded".
        assertTrue(log.contains("${Log.INFO}/UnityLauncher${game.id}_chess: onUnityPlayerUnloaded"))
        // After the callback, the launcher is expected to be off the player's listener list.
        assertFalse(player.mPlayerLifecycleEvents.contains(game.launcher as IUnityPlayerLifecycleEvents))
    }

    @Test
    fun initFailuresReachTheApp() {
        val game = Game()
        // A null activity fails at once with code 1; the list holding only this entry shows no
        // other callback came before it.
        game.launcher.init(null, mapOf())
        assertEquals(listOf("onInitFailure:1,activity is null"), game.app.events)

        game.launcher.init(game.activity, mapOf("gameName" to "chess"))
        show(game.activity, game.launcher.getView())
        game.script.await("startRuntime")
        UnityPlayBridge.onStartRuntimeFailure(game.id, 7, "no data")
        game.app.await("onInitFailure:7,no data")
        // A late success finds the launcher destroyed and is ignored.
        UnityPlayBridge.onStartRuntimeSuccess(game.id)
        settle()
        assertEquals(2, game.app.events.size)
    }

    @Test
    fun exitAsksTheScriptAndReportsItsAnswer() {
        val game = Game().launch()
        // exit does not end the game by itself: it sends exitGame to the script, and the outcome
        // waits for the script's answer.
        game.launcher.exit()
        game.script.await("exitGame")
        UnityPlayBridge.onExitGameSuccess(game.id)
        game.app.await("onExitSuccess")
        assertEquals(listOf("onInitSuccess", "onStartSuccess", "onExitSuccess"), game.app.events)
    }

    @Test
    fun exitBeforeInitFailsWithCode3() {
        val game = Game()
        game.launcher.exit()
        game.app.await("onExitFailure:3,game not init")
    }

    @Test
    fun gameCallingExitFailsTheExitWithItsCode() {
        val game = Game().launch()
        // A game-initiated exit still goes through the script's exitGame; after the script
        // confirms, the app gets a failure carrying the game's code 5 and message rather than
        // onExitSuccess.
        UnityPlayBridge.callToExitGame(game.id, 5, "kicked")
        game.script.await("exitGame")
        UnityPlayBridge.onExitGameSuccess(game.id)
        game.app.await("onExitFailure:5,kicked")
    }

    @Test
    fun onDestroyEndsTheGameAndTellsTheScript() {
        val game = Game().launch()
        // Unlike exit, onDestroy reports onExitSuccess without the test answering for the script,
        // while the script is still sent exitGame.
        game.launcher.onDestroy()
        game.app.await("onExitSuccess")
        game.script.await("exitGame")
    }

    @Test
    fun gameViewDetachedEndsTheGameWithFailure1() {
        val game = Game().launch()
        (player.parent as ViewGroup).removeView(player)
        // settle runs the work queued by the removal; the 150 ms clock advance then makes due any
        // work posted with a delay up to that long, before the await pumps the loopers.
        settle()
        ShadowSystemClock.advanceBy(Duration.ofMillis(150))
        game.app.await("onExitFailure:1,game view detach")
        game.script.await("exitGame")
    }

    @Test
    fun gameViewDetachedDuringInitFailsTheInit() {
        val game = Game()
        game.launcher.init(game.activity, mapOf("gameName" to "chess"))
        show(game.activity, game.launcher.getView())
        game.script.await("startRuntime")
        (player.parent as ViewGroup).removeView(player)
        settle()
        ShadowSystemClock.advanceBy(Duration.ofMillis(150))
        // The same detach while init waits for startRuntime's answer is reported as an init
        // failure with code 1, not an exit failure.
        game.app.await("onInitFailure:1,game view detach")
    }

    @Test
    fun sendMessageReachesTheScriptAsCallBusiness() {
        val game = Game().launch()
        game.launcher.sendMessage("buy", mapOf("item" to "sword"), 9)
        val params = game.lastParams("callBusiness")
        assertEquals("buy", params.getString("type"))
        assertEquals(9, params.getInt("tag"))
        assertEquals("sword", params.getJSONObject("body").getString("item"))
    }

    @Test
    fun callsBeforeInitOrAfterExitAreDropped() {
        val game = Game()
        // Before init, neither sendMessage nor addResource sends anything, and with no init not
        // even startRuntime has gone out, so the script list stays empty.
        game.launcher.sendMessage("early", mapOf(), 1)
        game.launcher.addResource("/early")
        settle()
        assertTrue(game.script.messages.isEmpty())
        game.launch()
        game.launcher.exit()
        UnityPlayBridge.onExitGameSuccess(game.id)
        game.app.await("onExitSuccess")
        game.launcher.sendMessage("late", mapOf(), 2)
        settle()
        // Launch and exit have already sent startRuntime, startGame and exitGame, so the check
        // looks only for callBusiness instead of an empty list.
        assertFalse(game.script.methods().contains("callBusiness"))
    }

    @Test
    fun gameMessagesReachTheApp() {
        val game = Game().launch()
        // syncAnswer is what onReceiveMessageSync returns, so the bridge call below must hand it
        // back as its own result.
        game.app.syncAnswer = "paid"
        val sync = """{"method":"callBusinessSync","params":{"type":"pay","tag":4,"body":{"sum":3}}}"""
        assertEquals("paid", UnityPlayBridge.callApp(game.id, sync))
        UnityPlayBridge.callApp(game.id, """{"method":"callBusiness","params":{"type":"score","tag":2,"body":{"points":10}}}""")
        // The async path passes the body as a map, whose Kotlin toString gives {points=10}, and
        // marks async true.
        game.app.await("onReceiveMessage:score,{points=10},2,true")
        UnityPlayBridge.callApp(game.id, """{"method":"reportException","params":{"type":3,"location":"L","message":"M","content":"C","extra":"E"}}""")
        game.app.await("onReportException:3,L,M,C,E")
        UnityPlayBridge.onStatistic(game.id, "ev", "{}")
        game.app.await("onReportStatistic:ev,{}")
        // The index is 2 because onInitSuccess and onStartSuccess come first and the sync event is
        // recorded during callApp itself, before the asynchronous ones.
        assertEquals("onReceiveMessageSync:pay,{sum=3},4", game.app.events[2])
        // An id with no launcher gives null, whereas a known id without a game gives an empty
        // string.
        assertNull(UnityPlayBridge.callApp(-42, sync))
    }

    @Test
    fun callAppOutsideAGameOrWithAnUnknownMethodReachesNoOne() {
        val game = Game()
        assertEquals("", UnityPlayBridge.callApp(game.id, """{"method":"callBusiness","params":{"type":"x"}}"""))
        game.launch()
        UnityPlayBridge.callApp(game.id, """{"method":"noSuchMethod","params":{}}""")
        settle()
        assertEquals(listOf("onInitSuccess", "onStartSuccess"), game.app.events)
    }

    @Test
    fun networkRequestsFromTheGameReachTheApp() {
        val game = Game().launch()
        fun call(method: String, params: String) = UnityPlayBridge.callApp(game.id, """{"method":"$method","params":$params}""")
        call("openWebSocket", """{"url":"ws://h","protocol":"p","tag":1}""")
        call("sendWebSocketText", """{"text":"hi","tag":1}""")
        call("sendWebSocketBinary", """{"binary":"bin","tag":1}""")
        call("closeWebSocket", """{"tag":1}""")
        // http_method "post" arrives as GameConstants.HTTP_POST, and the callback's argument order
        // differs from the JSON keys: method, url, body, header, then the three timeouts and the
        // tag.
        call("sendHttp", """{"url":"http://h","http_method":"post","header":"H","body":"B","read_timeout":1,"write_timeout":2,"connect_timeout":3,"tag":5}""")
        call("cancelHttp", """{"tag":5}""")
        call("downloadFile", """{"url":"http://f","tag":6}""")
        call("sendRpc", """{"context":"/rpc","header":"h","body":"b"}""")
        // Waiting only for the last call is enough because the exact list below also requires
        // every earlier request, in the order sent.
        game.app.await("sendRpc:/rpc,h,b")
        assertEquals(
            listOf(
                "openWebSocket:ws://h,p,1", "sendWebSocketText:hi,1", "sendWebSocketBinary:bin,1", "closeWebSocket:1",
                "sendHttp:${GameConstants.HTTP_POST},http://h,B,H,1,2,3,5", "cancelHttp:5", "downloadFile:http://f,6", "sendRpc:/rpc,h,b"
            ),
            game.app.events.drop(2)
        )
    }

    @Test
    fun networkResultsReachTheScript() {
        val game = Game().launch()
        val l = game.launcher
        l.onWebSocketOpen("proto", 1)
        l.onWebSocketText("txt", 1)
        // Byte arrays reach the script as text, so "bin" comes back as the string bin.
        l.onWebSocketBinary("bin".toByteArray(), 1)
        l.onWebSocketFailure("err", 1)
        l.onWebSocketClose("bye", 1)
        l.onHttpResponse(200, "h", "body".toByteArray(), 4)
        l.onHttpFailure("timeout", 4)
        l.onDownloadSuccess("/f", true, 6)
        l.onDownloadFailure("gone", 6)
        l.onDownloadProgress(50, 100L, 7)
        l.onRpcBroadcast("/push", "hd".toByteArray(), "bd".toByteArray())
        assertEquals("""{"tag":1,"protocol":"proto"}""", game.lastParams("onWebSocketOpen").toString())
        assertEquals("""{"tag":1,"text":"txt"}""", game.lastParams("onWebSocketText").toString())
        assertEquals("""{"tag":1,"binary":"bin"}""", game.lastParams("onWebSocketBinary").toString())
        assertEquals("""{"tag":1,"error":"err"}""", game.lastParams("onWebSocketFailure").toString())
        assertEquals("""{"tag":1,"reason":"bye"}""", game.lastParams("onWebSocketClose").toString())
        assertEquals("""{"tag":4,"status":200,"header":"h","body":"body"}""", game.lastParams("onHttpResponse").toString())
        assertEquals("""{"tag":4,"reason":"timeout"}""", game.lastParams("onHttpFailure").toString())
        // org.json escapes a slash in strings, so the path /f appears as \/f in the serialized
        // params.
        assertEquals("""{"tag":6,"path":"\/f","from_cache":true}""", game.lastParams("onDownloadSuccess").toString())
        assertEquals("""{"tag":6,"reason":"gone"}""", game.lastParams("onDownloadFailure").toString())
        assertEquals("""{"tag":7,"download":50,"total":100}""", game.lastParams("onDownloadProgress").toString())
        assertEquals("""{"context":"\/push","header":"hd","body":"bd"}""", game.lastParams("onRpcBroadcast").toString())
    }

    @Test
    fun addResourceResultsReachTheApp() {
        val game = Game().launch()
        game.launcher.addResource("/pack")
        assertEquals("/pack", game.lastParams("addResource").getString("resPath"))
        UnityPlayBridge.onAddResourceSuccess(game.id, "/pack")
        game.app.await("onAddResourceSuccess:/pack")
        UnityPlayBridge.onAddResourceFailure(game.id, "/bad", 0, "broken")
        game.app.await("onAddResourceFailure:/bad,0,broken")
    }

    @Test
    fun lifecycleReachesTheEngineOnlyOnRealChanges() {
        val game = Game().launch()
        // The engine is shared with earlier tests, so it is first paused and its call log cleared
        // to start from a known state.
        game.launcher.onPause()
        settle()
        player.calls.clear()
        game.launcher.onResume()
        // The second resume is a repeat: the exact list in the wait shows it added no calls.
        game.launcher.onResume()
        waitUntil("resume") { player.calls == listOf("resume", "focus:true") }
        // Focus true while already focused is no change and adds nothing, as the final list shows.
        game.launcher.onWindowFocusChanged(true)
        game.launcher.onLowMemory()
        waitUntil("low memory") { player.calls.contains("lowMemory") }
        game.launcher.onPause()
        waitUntil("pause") { player.calls.contains("pause") }
        assertEquals(listOf("resume", "focus:true", "lowMemory", "focus:false", "pause"), player.calls)
    }

    @Test
    fun surfaceEventsDriveTheEngineDisplay() {
        val game = Game().launch()
        // With default params the player's surface is a CallbackSurfaceView, and its shadow holder
        // keeps the callbacks the view registered.
        val view = player.getSurface() as CallbackSurfaceView
        val callbacks = shadowOf(view).fakeSurfaceHolder.callbacks
        val surface = Surface(SurfaceTexture(1))
        // The engine is shared with earlier games: start from a paused, unfocused one.
        game.launcher.onPause()
        settle()
        player.calls.clear()
        // A created surface is set as the display first, then the engine resumes and gains focus.
        callbacks.forEach { it.surfaceCreated(holderOf(surface)) }
        waitUntil("show") { player.calls.contains("focus:true") }
        assertSame(surface, player.displaySurface)
        assertEquals(listOf("display:0", "resume", "focus:true"), player.calls)

        val changed = Surface(SurfaceTexture(2))
        callbacks.forEach { it.surfaceChanged(holderOf(changed), 1, 10, 10) }
        waitUntil("change") { player.displaySurface === changed }

        callbacks.forEach { it.surfaceDestroyed(holderOf(changed)) }
        waitUntil("hide") { player.calls.contains("pause") }
        assertNull(player.displaySurface)

        game.launcher.exit()
        UnityPlayBridge.onExitGameSuccess(game.id)
        game.app.await("onExitSuccess")
        waitUntil("surface cleared") { player.getSurface() == null }
    }

    @Test
    fun aGameEndClearsTheSurfaceOnTheMainThread() {
        val log = captureLog()
        val game = Game().launch()
        shadowOf(player.getSurface() as CallbackSurfaceView).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holderOf(Surface(SurfaceTexture(1)))) }
        waitUntil("show") { player.displaySurface != null }
        game.launcher.exit()
        UnityPlayBridge.onExitGameSuccess(game.id)
        game.app.await("onExitSuccess")
        waitUntil("surface cleared") { player.childCount == 0 && player.displaySurface == null }
        // The app's window still lays out what the app adds next.
        val text = TextView(game.activity)
        game.activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(text)
        // The new view getting laid out shows the window still runs layout after the game view was
        // removed.
        waitUntil("layout") { text.isLaidOut }
        // CalledFromWrongThreadException is what Android throws when a view is changed off the
        // thread that created its hierarchy; no logged line may contain it.
        assertFalse(log.toString(), log.any { it.contains("CalledFromWrongThreadException") })
    }

    @Test
    fun gameViewsTellTheirCallbackOfLiveSurfacesOnly() {
        val activity = Game().activity
        val told = mutableListOf<String>()
        // A dynamic proxy records each callback as its method name and whether the surface passed
        // in is valid, and returns false for every call.
        val listener = java.lang.reflect.Proxy.newProxyInstance(
            InputSurfaceListener::class.java.classLoader, arrayOf(InputSurfaceListener::class.java)
        ) { _, method, args -> told += "${method.name}:${(args[0] as Surface?)?.isValid}"; false } as InputSurfaceListener

        // Before the system creates it, the holder's surface is not valid: nothing is replayed.
        var holderSurface = Surface(SurfaceTexture(1)).apply { release() }
        val surfaceView = object : CallbackSurfaceView(activity) {
            // The holder is built on each call, so reassigning holderSurface changes what the view
            // sees.
            override fun getHolder() = holderOf(holderSurface)
        }
        // setEventCallback replays surfaceCreated only for a valid holder surface; the released
        // one above gives nothing, and the valid one set next gives one call.
        surfaceView.setEventCallback(listener)
        assertEquals(listOf<String>(), told)
        holderSurface = Surface(SurfaceTexture(1))
        surfaceView.setEventCallback(listener)
        assertEquals(listOf("surfaceCreated:true"), told)

        // A destroyed texture's surface reaches the callback while it is still valid.
        told.clear()
        val textureView = CallbackTextureView(activity)
        textureView.setEventCallback(listener)
        val texture = SurfaceTexture(2)
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 10, 10)
        textureView.surfaceTextureListener!!.onSurfaceTextureDestroyed(texture)
        assertEquals(listOf("surfaceCreated:true", "surfaceDestroyed:true"), told)
    }

    @Test
    fun textureViewIsShownWhenAsked() {
        // useTextureView selects a CallbackTextureView and transparentGLSurfaceView makes it
        // non-opaque; the player holds just that one view.
        Game().launch(mapOf("gameName" to "chess", "useTextureView" to true, "transparentGLSurfaceView" to true))
        val view = player.getSurface() as CallbackTextureView
        assertFalse(view.isOpaque)
        assertEquals(1, player.childCount)
    }

    @Test
    fun missingIl2cppFilesAreRestoredFromTheAssets() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // The il2cpp folder lives under the external files dir, or the internal one when
        // getExternalFilesDir returns null.
        val root = java.io.File(context.getExternalFilesDir(null) ?: context.filesDir, "il2cpp")
        root.deleteRecursively()
        var healthy: Boolean? = null
        UnityResourceChecker.checkResourceComplete(context) { healthy = it }
        waitUntil("check without root") { healthy != null }
        // Without an il2cpp folder at all, the check counts the files as complete.
        assertEquals(true, healthy)

        root.mkdirs()
        // updateTarget names the files the check expects; with the folder present and this file
        // missing, the check restores it and reports false, and a later check reports true.
        UnityResourceChecker.updateTarget(listOf("Metadata/global-metadata.dat"))
        healthy = null
        UnityResourceChecker.checkResourceComplete(context) { healthy = it }
        waitUntil("repair") { healthy != null }
        assertEquals(false, healthy)
        assertEquals("metadata-v1\n", java.io.File(root, "Metadata/global-metadata.dat").readText())

        healthy = null
        UnityResourceChecker.checkResourceComplete(context) { healthy = it }
        waitUntil("check") { healthy != null }
        assertEquals(true, healthy)
    }

    @Test
    fun playerWrapperUnloadsOnceAndTellsItsListeners() {
        val told = mutableListOf<String>()
        val listener = object : IUnityPlayerLifecycleEvents {
            override fun onUnityPlayerUnloaded() { told += "unloaded" }
            override fun onUnityPlayerQuitted() { told += "quitted" }
        }
        val headless = HeadlessPlayer(Game().activity, null)
        headless.addPlayerLifecycleEvent(listener)
        // Adding the same listener twice registers it once, since told gets a single unloaded.
        headless.addPlayerLifecycleEvent(listener)
        // An unload this wrapper did not ask for is not passed on.
        headless.onUnityPlayerUnloaded()
        headless.unload()
        // A second unload does not reach the engine again, so calls holds one unload.
        headless.unload()
        headless.onUnityPlayerUnloaded()
        headless.onUnityPlayerQuitted()
        assertEquals(listOf("unload"), headless.calls)
        assertEquals(listOf("unloaded", "quitted"), told)
    }

    @Test
    fun bridgeDestroyDestroysThePlayer() {
        Game().init()
        UnityPlayBridge.destroy()
        assertTrue(player.calls.contains("destroy"))
    }
}
