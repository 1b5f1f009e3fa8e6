/*
 * Hands out and tracks eight numbered game-service slots, each pairing a UnityGameServiceN class
 * with a UnityReceiverN broadcast receiver. A shared counter, nextIndex, is mapped onto slots 1 to
 * 8 in turn, and runningIds records which slots are taken. acquireService claims a slot for the
 * counter's next value. preCreateService and startServices send a broadcast to a free slot's
 * receiver, and stopService sends one with forceStop and frees the id. Liveness is read from the
 * running process list, where a name containing "hiyoGame" is taken as slot N from the number
 * after ':' and "hiyoGame".
 */
package app.bridge

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import app.game.process.ServiceEntry
import app.launcher.Logger
import com.garvitor.mul.service.UnityGameService1
import com.garvitor.mul.service.UnityGameService2
import com.garvitor.mul.service.UnityGameService3
import com.garvitor.mul.service.UnityGameService4
import com.garvitor.mul.service.UnityGameService5
import com.garvitor.mul.service.UnityGameService6
import com.garvitor.mul.service.UnityGameService7
import com.garvitor.mul.service.UnityGameService8
import com.garvitor.mul.service.UnityReceiver1
import com.garvitor.mul.service.UnityReceiver2
import com.garvitor.mul.service.UnityReceiver3
import com.garvitor.mul.service.UnityReceiver4
import com.garvitor.mul.service.UnityReceiver5
import com.garvitor.mul.service.UnityReceiver6
import com.garvitor.mul.service.UnityReceiver7
import com.garvitor.mul.service.UnityReceiver8
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

object GameServiceSlots {
    /**
     * Starts at 1 so that the first acquired value maps to slot 1; it only grows, and slots repeat
     * every 8 values.
     */
    @JvmField
    val nextIndex = AtomicInteger(1)

    /**
     * Holds slot ids 1 to 8; the copy-on-write set lets callers on different threads read and
     * change it without locking.
     */
    @JvmField
    val runningIds = CopyOnWriteArraySet<Int>()

    fun startServices(context: Context, count: Int) {
        // Reads the counter without advancing it, so the slots warmed here are the ones
        // acquireService will hand out next. For example, nextIndex 3 and count 2 pre-create slots
        // 3 and 4.
        val start = nextIndex.get()
        for (i in 0 until count) {
            val serviceIndex = start + i
            preCreateService(context, serviceIndex)
        }
    }

    fun stopService(context: Context, index: Int) {
        // The broadcast is sent only for a live process. Index 0 passes this check, and
        // getReceiverForId would send it to receiver 8.
        if (index >= 0 && isServiceRunning(context, index)) {
            Logger.info("GameServiceManager", "stop service: $index")
            val (receiver, _) = getReceiverForId(index)
            val intent = Intent(context, receiver)
            intent.putExtra("forceStop", true)
            context.sendBroadcast(intent)
        }
        // The id is freed even when no process was found or no broadcast was sent.
        runningIds.remove(index)
    }

    fun isServiceRunning(context: Context, index: Int): Boolean {
        val activityManager: ActivityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        try {
            // Any failure while listing or parsing processes, such as a name without ':' or a
            // non-numeric suffix, is swallowed and treated as not running.
            for (appProcess in activityManager.runningAppProcesses) {
                if (appProcess.processName.contains("hiyoGame")) {
                    // The service number follows "hiyoGame" in the process suffix after ':'
                    val i = appProcess.processName.split(":")[1].removePrefix("hiyoGame").toInt()
                    if (i == index) {
                        return true
                    }
                }
            }
        } catch (_: Throwable) {
        }
        return false
    }

    fun canStartService(): Boolean {
        // The set holds at most the eight ids 1 to 8, so a size of 8 means every slot is taken.
        if (runningIds.size == 8) {
            Logger.error("GameServiceManager", "Can't start new service, Please check game recycler")
            return false
        }
        return true
    }

    fun acquireService(context: Context): ServiceEntry {
        // The atomic increment gives each caller its own counter value; the lock below covers only
        // the choice of class.
        val next = nextIndex.getAndIncrement()
        val (service, id) = synchronized(this) {
            // For example, next 9 gives 9 % 8 = 1, so slot 1, and next 16 gives 0, which falls to
            // the else branch as slot 8.
            when (next % 8) {
                1 -> UnityGameService1::class.java to 1
                2 -> UnityGameService2::class.java to 2
                3 -> UnityGameService3::class.java to 3
                4 -> UnityGameService4::class.java to 4
                5 -> UnityGameService5::class.java to 5
                6 -> UnityGameService6::class.java to 6
                7 -> UnityGameService7::class.java to 7
                else -> UnityGameService8::class.java to 8
            }
        }
        // When the slot is still marked taken, stale ids are pruned and the next counter value is
        // tried by recursion.
        if (runningIds.contains(id)) {
            cleanupDeadServices(context)
            return acquireService(context)
        }
        runningIds.add(id)
        return ServiceEntry(id, service)
    }

    fun preCreateService(context: Context, serviceIndex: Int) {
        if (!canStartService()) {
            cleanupDeadServices(context)
            return
        }
        // For example, serviceIndex 10 gives id 2, and 16 gives slot 8, as in acquireService. The
        // receiver below is picked from that id, so it is the slot that acquireService gives for
        // the same counter value.
        val id = (serviceIndex - 1) % 8 + 1
        // A slot that is marked taken or whose process is alive is skipped by trying the next
        // counter value.
        if (runningIds.contains(id) || isServiceRunning(context, id)) {
            preCreateService(context, serviceIndex + 1)
        } else {
            val (receiver, _) = getReceiverForId(id)
            context.sendBroadcast(Intent(context, receiver))
            Logger.info("GameServiceManager", "pre create service ${receiver.name}")
        }
    }

    fun getReceiverForId(serviceIndex: Int): Pair<Class<*>, Int> {
        // Any value other than 1 to 7, including 0 or a negative value, selects receiver 8; the
        // second element repeats the chosen slot number.
        return when (serviceIndex) {
            1 -> UnityReceiver1::class.java to 1
            2 -> UnityReceiver2::class.java to 2
            3 -> UnityReceiver3::class.java to 3
            4 -> UnityReceiver4::class.java to 4
            5 -> UnityReceiver5::class.java to 5
            6 -> UnityReceiver6::class.java to 6
            7 -> UnityReceiver7::class.java to 7
            else -> UnityReceiver8::class.java to 8
        }
    }

    fun cleanupDeadServices(context: Context) {
        val activityManager: ActivityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Starts with all eight ids; each live process removes its own, and the ids left over are
        // taken to be dead.
        val list = (1..8).toMutableSet()
        runCatching {
            for (appProcess in activityManager.runningAppProcesses) {
                if (appProcess.processName.contains("hiyoGame")) {
                    val i = appProcess.processName.split(":")[1].removePrefix("hiyoGame").toInt()
                    list.remove(i)
                }
            }
        }.onFailure {
            Logger.errorWithThrowable("GameServiceManager", "check process error", it)
        }
        // Only ids without a live process are freed; ids of live processes stay in runningIds.
        runningIds.removeAll(list)
    }
}
