package app.crash;

import org.jetbrains.annotations.NotNull;

public interface ResultListener {

    /**
     * A crash that was not protected: whether its trace holds the star banner, the trace, and the
     * exception's message. Both strings are declared non-null.
     */
    void onResult(boolean hasStarBanner, @NotNull String stackTrace, @NotNull String message);
}
