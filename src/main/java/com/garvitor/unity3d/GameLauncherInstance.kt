/*
 * Gives out game launchers. create returns a MainProcessLauncher when useGameProcess is true and a
 * UnityLauncher otherwise. setLogger stores the logger in UnityLauncherManager's shared volatile
 * field.
 */
package com.garvitor.unity3d

import app.launcher.MainProcessLauncher
import app.launcher.UnityLauncher

import androidx.annotation.Keep

@Keep
object GameLauncherInstance {

    /**
     * 创建 [IGameLauncher] 接口
     *
     * @param useGameProcess 是否使用独立进程
     */
    fun create(useGameProcess: Boolean): IGameLauncher {
        return if (useGameProcess)
            MainProcessLauncher()
        else
            UnityLauncher()
    }

    /**
     * 设置日志信息
     */
    fun setLogger(logger: UnityLauncherManager.ILogger) {
        UnityLauncherManager.setLogger(logger)
    }
}
