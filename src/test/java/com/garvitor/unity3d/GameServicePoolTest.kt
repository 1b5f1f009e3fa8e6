/*
 * Robolectric tests for the game service pool: GameServiceSlots' choice of slot,
 * GameServiceManager's pre-creation, reuse, recycling and force stop, and CrashProtector's crash
 * matching. A running game process is faked by giving the ActivityManager a process named
 * "<package>:hiyoGame<slot>", the name GameServiceSlots parses. Broadcast intents are read back as
 * receiver names, and ":stop" marks a forceStop extra. freshAppProcess resets the manager's
 * private serviceList and inBackground by reflection, along with the slot counter and set, because
 * these objects keep their state from one test to the next.
 */
package com.garvitor.unity3d

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import app.bridge.GameServiceSlots
import app.crash.CrashProtector
import app.display.HeadlessPlayer
import app.game.process.ResourceChecker
import app.game.process.ServiceEntry
import app.launcher.MainProcessLauncher
import com.garvitor.mul.GameServiceCrashHandler
import com.garvitor.mul.service.GameServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameServicePoolTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Services with their binders, one per slot. services[7] holds slot 8's binder and services[0]
     * holds slot 1's.
     */
    private lateinit var services: List<Pair<android.app.Service, android.os.IBinder>>

    @Before
    fun freshAppProcess() {
        // Each test starts with the empty pool of a new app process.
        fun field(name: String) = GameServiceManager::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field("serviceList").get(GameServiceManager) as MutableList<*>).clear()
        field("inBackground").setBoolean(GameServiceManager, false)
        GameServiceManager.setGameProcessPoolStrategy(null)
        // Each test starts with two services kept alive, no pool strategy and no crash config.
        GameServiceManager.setKeepAliveServiceCount(2)
        GameServiceCrashHandler.crashProtectConfigProvider = null
        GameServiceSlots.runningIds.clear()
        GameServiceSlots.nextIndex.set(1)
        services = registerGameServices()
    }

    /** The system's part: these game processes are running. */
    private fun running(vararg slots: Int) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Slot n becomes a process with pid 100 + n.
        shadowOf(am).setProcesses(slots.map {
            ActivityManager.RunningAppProcessInfo("${app.packageName}:hiyoGame$it", 100 + it, arrayOf(app.packageName))
        })
    }

    private fun receiversSent(): List<String> =
        shadowOf(app).broadcastIntents.map { it.component!!.className.substringAfterLast('.') + if (it.getBooleanExtra("forceStop", false)) ":stop" else "" }

    /**
     * Per the tests below, isAllowedPackage decides whether an ended game's service is recycled,
     * and checkCallerAccess decides whether a reported exception recycles it.
     */
    private fun strategy(allowed: Boolean = false, recycleOnException: Boolean = false) = object : ResourceChecker {
        override fun isKnownPackage(packageName: String) = false
        override fun isAllowedPackage(packageName: String) = allowed
        override fun checkCallerAccess(type: Int, location: String?, message: String?, content: String?) = recycleOnException
    }

    /**
     * Ends the game the normal way, then settles queued work before the pool is checked.
     */
    private fun endGame(game: Game) {
        game.launcher.exit()
        game.app.await("onExitSuccess")
        settle()
    }

    @Test
    fun initGameServicePreCreatesServicesThroughTheirReceivers() {
        GameServiceManager.initGameService(app, 2)
        // Pre-creating two from counter 1 sends receivers 1 and 2.
        assertEquals(listOf("UnityReceiver1", "UnityReceiver2"), receiversSent())
        // Counter 8 is slot 8; while its process runs, the next slot is warmed instead.
        running(8)
        GameServiceSlots.nextIndex.set(8)
        // Counter 8 is slot 8 and its process runs, so preCreateService tries index 9, which gives
        // (9 - 1) % 8 + 1 = 1.
        GameServiceManager.initGameService(app, 1)
        assertEquals(listOf("UnityReceiver1", "UnityReceiver2", "UnityReceiver1"), receiversSent())
    }

    @Test
    fun anEndedGameLeavesItsServiceForTheNextGame() {
        val first = Game(useGameProcess = true).launch()
        running(1)
        endGame(first)
        Game(useGameProcess = true).launch()
        // Slot 1's process is still live, so the second game reuses slot 1, and no new slot is
        // taken.
        assertEquals(setOf(1), GameServiceSlots.runningIds)
    }

    /** The game service's binder that the app-side launcher of [game] is bound to. */
    private fun boundBinder(game: Game) = (game.launcher as MainProcessLauncher).gameProxy!!.asBinder()

    @Test
    fun aGameTheStrategyNamesIsRecycledAndTheKeepAliveRefilledWithTheNextGamesSlot() {
        // The strategy allows every package, so the ended game's service is recycled.
        GameServiceManager.setGameProcessPoolStrategy(strategy(allowed = true))
        GameServiceSlots.nextIndex.set(8)
        val game = Game(useGameProcess = true).launch()
        // Counter 8 gives slot 8, whose binder is services[7].
        assertSame(services[7].second, boundBinder(game))
        running(8)
        endGame(game)
        // The recycle sends one forceStop to slot 8 and one pre-create to refill the keep-alive.
        waitUntil("recycle") { receiversSent().size == 2 }
        // After slot 8 the counter gives slot 1, so that one is warmed for the next game.
        assertEquals(listOf("UnityReceiver8:stop", "UnityReceiver1"), receiversSent())
        assertFalse(GameServiceSlots.runningIds.contains(8))
        // The next game binds slot 1's binder, services[0].
        assertSame(services[0].second, boundBinder(Game(useGameProcess = true).launch()))
    }

    @Test
    fun aGameExceptionRecyclesTheServiceOnTheStrategysWord() {
        GameServiceManager.setGameProcessPoolStrategy(strategy(recycleOnException = true))
        val game = Game(useGameProcess = true).launch()
        running(1)
        UnityPlayBridge.callApp(game.id, """{"method":"reportException","params":{"type":3,"location":"L","message":"M","content":"C"}}""")
        // The report reaches the app with an empty extra. Because checkCallerAccess answers true,
        // slot 1's service is then stopped.
        game.app.await("onReportException:3,L,M,C,")
        waitUntil("recycle") { receiversSent().contains("UnityReceiver1:stop") }
    }

    @Test
    fun aDestroyedActivityForceStopsTheGameServices() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        Game(useGameProcess = true).launch()
        running(1)
        (UnityPlayBridge.unityPlayer as HeadlessPlayer).calls.clear()
        controller.pause().stop().destroy()
        // Destroying the activity reaches the game process player as destroy, and slot 1's
        // receiver gets a forceStop broadcast.
        waitUntil("force stop") { (UnityPlayBridge.unityPlayer as HeadlessPlayer).calls.contains("destroy") }
        assertEquals(listOf("UnityReceiver1:stop"), receiversSent())
    }

    @Test
    fun aMatchingCrashIsSwallowedAnotherFailsTheGameAndRecyclesItsService() {
        GameServiceCrashHandler.crashProtectConfigProvider = object : GameServiceCrashHandler.ConfigProvider {
            // The single item swallows a crash whose message is "known" and whose frame 0 is
            // game.Shop.buy.
            override val config = """{"items":[{"stackIndex":0,"errorMessage":"known","codeLine":{"declaringClass":"game.Shop","methodName":"buy"}}]}"""
        }
        val game = Game(useGameProcess = true)
        game.launcher.init(game.activity, mapOf("gameName" to "chess"))
        settle()
        show(game.activity, game.launcher.getView())
        game.script.await("startRuntime")
        running(1)
        // The system hands the start intent to the game service.
        val start = shadowOf(app).nextStartedService
        // The start intent carries the crash-protect config as its crashProtect extra.
        services[0].first.onStartCommand(start, 0, 1)
        settle()

        // The crash matches the item, so the app hears nothing.
        crashOnAThread(RuntimeException("known").apply { stackTrace = arrayOf(StackTraceElement("game.Shop", "buy", "Shop.kt", 3)) })
        settle()
        assertTrue(game.app.events.isEmpty())

        // An unmatched crash fails init with code 4, frees slot 1 and stops its service.
        crashOnAThread(IllegalStateException("unknown"))
        game.app.await("onInitFailure:4,Game Service Crash")
        waitUntil("recycle") { receiversSent().contains("UnityReceiver1:stop") }
        assertFalse(GameServiceSlots.runningIds.contains(1))
    }

    private fun crashOnAThread(error: RuntimeException) {
        // The throw goes uncaught on a new thread, and join returns only after that thread has
        // ended.
        val thread = Thread { throw error }
        thread.start()
        thread.join()
    }

    @Test
    fun slotsCycleOneToEightAndSkipATakenLiveOne() {
        GameServiceSlots.nextIndex.set(8)
        // Counter 8 gives slot 8, and the next value, 9, gives 9 % 8 = 1.
        assertEquals(8, GameServiceSlots.acquireService(app).serviceId)
        assertEquals(1, GameServiceSlots.acquireService(app).serviceId)
        running(2)
        GameServiceSlots.runningIds.add(2)
        // Counter 10 maps to slot 2, which is taken. Cleanup drops 8 and 1, whose processes are
        // gone, keeps 2 because its process is live, and the retry at counter 11 takes slot 3.
        assertEquals(3, GameServiceSlots.acquireService(app).serviceId)
        // Taken slots whose process is gone are dropped, and the next slot is taken.
        running()
        GameServiceSlots.runningIds.add(4)
        GameServiceSlots.nextIndex.set(4)
        // Counter 4 finds slot 4 taken. With no process running, cleanup empties runningIds, 2 and
        // 3 included, and the retry at 5 leaves only slot 5.
        assertEquals(5, GameServiceSlots.acquireService(app).serviceId)
        assertEquals(setOf(5), GameServiceSlots.runningIds)
    }

    @Test
    fun shouldRecycleFollowsTheEntryTheStrategyAndThePoolSize() {
        val entry = ServiceEntry(1, Any::class.java)
        GameServiceManager.setGameProcessPoolStrategy(strategy(allowed = true))
        // With this strategy, recycling still needs an enabled entry and a non-empty game name.
        assertTrue(GameServiceManager.shouldRecycle(entry, "chess"))
        assertFalse(GameServiceManager.shouldRecycle(entry, ""))
        entry.enabled = false
        assertFalse(GameServiceManager.shouldRecycle(entry, "chess"))
    }

    @Test
    fun crashProtectionMatchesMessageFrameAndThread() {
        val protector = CrashProtector.instance
        // Main thread only. The first item needs the message "boom" and a frame at index 1
        // matching a.B or C.kt with run. The second needs x.Y.go at index 0, with any message.
        protector.loadConfig(
            """{"onlyProtectMainThread":true,"items":[
               {"stackIndex":1,"errorMessage":"boom","codeLine":{"declaringClass":"a.B","methodName":"run","fileName":"C.kt"}},
               {"stackIndex":0,"codeLine":{"declaringClass":"x.Y","methodName":"go"}}]}"""
        )
        settle()
        fun crash(message: String?, vararg frames: StackTraceElement) = RuntimeException(message).apply { stackTrace = arrayOf(*frames) }
        val other = StackTraceElement("z.Z", "z", "Z.kt", 1)
        // The class matches at index 1.
        assertTrue(protector.shouldProtect(true, crash("boom", other, StackTraceElement("a.B", "run", "B.kt", 1))))
        // File name alone is enough; the method must match.
        assertTrue(protector.shouldProtect(true, crash("boom", other, StackTraceElement("q.Q", "run", "C.kt", 1))))
        // The class is right but the method differs, so there is no match.
        assertFalse(protector.shouldProtect(true, crash("boom", other, StackTraceElement("a.B", "walk", "B.kt", 1))))
        // The message differs from boom.
        assertFalse(protector.shouldProtect(true, crash("bang", other, StackTraceElement("a.B", "run", "B.kt", 1))))
        // A trace shorter than the index does not match; a null message matches any.
        assertFalse(protector.shouldProtect(true, crash("boom", StackTraceElement("a.B", "run", "B.kt", 1))))
        // The second item has no message, so any message matches.
        assertTrue(protector.shouldProtect(true, crash("any", StackTraceElement("x.Y", "go", "Y.kt", 1))))
        // Main thread only, but the built-in dialog item is kept.
        assertFalse(protector.shouldProtect(false, crash("any", StackTraceElement("x.Y", "go", "Y.kt", 1))))
        val dialog = StackTraceElement("z", "z", "z", 1)
        // Here the dialog frame sits at index 4, and it matches AlertDialog$Builder.show.
        assertTrue(protector.shouldProtect(true, crash("x", other, other, other, other, StackTraceElement("android.app.AlertDialog\$Builder", "show", "", 1))))
        // One frame that matches no item is not protected.
        assertFalse(protector.shouldProtect(true, crash("x", dialog)))
    }
}
