/*
 * Hosts a SurfaceView that hands its key, touch and generic motion input, and its holder's surface
 * lifecycle, to one InputSurfaceListener kept in a public field. Each input override returns the
 * listener's result when a listener is set, and falls back to SurfaceView's own handling when it
 * is not. The constructor calls initView, which sets the view id and content description from
 * package resources looked up by name, makes the view focusable and registers a
 * SurfaceHolder.Callback. That callback reads the same field at each event, so a listener swapped
 * in later takes effect from the next event.
 */
package app.display;

import app.launcher.Logger;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

/**
 * 回调Surface视图
 * 
 * <p>自定义的Surface视图实现，将输入事件和渲染表面的创建、变化、销毁
 * 转发给事件回调；未设置回调时按默认方式处理输入。</p>
 */
public class CallbackSurfaceView extends SurfaceView implements EventCallbackHost {

    /**
     * Read on every input and surface event; while it is null, input goes to SurfaceView's
     * handlers and surface events are only logged.
     */
    public InputSurfaceListener callback;

    public CallbackSurfaceView(final Context context) {
        super(context);
        initView();
    }

    /**
     * Passing null detaches the listener without a surfaceDestroyed call to the old one, and later
     * events fall back to the default handling.
     */
    @Override
    public void setEventCallback(@Nullable InputSurfaceListener callback) {
        this.callback = callback;
        if (callback != null) {
            // A callback attached after the holder reported creation would otherwise never see
            // surfaceCreated. The current surface is replayed once it has been created; before
            // that the holder's surface is not valid, and the holder reports creation itself.
            Surface surface = getHolder().getSurface();
            if (surface != null && surface.isValid()) {
                callback.surfaceCreated(surface);
            }
        }
    }

    @Nullable
    public InputSurfaceListener getEventCallback() {
        return callback;
    }

    /**
     * When a listener is set, its return value alone decides whether the event counts as handled,
     * and SurfaceView's handler is not called; the other input overrides follow the same rule.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (callback != null) {
            return callback.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (callback != null) {
            return callback.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (callback != null) {
            return callback.onKeyMultiple(keyCode, repeatCount, event);
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (callback != null) {
            return callback.onKeyLongPress(keyCode, event);
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Every touch event goes to the listener's onTouch, including ones SurfaceView would otherwise
     * have consumed itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (callback != null) {
            return callback.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (callback != null) {
            return callback.onGenericMotion(event);
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Final, so a subclass cannot change the setup the constructor runs. If no id named
     * unitySurfaceView exists, getIdentifier returns 0 and the view gets id 0. The string
     * game_view_content_description must exist, because getString throws
     * Resources.NotFoundException for identifier 0.
     */
    public final void initView() {
        setId(getContext().getResources().getIdentifier("unitySurfaceView", "id", getContext().getPackageName()));
        setContentDescription(getResources().getString(getResources().getIdentifier("game_view_content_description", "string", getContext().getPackageName())));
        // Focusable in touch mode, so the view can keep focus and receive key events after the
        // user touches the screen.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The callback does not capture a listener. It stays registered for the view's lifetime
        // and forwards to whatever listener the field holds when each event arrives.
        getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.info("UnitySurfaceView", "surfaceCreated");
                if (callback != null) {
                    callback.surfaceCreated(holder.getSurface());
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.info("UnitySurfaceView", "surfaceChanged");
                if (callback != null) {
                    callback.surfaceChanged(holder.getSurface(), format, width, height);
                }
            }

            // The listener is told before this callback returns, which is the point after which
            // the holder's surface must no longer be drawn to.
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.info("UnitySurfaceView", "surfaceDestroyed");
                if (callback != null) {
                    callback.surfaceDestroyed(holder.getSurface());
                }
            }
        });
    }
}
