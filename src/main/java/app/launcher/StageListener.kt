package app.launcher

/**
 * Told of every launcher stage change (see [BaseUnityLauncher.stage] for the values).
 */
interface StageListener {
    fun onStageChanged(stage: Int)
}
