/*
 * Decides whether a crash should be suppressed by comparing its stack trace with protection rules.
 * Rules come from a JSON config that is parsed on the dispatcher queue and stored in one shared
 * instance. One builtin rule is checked as well. A rule matches when its optional message equals
 * the throwable's message, the frame at its index has the rule's method name, and that frame
 * matches either the rule's class or its file name.
 */
package app.crash

import app.launcher.MainThreadDispatcher
import com.google.gson.Gson
import com.garvitor.mul.security.CrashInfoCodeLine
import com.garvitor.mul.security.GameCrashProtectConfig
import com.garvitor.mul.security.GameCrashProtectItem

class CrashProtector private constructor() {
    companion object {
        val instance = CrashProtector()
        /**
         * This rule is added to every check: frame 4 must be AlertDialog.Builder.show.
         */
        val builtinItems =
            arrayListOf(GameCrashProtectItem(4, CrashInfoCodeLine("android.app.AlertDialog\$Builder", "show", "")))
    }

    /**
     * Stays null until a config parses; until then only builtinItems apply and no thread filtering
     * happens.
     */
    private var config: GameCrashProtectConfig? = null

    fun loadConfig(json: String) {
        MainThreadDispatcher.postToQueue { parseAndStore(json) }
    }

    /**
     * A malformed string is dropped silently, leaving any previous config in place.
     */
    private fun parseAndStore(json: String) {
        try {
            config = Gson().fromJson(json, GameCrashProtectConfig::class.java)
        } catch (_: Throwable) {
            //ignore
        }
    }

    fun shouldProtect(mainThread: Boolean, throwable: Throwable): Boolean {
        // Other threads are rejected only when the config explicitly sets the flag; without a
        // config they are still matched.
        if (!mainThread && config?.onlyProtectMainThread == true) {
            return false
        }
        val message = throwable.message
        val frames: Array<StackTraceElement?> = throwable.stackTrace

        val items = ArrayList<GameCrashProtectItem>()
        config?.items?.let { items.addAll(it) }
        items.addAll(builtinItems)
        return items.any { item ->
            matchesFrame(frames, item, message)
        }
    }

    private fun matchesFrame(
        frames: Array<StackTraceElement?>,
        item: GameCrashProtectItem,
        message: String?,
    ): Boolean {
        try {
            item.errorMessage?.let {
                if (it != message) {
                    //错误信息不一致
                    return false
                }
            }
            // An index outside the trace throws and is caught below, counting as no match; for
            // example, a three-frame trace never matches the builtin index 4.
            val frame = frames[item.stackIndex]
            val codeLine = item.codeLine
            if (frame == null) {
                return false
            }
            // Only one of the class name or the file name needs to match for the rule to pass this
            // step.
            if (codeLine.declaringClass != frame.className &&
                codeLine.fileName != frame.fileName
            ) {
                //类名和文件名都不匹配才算未命中
                return false
            }

            if (codeLine.methodName != frame.methodName) {
                return false
            }
            return true
        } catch (throwable: Throwable) {
            return false
        }
    }
}
