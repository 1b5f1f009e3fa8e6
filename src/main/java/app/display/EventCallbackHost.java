/*
 * Lets a rendering view attach one InputSurfaceListener, or detach it with null.
 */
package app.display;

import org.jetbrains.annotations.Nullable;

/**
 * 表面视图事件回调宿主接口
 * 
 * <p>用于设置接收输入事件和渲染表面生命周期事件的回调。</p>
 */
public interface EventCallbackHost {
    void setEventCallback(@Nullable InputSurfaceListener callback);
}
