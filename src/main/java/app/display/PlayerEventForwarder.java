/*
 * Adapts a SurfaceUnityPlayer to InputSurfaceListener. Input calls go straight to the host's own
 * View handlers, and their results are returned. Surface events drive the host's display through
 * its showViewEnabled and playerActive flags: creation shows the surface once per active period, a
 * change passes the surface on only while active, and destruction always goes to disablePlayer.
 */
package app.display;

import app.launcher.Logger;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import org.jetbrains.annotations.Nullable;

public final class PlayerEventForwarder implements InputSurfaceListener {

    public final SurfaceUnityPlayer host;

    public PlayerEventForwarder(SurfaceUnityPlayer host) {
        this.host = host;
    }

    @Override
    public boolean onKeyDown(int keyCode, @Nullable KeyEvent event) {
        return host.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @Nullable KeyEvent event) {
        return host.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouch(@Nullable MotionEvent event) {
        return host.onTouchEvent(event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, @Nullable KeyEvent event) {
        return host.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, @Nullable KeyEvent event) {
        return host.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onGenericMotion(@Nullable MotionEvent event) {
        return host.onGenericMotionEvent(event);
    }

    @Override
    public void surfaceCreated(@Nullable Surface surface) {
        Logger.info(host.tag, "surfaceCreated: " + host.getChildCount());
        // compareAndSet is evaluated last, so playerActive turns true only when showing is enabled
        // and the host has a child. A second creation while already active does not call show
        // again.
        if (host.showViewEnabled.get() && host.getChildCount() > 0 && host.playerActive.compareAndSet(false, true)) {
            Logger.info(host.tag, "ablePlayer");
            host.show(surface);
        }
    }

    @Override
    public void surfaceChanged(@Nullable Surface surface, int format, int width, int height) {
        Logger.info(host.tag, "surfaceChanged: " + host.getChildCount());
        // This only reads playerActive, so a change that arrives before a successful creation is
        // dropped.
        if (host.showViewEnabled.get() && host.playerActive.get() && host.getChildCount() > 0) {
            Logger.info(host.tag, "notify unityPlayer surface change");
            host.change(surface);
        }
    }

    @Override
    public void surfaceDestroyed(@Nullable Surface surface) {
        Logger.info(host.tag, "surfaceDestroyed: " + host.getChildCount());
        // Unlike the other two surface events, this is not gated on showViewEnabled, so every
        // destruction reaches disablePlayer along with the flag's current value.
        host.disablePlayer(host.showViewEnabled.get());
    }
}
