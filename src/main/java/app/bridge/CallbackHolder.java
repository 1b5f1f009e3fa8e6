/*
 * Gives a GameProxy handle that may be null and accepts ServiceWaitingTask objects to post.
 */
package app.bridge;

import app.launcher.GameProxy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CallbackHolder {

    @Nullable
    GameProxy getHandle();

    void postWaitingTask(@NotNull ServiceWaitingTask task);
}
