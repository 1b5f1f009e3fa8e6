package app.bridge;

import app.launcher.Logger;

import android.app.Activity;

import com.garvitor.unity3d.UnityPlayBridge;
import com.unity3d.player.AbsUnityPlayer;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UnityProcessHelper {
    @NotNull
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    @NotNull
    public static final Object lock = new Object();
    /**
     * Shared by every killProcess call and never reset in this class; each failure increments it
     * before the below-3 check, so the first two failures are retried.
     */
    public static int retryCount = 0;

    /**
     * Creates the game process's player and wakes every awaitUnityPlayer caller.
     */
    public static void createUnityPlayer(@NotNull Activity activity) {
        UnityPlayBridge.init(activity, false);
        synchronized (lock) {
            initialized.set(true);
            lock.notifyAll();
        }
    }

    @Nullable
    public static AbsUnityPlayer awaitUnityPlayer() {
        try {
            // block until initialization has been signalled
            while (!initialized.get()) {
                synchronized (lock) {
                    lock.wait(1000);
                }
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("UnityMultipleProcessHelper", "getUnityPlayer fail", e);
        }
        return UnityPlayBridge.INSTANCE.getUnityPlayer();
    }

    public static void killProcess() {
        Throwable failure = null;
        try {
            UnityPlayer unityPlayer = UnityPlayBridge.INSTANCE.getUnityPlayer();
            // A missing player counts as success, so nothing is retried.
            if (unityPlayer != null) {
                unityPlayer.destroy();
            }
        } catch (Throwable th) {
            failure = th;
        }
        if (failure != null) {
            Logger.error("UnityMultipleProcessHelper", "kill process exception ");
            // retry only while the shared counter stays below 3
            if (++retryCount < 3) {
                killProcess();
            }
        }
    }
}
