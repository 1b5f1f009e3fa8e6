/*
 * Reports a resource add result to the launcher's callback; a null errorCode means success. The
 * callback is read under the launcher's lock, called outside it, and skipped when null.
 */
package app.launcher

class ResourceResultAction(
    private val errorCode: Int?,
    private val launcherHolder: BaseUnityLauncher,
    private val resourceId: String,
    private val errorMessage: String?
) : () -> Unit {
    override fun invoke() {
        if (errorCode == null) {
            val callback = synchronized(launcherHolder) { launcherHolder.callback }
            callback?.onAddResourceSuccess(resourceId)
            return
        }

        val callback = synchronized(launcherHolder) { launcherHolder.callback }
        callback?.onAddResourceFailure(resourceId, errorCode, errorMessage)
    }
}
