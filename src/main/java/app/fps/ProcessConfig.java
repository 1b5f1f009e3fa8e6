package app.fps;

/**
 * Plain mutable holder with public, unsynchronized fields.
 */
public final class ProcessConfig {
    public int timeoutSeconds = 60;
    public int restartCount;
    public long lastUpdateTime;
    public long startTime;
    public int state = 0;
    public int errorCode;
    public int exitCode;
}
