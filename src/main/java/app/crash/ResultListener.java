package app.crash;

import org.jetbrains.annotations.NotNull;

public interface ResultListener {

    /**
     * Both strings are declared non-null, even when success is true.
     */
    void onResult(boolean success, @NotNull String errorMessage, @NotNull String errorStack);
}
