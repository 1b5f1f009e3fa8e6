package app.game.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ResourceChecker {

    boolean isKnownPackage(@NotNull String packageName);

    boolean isAllowedPackage(@NotNull String packageName);

    /**
     * Only this check accepts a null package name, path or version.
     */
    boolean checkCallerAccess(int uid, @Nullable String packageName, @Nullable String artifactPath, @Nullable String version);
}
