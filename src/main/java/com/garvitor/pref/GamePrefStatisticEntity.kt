package com.garvitor.pref

import androidx.annotation.Keep
import com.google.gson.Gson

/**
 * One game session's performance figures: times in milliseconds since the epoch, fps and stall
 * counts as FpsReporter computes them.
 */
@Keep
class GamePrefStatisticEntity {
    var engineBegin: Long = 0
    var engineEnd: Long = 0
    var gameBegin: Long = 0
    var gameEnd: Long = 0
    var cleanupBegin: Long = 0
    var cleanupEnd: Long = 0
    var caton: Int = 0
    var averageFps: Int = 0
    var minFps: Int = 0
    var lowFpsDuration: Long = 0

    val jsonString: String?
        get() = Gson().toJson(this)
}
