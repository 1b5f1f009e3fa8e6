/*
 * Formats log messages and routes them to a host logger when UnityLauncherManager.logger is set,
 * otherwise to android.util.Log at the matching priority. Every level uses the same formatting
 * step: String.format is applied only when arguments are passed. If formatting fails, the stack
 * trace is printed and the raw message is logged instead, so a bad pattern never throws to the
 * caller. errorWithThrowable delegates to error when no throwable is given.
 */
package app.launcher

import android.util.Log

import com.garvitor.unity3d.UnityLauncherManager

object Logger {

    @JvmStatic
    fun debug(tag: String, message: String, vararg args: Any) {

        val text = runCatching {
            if (args.isNotEmpty()) {
                // With no args the message is used verbatim, so a literal percent sign is safe
                // there. With args, info(t, "%d%%", 5) logs "5%".
                String.format(message, *args)
            } else {
                message
            }
        }.getOrElse {
            it.printStackTrace()
            message
        }

        // Log.d runs when the safe call yields null, such as when no host logger is set.
        UnityLauncherManager.logger?.onMessage(Log.DEBUG, tag, text) ?: Log.d(tag, text)
    }

    @JvmStatic
    fun info(tag: String, message: String, vararg args: Any) {

        val text = runCatching {
            if (args.isNotEmpty()) {
                String.format(message, *args)
            } else {
                message
            }
        }.getOrElse {
            it.printStackTrace()
            message
        }

        UnityLauncherManager.logger?.onMessage(Log.INFO, tag, text) ?: Log.i(tag, text)
    }

    @JvmStatic
    fun warn(tag: String, message: String, vararg args: Any) {
        val text = runCatching {
            if (args.isNotEmpty()) {
                String.format(message, *args)
            } else {
                message
            }
        }.getOrElse {
            it.printStackTrace()
            message
        }

        UnityLauncherManager.logger?.onMessage(Log.WARN, tag, text) ?: Log.w(tag, text)
    }

    @JvmStatic
    fun error(tag: String, message: String, vararg args: Any?) {
        val text = runCatching {
            if (args.isNotEmpty()) {
                String.format(message, *args)
            } else {
                message
            }
        }.getOrElse {
            it.printStackTrace()
            message
        }

        UnityLauncherManager.logger?.onMessage(Log.ERROR, tag, text) ?: Log.e(tag, text)
    }

    @JvmStatic
    fun errorWithThrowable(tag: String, message: String, th: Throwable?, vararg args: Any?) {
        if (th == null) {
            // With a null throwable this behaves exactly like error, so callers may pass a
            // nullable exception directly.
            error(tag, message, *args)
        } else {
            val text = runCatching {
                if (args.isNotEmpty()) {
                    String.format(message, *args)
                } else {
                    message
                }
            }.getOrElse {
                it.printStackTrace()
                message
            }

            UnityLauncherManager.logger?.onMessage(Log.ERROR, tag, text, th) ?: Log.e(tag, text, th)
        }
    }
}
