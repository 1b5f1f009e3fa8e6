package app.fps;

/**
 * FpsReporter's running figures, in a plain mutable holder with public, unsynchronized fields.
 */
public final class FpsStats {
    public int minFps = 60;
    public int firstFrameCount;
    public long lowFpsSince;
    public long lowFpsDuration;
    public int lastFps = 0;
    public int lowFpsCount;
    public int lastFrameCount;
}
