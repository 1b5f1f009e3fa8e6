/*
 * Wraps UnityPlayer so that lifecycle calls reach the base class only when they change state.
 * Resume/pause, focus and display are gated by atomic flags with compareAndSet, and unload by a
 * plain flag. show, hide and change attach, detach or swap a caller-supplied Surface on display 0
 * by invoking UnityPlayer's non-public updateDisplayInternal through reflection. Quit and unload
 * notifications from the base class are passed on to registered lifecycle listeners, and
 * subclasses decide through hasSurface whether the base player's child views survive construction.
 */
package com.unity3d.player;

import app.launcher.Logger;
import app.launcher.MainThreadDispatcher;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;

import com.garvitor.unity3d.UnityResourceChecker;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class AbsUnityPlayer extends UnityPlayer {

    public static final String TAG = "AbsUnityPlayer";

    /**
     * 播放器是否已卸载
     */
    public boolean mUnloaded = false;
    /**
     * 播放器是否已恢复运行
     */
    public final AtomicBoolean mResumed = new AtomicBoolean(false);
    /**
     * 窗口是否已获取焦点
     */
    public final AtomicBoolean mFocused = new AtomicBoolean(false);
    /**
     * 画面是否可见
     */
    public final AtomicBoolean mDisplay = new AtomicBoolean(false);
    /**
     * 播放器生命周期事件监听器集合
     */
    public final CopyOnWriteArrayList<IUnityPlayerLifecycleEvents> mPlayerLifecycleEvents = new CopyOnWriteArrayList<>();

    public AbsUnityPlayer(Context context) {
        this(context, null);
    }

    public AbsUnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context, null);
        addPlayerLifecycleEvent(lifecycleEvents);
        // hasSurface runs here, inside the constructor, before any subclass field initializer has
        // run. An override must therefore return a value that does not depend on its own instance
        // fields. A null lifecycleEvents is skipped by addPlayerLifecycleEvent.
        checkRemoveOrigin();
    }

    /**
     * 获取Unity Surface视图元素
     *
     * @return SurfaceView视图，未找到时返回null
     */
    public View getSurface() {
        // Returns the first SurfaceView child in index order. When hasSurface is false the
        // children were removed during construction, so this returns null unless views were added
        // afterwards.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof SurfaceView) {
                return child;
            }
        }
        return null;
    }

    /**
     * 是否保留UnityPlayer原有的子视图
     *
     * @return false时构造阶段会移除所有子视图
     */
    public abstract boolean hasSurface();

    /**
     * 显示变化回调，默认不处理
     *
     * @param displayId 显示器ID
     * @param surface 新的表面
     * @return 是否已处理
     */
    public boolean displayChanged(int displayId, Surface surface) {
        return false;
    }

    /**
     * 检查并移除原有视图
     *
     * <p>如果子类不保留原有Surface视图，则移除所有子视图。</p>
     */
    private void checkRemoveOrigin() {
        if (!hasSurface()) {
            removeAllViews();
        }
    }

    /**
     * 通过反射调用UnityPlayer的updateDisplayInternal更新渲染表面
     *
     * @param displayId 目标显示器的显示ID
     * @param surface 要交给Unity渲染的表面，传递null表示移除表面
     */
    private void displayChange(int displayId, Surface surface) {
        try {
            // The method is looked up on UnityPlayer rather than getClass(), because
            // getDeclaredMethod only finds methods declared by that exact class. Any failure,
            // including a missing method, is logged and swallowed, while the callers' display
            // flags keep their new values.
            Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = clazz.getDeclaredMethod("updateDisplayInternal", int.class, Surface.class);
            method.setAccessible(true);
            method.invoke(this, displayId, surface);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "displayChange error", e);
        }
    }

    /**
     * 资源检查完成后显示Unity视图
     *
     * @param surface 可渲染的Surface对象
     */
    public void show(final Surface surface) {
        // The Boolean passed to the callback is not read, so only mDisplay gates the work and a
        // repeated show is a no-op. hide undoes these steps in reverse order: it removes the
        // surface, drops focus, then pauses.
        UnityResourceChecker.checkResourceComplete(getContext(), new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean success) {
                if (mDisplay.compareAndSet(false, true)) {
                    displayChange(0, surface);
                    resume();
                    windowFocusChanged(true);
                }
                return null;
            }
        });
    }

    /**
     * Runs later through MainThreadDispatcher. compareAndSet turns a repeated hide, or a hide
     * before any show, into a no-op, and passing null detaches the surface.
     */
    public void hide() {
        MainThreadDispatcher.INSTANCE.postToQueue(new Runnable() {
            @Override
            public void run() {
                if (mDisplay.compareAndSet(true, false)) {
                    displayChange(0, null);
                    windowFocusChanged(false);
                    pause();
                }
            }
        });
    }

    /**
     * Swaps only the surface and leaves resume and focus alone. The mDisplay check happens when
     * the queued task runs, so a change queued before show has taken effect is dropped.
     */
    public void change(final Surface surface) {
        MainThreadDispatcher.INSTANCE.postToQueue(new Runnable() {
            @Override
            public void run() {
                if (mDisplay.get()) {
                    displayChange(0, surface);
                }
            }
        });
    }

    /**
     * Null and duplicates are ignored, so each listener is notified once per event.
     */
    public void addPlayerLifecycleEvent(@Nullable IUnityPlayerLifecycleEvents events) {
        if (events == null) {
            return;
        }
        if (!mPlayerLifecycleEvents.contains(events)) {
            mPlayerLifecycleEvents.add(events);
        }
    }

    /**
     * Returns false for null or for a listener that was never added.
     */
    public boolean removePlayerLifecycleEvent(@Nullable IUnityPlayerLifecycleEvents events) {
        if (events == null) {
            return false;
        }
        return mPlayerLifecycleEvents.remove(events);
    }

    public void addPhoneCallListener() {
    }

    @Override
    public void unload() {
        // Only the first unload reaches UnityPlayer; later calls log a warning and return.
        if (!mUnloaded) {
            Logger.info(TAG, "unload success");
            mUnloaded = true;
            super.unload();
        } else {
            Logger.warn(TAG, "unload fail");
        }
    }

    @Override
    public void resume() {
        // Only a call that changes state reaches the base class: resume twice calls
        // UnityPlayer.resume once, and pause before any resume does nothing.
        if (mResumed.compareAndSet(false, true)) {
            Logger.info(TAG, "resume");
            super.resume();
        }
    }

    @Override
    public void pause() {
        if (mResumed.compareAndSet(true, false)) {
            Logger.info(TAG, "pause");
            super.pause();
        }
    }

    @Override
    public void windowFocusChanged(boolean hasFocus) {
        // compareAndSet(!hasFocus, hasFocus) lets only real changes through. With mFocused false,
        // true passes, a second true is dropped, and false then passes.
        if (mFocused.compareAndSet(!hasFocus, hasFocus)) {
            Logger.info(TAG, "windowFocusChanged: " + hasFocus);
            super.windowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onUnityPlayerQuitted() {
        // The base class runs first, then the registered listeners in the order they were added.
        // The copy-on-write list lets a listener remove itself during this loop.
        super.onUnityPlayerQuitted();
        Logger.warn(TAG, "onUnityPlayerQuitted");
        for (IUnityPlayerLifecycleEvents events : mPlayerLifecycleEvents) {
            events.onUnityPlayerQuitted();
        }
    }

    @Override
    public void onUnityPlayerUnloaded() {
        super.onUnityPlayerUnloaded();
        // Listeners are told only when unload on this object set mUnloaded; otherwise the base
        // callback still runs but nothing is forwarded.
        if (mUnloaded) {
            Logger.warn(TAG, "onUnityPlayerUnloaded");
            for (IUnityPlayerLifecycleEvents events : mPlayerLifecycleEvents) {
                events.onUnityPlayerUnloaded();
            }
        }
    }

    /**
     * Only logs the message at debug level under the caller's tag.
     */
    public void reportError(String tag, String error) {
        Logger.debug(tag, error);
    }
}
