/*
 * Subclasses Window so that an Activity can hand out a window that draws and dispatches nothing.
 * Every view query returns the same empty FrameLayout. Setters, panel and feature calls are
 * ignored. Dispatch and shortcut checks report that nothing was handled. Because the setters store
 * nothing, getters return fixed values: transparent bar colors, volume stream 0 and a fresh empty
 * Bundle for saved state.
 */
package app.launcher

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.InputQueue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

/**
 * Window stub whose decor view and focus are a single empty FrameLayout.
 */
class FakeWindow(context: Context) : Window(context) {
    /**
     * One instance, created with the window, is returned by getDecorView, peekDecorView and
     * getCurrentFocus, so callers always receive a non-null view with no children.
     */
    private val contentFrame = FrameLayout(context)

    /**
     * The surface and input-queue callbacks are never stored or called, so nothing ever renders
     * into or reads from this window.
     */
    override fun takeSurface(callback: SurfaceHolder.Callback2?) {}

    override fun takeInputQueue(callback: InputQueue.Callback?) {}

    override fun isFloating(): Boolean = false

    /**
     * Content calls are ignored, so views passed here are never attached to contentFrame.
     */
    override fun setContentView(layoutResID: Int) {}

    override fun setContentView(view: View?) {}

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {}

    override fun addContentView(view: View?, params: ViewGroup.LayoutParams?) {}

    override fun getCurrentFocus(): View = contentFrame

    /**
     * Built from the context passed to the constructor on each call.
     */
    override fun getLayoutInflater(): LayoutInflater = LayoutInflater.from(context)

    override fun setTitle(title: CharSequence?) {}

    override fun setTitleColor(textColor: Int) {}

    override fun openPanel(featureId: Int, event: KeyEvent?) {}

    override fun closePanel(featureId: Int) {}

    override fun togglePanel(featureId: Int, event: KeyEvent?) {}

    override fun invalidatePanelMenu(featureId: Int) {}

    /**
     * Returning false tells callers that no panel, shortcut or menu action was performed.
     */
    override fun performPanelShortcut(featureId: Int, keyCode: Int, event: KeyEvent?, flags: Int): Boolean {
        return false
    }

    override fun performPanelIdentifierAction(featureId: Int, id: Int, flags: Int): Boolean {
        return false
    }

    override fun closeAllPanels() {}

    override fun performContextMenuIdentifierAction(id: Int, flags: Int): Boolean {
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {}

    override fun setBackgroundDrawable(drawable: Drawable?) {}

    override fun setFeatureDrawableResource(featureId: Int, resId: Int) {}

    override fun setFeatureDrawableUri(featureId: Int, uri: Uri?) {}

    override fun setFeatureDrawable(featureId: Int, drawable: Drawable?) {}

    override fun setFeatureDrawableAlpha(featureId: Int, alpha: Int) {}

    override fun setFeatureInt(featureId: Int, value: Int) {}

    override fun takeKeyEvents(get: Boolean) {}

    /**
     * Each dispatch returns false, meaning the event was not consumed, so the caller's own
     * fallback handling runs.
     */
    override fun superDispatchKeyEvent(event: KeyEvent?): Boolean = false

    override fun superDispatchKeyShortcutEvent(event: KeyEvent?): Boolean = false

    override fun superDispatchTouchEvent(event: MotionEvent?): Boolean = false

    override fun superDispatchTrackballEvent(event: MotionEvent?): Boolean = false

    override fun superDispatchGenericMotionEvent(event: MotionEvent?): Boolean = false

    override fun getDecorView(): View = contentFrame

    override fun peekDecorView(): View = contentFrame

    /**
     * A new empty Bundle on each call, so nothing is restored from it later.
     */
    override fun saveHierarchyState(): Bundle = Bundle()

    override fun restoreHierarchyState(savedInstanceState: Bundle?) {}

    override fun onActive() {}

    override fun setChildDrawable(featureId: Int, drawable: Drawable?) {}

    override fun setChildInt(featureId: Int, value: Int) {}

    override fun isShortcutKey(keyCode: Int, event: KeyEvent?): Boolean = false

    override fun setVolumeControlStream(streamType: Int) {}

    /**
     * Fixed at 0 because setVolumeControlStream stores nothing.
     */
    override fun getVolumeControlStream(): Int = 0

    /**
     * Both bar color getters return Color.TRANSPARENT whatever was passed to the matching setter.
     */
    override fun getStatusBarColor(): Int = Color.TRANSPARENT

    override fun setStatusBarColor(color: Int) {}

    override fun getNavigationBarColor(): Int = Color.TRANSPARENT

    override fun setNavigationBarColor(color: Int) {}

    /**
     * Caption settings are dropped like the other decoration setters.
     */
    override fun setDecorCaptionShade(decorCaptionShade: Int) {}

    override fun setResizingCaptionDrawable(drawable: Drawable?) {}

    // Hidden abstract members of the framework's Window, which this stub leaves empty too.
    override fun alwaysReadCloseOnTouchAttr() {}

    override fun clearContentView() {}

    override fun onMultiWindowModeChanged() {}

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {}
}
