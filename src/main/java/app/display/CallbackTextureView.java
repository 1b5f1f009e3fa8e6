/*
 * Forwards input the same way as the SurfaceView variant, but for a TextureView, which has no
 * holder. It builds its own Surface from each available SurfaceTexture and keeps it in
 * currentSurface. The listener gets surfaceCreated when the texture becomes available,
 * surfaceChanged with format -1 on resize, and surfaceDestroyed before that Surface is released
 * and the field is cleared. setEventCallback replays surfaceCreated whenever currentSurface is
 * non-null, so a listener attached late still gets the live surface.
 */
package app.display;

import app.launcher.Logger;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 回调TextureView视图
 * 
 * <p>自定义的TextureView实现，将输入事件和由SurfaceTexture创建的渲染表面
 * 的创建、尺寸变化、销毁转发给事件回调；未设置回调时按默认方式处理输入。</p>
 */
public class CallbackTextureView extends TextureView implements EventCallbackHost {

    /**
     * Has the same role as in the SurfaceView variant: while it is null, input goes to
     * TextureView's defaults and surface events go unreported. currentSurface is still created and
     * released in that case.
     */
    public InputSurfaceListener callback;
    /**
     * The Surface built from the current SurfaceTexture. It is null before the texture is
     * available and after it is destroyed.
     */
    public Surface currentSurface;

    public CallbackTextureView(final Context context) {
        super(context);
        initView();
    }

    /**
     * No validity check is needed here, because currentSurface is non-null only between
     * availability and destruction. Replacing one listener with another replays creation to the
     * new one, and the old one gets no destroy call.
     */
    @Override
    public void setEventCallback(@Nullable InputSurfaceListener callback) {
        this.callback = callback;
        if (callback != null && currentSurface != null) {
            callback.surfaceCreated(currentSurface);
        }
    }

    @Nullable
    public InputSurfaceListener getEventCallback() {
        return callback;
    }

    /**
     * A set listener's result replaces TextureView's handling entirely; the key, touch and generic
     * motion overrides below all work this way.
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
     * Unlike the SurfaceView variant, this sets no view id. The content description string must
     * exist in the package, or getString throws.
     */
    public final void initView() {
        setContentDescription(getResources().getString(getResources().getIdentifier("game_view_content_description", "string", getContext().getPackageName())));
        setFocusable(true);
        setFocusableInTouchMode(true);
        setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                Logger.debug("UnityTextureView", "onSurfaceTextureAvailable");
                // Each time the texture becomes available, it is wrapped in a new Surface that
                // this view owns and releases in onSurfaceTextureDestroyed.
                currentSurface = new Surface(surface);
                if (callback != null) {
                    callback.surfaceCreated(currentSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
                Logger.debug("UnityTextureView", "onSurfaceTextureSizeChanged");
                if (callback != null) {
                    // TextureView reports no pixel format, so -1 is passed. Width and height come
                    // straight from the new texture size, and the Surface object is the same one
                    // created on availability.
                    callback.surfaceChanged(currentSurface, -1, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                Logger.debug("UnityTextureView", "onSurfaceTextureDestroyed");
                // The callback is told while the Surface is still valid, so it can stop using it
                // first. The field is then cleared, so a later setEventCallback replays nothing.
                if (callback != null) {
                    callback.surfaceDestroyed(currentSurface);
                }
                if (currentSurface != null) {
                    currentSurface.release();
                }
                currentSurface = null;
                // Returning true tells TextureView to release the SurfaceTexture itself.
                return true;
            }

            // Runs for each new frame drawn into the texture; no listener method corresponds to
            // it.
            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {}
        });
    }
}
