package app.game.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ResourceChecker {

    boolean isKnownPackage(@NotNull String packageName);

    boolean isAllowedPackage(@NotNull String packageName);

    /**
     * Asked with each exception that the game reports; true recycles its game process. Only this
     * check accepts a null location, message or content.
     */
    boolean checkCallerAccess(int type, @Nullable String location, @Nullable String message, @Nullable String content);
}
