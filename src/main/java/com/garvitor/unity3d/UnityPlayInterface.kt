package com.garvitor.unity3d

import androidx.annotation.Keep

/**
 * Set by the host with [UnityPlayBridge.setInterface]; receives every script message in place of
 * UnitySendMessage.
 */
@Keep
interface UnityPlayInterface {
    fun CallScript(message: String)
}
