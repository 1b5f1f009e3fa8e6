/*
 * Copies the game's exit code and reason onto the owning launcher and logs them, then calls its
 * exit().
 */
package app.launcher

import android.util.Log

class ExitGameAction(
    private val owner: BaseUnityLauncher,
    private val exitCode: Int?,
    private val exitReason: String?
) : () -> Unit {
    override fun invoke() {
        owner.logMessage(Log.DEBUG, "game call exit: $exitCode, $exitReason")
        owner.errorCode = exitCode
        owner.errorMessage = exitReason
        owner.exit()
    }
}
