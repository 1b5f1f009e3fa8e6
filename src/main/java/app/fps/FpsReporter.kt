/*
 * Collects timing marks and frame-rate samples for one launcher run and hands them to
 * resultCallback as a JSON report. onStageChanged stamps begin and end times on the statistic
 * entity for each stage value. It starts the per-second polling loop at stage 32, stops it at
 * stage 128 or 0, and posts a report at stages 8, 64, 256 and 512. recordFps feeds fpsStats, which
 * stage 256 or 512 folds into the statistic. Polling, reports and the callback all run on the
 * dispatcher's single queue thread, in the order they were posted.
 */
package app.fps

import app.launcher.Logger
import app.launcher.MainThreadDispatcher
import app.launcher.StageListener
import com.garvitor.pref.GamePrefStatisticEntity
import com.garvitor.unity3d.UnityPlayBridge
import org.json.JSONObject

/**
 * launcherId is read only once, in init, to build the poll message. autoReport decides whether a
 * polling task exists at all.
 */
class FpsReporter(
    private var launcherId: Int,
    private val autoReport: Boolean
) : StageListener {
    private val statistic = GamePrefStatisticEntity()
    private val fpsStats = FpsStats()
    /**
     * Checked at the start of each poll run; once it is true, the run neither calls the script nor
     * reschedules itself.
     */
    var finished: Boolean = false
    /**
     * Built once, so a later change to launcherId does not change the poll message.
     */
    private var fpsInfoJson: String
    var resultCallback: ((String, String) -> Unit)? = null
    /**
     * Null when autoReport is false, and cleared at stage 128 or 0. postTask reads it, so clearing
     * it ends the loop at its next reschedule, while a run already queued still executes once.
     */
    private var pendingTask: Runnable? = null

    init {
        fpsInfoJson = buildLauncherInfo(launcherId)
        if (autoReport) {
            // Each run sends the query and reschedules itself 1000 ms later on the queue thread.
            // If started at stage 32, it polls at 0, 1000, 2000 ms and so on.
            pendingTask = Runnable {
                if (!finished) {
                    UnityPlayBridge.callScript(fpsInfoJson)
                    postTask(1000)
                }
            }
        }
    }

    /**
     * Stage values are matched exactly, not as bits, so a combined value such as 6 matches no
     * branch. Stages 4 and 8 both set engineEnd, and stages 32 and 64 both set gameEnd, but only 8
     * and 64 also report.
     */
    override fun onStageChanged(stage: Int) {
        if (stage == 2) {
            statistic.engineBegin = System.currentTimeMillis()

        } else if (stage == 4) {
            statistic.engineEnd = System.currentTimeMillis()

        } else if (stage == 8) {
            statistic.engineEnd = System.currentTimeMillis()
            postReport()

        } else if (stage == 16) {
            statistic.gameBegin = System.currentTimeMillis()

        } else if (stage == 32) {
            statistic.gameEnd = System.currentTimeMillis()
            Logger.debug("GamePrefStatistic", "begin fpsJob")
            postTask(0)

        } else if (stage == 64) {
            statistic.gameEnd = System.currentTimeMillis()
            postReport()

        } else if (stage == 128) {
            statistic.cleanupBegin = System.currentTimeMillis()
            pendingTask = null

        } else if (stage == 256 || stage == 512) {
            // Stages 256 and 512 are handled the same way. The average is computed only when a
            // sample was recorded and stage 16 stamped gameBegin.
            statistic.cleanupEnd = System.currentTimeMillis()
            statistic.caton = fpsStats.lowFpsCount
            if (fpsStats.lastFrameCount > 0 && statistic.gameBegin > 0) {
                // Example: firstFrameCount 100, lastFrameCount 3100 and gameBegin 60 s ago give
                // timeGap 60 and averageFps 3000 / 60 = 50. Less than a second gives 0 and leaves
                // averageFps unchanged.
                val timeGap = (System.currentTimeMillis() - statistic.gameBegin) / 1000
                if (timeGap > 0) {
                    statistic.averageFps =
                        ((fpsStats.lastFrameCount - fpsStats.firstFrameCount) / timeGap).toInt()
                }
                statistic.minFps = fpsStats.minFps
                // lowFpsDuration holds only stalls that ended with a sample at or above 25 fps.
                statistic.lowFpsDuration = fpsStats.lowFpsDuration
            }
            postReport()
        } else if (stage == 0) {
            pendingTask = null
        }
    }

    /**
     * Called per sample. lastFrameCount keeps the latest frame count, firstFrameCount the first
     * non-zero one, and minFps is lowered to any smaller fps.
     */
    fun recordFps(fps: Int, frames: Int) {
        // A first sample with frames 0 leaves this at 0, so the next sample sets it.
        if (fpsStats.firstFrameCount == 0) {
            fpsStats.firstFrameCount = frames
        }
        fpsStats.lastFrameCount = frames
        if (fps < fpsStats.minFps) {
            fpsStats.minFps = fps
        }
        fpsStats.lastFps = fps

        // Under 25 fps counts as a stall in lowFpsCount. The first low sample of a stall stamps
        // lowFpsSince, so the milliseconds added to lowFpsDuration run from it to the next sample
        // at or above 25.
        if (fps < 25) {
            // Each low sample increments this, so three low samples in a row add 3.
            fpsStats.lowFpsCount++
            if (fpsStats.lowFpsSince == 0L) {
                fpsStats.lowFpsSince = System.currentTimeMillis()
            }
        } else {
            if (fpsStats.lowFpsSince > 0L) {
                fpsStats.lowFpsDuration += (System.currentTimeMillis() - fpsStats.lowFpsSince)
                fpsStats.lowFpsSince = 0L
            }
        }
    }

    /**
     * For launcherId 7 this gives {"launcher_id":7,"method":"getGameFpsInfo"}.
     */
    private fun buildLauncherInfo(launcherId: Int): String {
        val obj = JSONObject()
        obj.put("launcher_id", launcherId)
        obj.put("method", "getGameFpsInfo")
        return obj.toString()
    }

    /**
     * Both branches run on the same queue thread. With no pending task this does nothing.
     */
    private fun postTask(delayMillis: Long) {
        pendingTask?.let {
            if (delayMillis <= 0) {
                MainThreadDispatcher.postToQueue(it)
            } else {
                MainThreadDispatcher.queueHandler.postDelayed(it, delayMillis)
            }
        }
    }

    private fun postReport() {
        MainThreadDispatcher.postToQueue {
            // jsonString is read when the task runs, not when it is posted, so marks stamped in
            // between are included. A null message or a null callback drops the report.
            val message = statistic.jsonString
            val callback = resultCallback
            if (message != null && callback != null) {
                // The first argument is a fixed string constant; the second is the serialized
                // statistic.
                callback("20027425", message)
            }
        }
    }
}
