package com.garvitor.mul

import androidx.annotation.Keep

/**
 * The host sets [crashProtectConfigProvider]; its config (GameCrashProtectConfig as JSON) goes to
 * every game service that is started, as the "crashProtect" extra.
 */
@Keep
object GameServiceCrashHandler {
    @JvmStatic
    var crashProtectConfigProvider: ConfigProvider? = null

    @Keep
    interface ConfigProvider {
        val config: String?
    }
}
