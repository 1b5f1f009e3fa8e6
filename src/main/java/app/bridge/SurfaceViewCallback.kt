/*
 * Passes input and surface events from a display surface to the handle of a CallbackHolder that is
 * held only through a weak reference, so this listener does not keep the holder alive. Input
 * events are forwarded whenever a handle is present and are always reported as consumed. Surface
 * events are forwarded only after ready is set. If the holder exists but the call chain yields
 * null, the call is queued on the holder as a ServiceWaitingTask that looks the handle up again
 * when it runs.
 */
package app.bridge

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import app.display.InputSurfaceListener
import app.launcher.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class SurfaceViewCallback : InputSurfaceListener {
    /**
     * Null or cleared means every event is dropped, while input methods still return true.
     */
    @JvmField
    var targetRef: WeakReference<CallbackHolder>? = null

    /**
     * While false, surface events are ignored outright and nothing is queued for later.
     */
    @JvmField
    var ready = AtomicBoolean(false)

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        targetRef?.get()?.handle?.onKeyDown(keyCode, event)
        // Returns true even when no handle received the event, so the event always counts as
        // consumed.
        return true
    }

    override fun onKeyUp(
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {
        targetRef?.get()?.handle?.onKeyUp(keyCode, event)
        return true
    }

    override fun onTouch(event: MotionEvent?): Boolean {
        targetRef?.get()?.handle?.sendTouchEvent(event)
        return true
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?): Boolean {
        targetRef?.get()?.handle?.onKeyMultiple(keyCode, repeatCount, event)
        return true
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        targetRef?.get()?.handle?.onKeyLongPress(keyCode, event)
        return true
    }

    override fun onGenericMotion(event: MotionEvent?): Boolean {
        targetRef?.get()?.handle?.sendGenericMotionEvent(event)
        return true
    }

    override fun surfaceCreated(surface: Surface?) {
        Logger.debug("SurfaceViewCallback", "surfaceCreated")
        if (ready.get()) {
            // The elvis branch runs when the chain yields null. If the holder itself is gone,
            // postWaitingTask is not reached either, and the event is lost.
            targetRef?.get()?.handle?.onSurfaceCreated(
                surface
            ) ?: targetRef?.get()?.postWaitingTask(
                ServiceWaitingTask("surface_create", true) {
                    // Looks up the reference and handle again at run time rather than using those
                    // seen when the task was queued.
                    targetRef?.get()?.handle?.onSurfaceCreated(surface)
                }
            )
        }
    }

    override fun surfaceChanged(surface: Surface?, format: Int, width: Int, height: Int) {
        Logger.debug("SurfaceViewCallback", "surfaceChanged")
        if (ready.get()) {
            targetRef?.get()?.handle?.onSurfaceChanged(
                surface
            ) ?: targetRef?.get()?.postWaitingTask(
                ServiceWaitingTask("surface_change", true) {
                    targetRef?.get()?.handle?.onSurfaceChanged(surface)
                }
            )
        }
    }

    override fun surfaceDestroyed(surface: Surface?) {
        Logger.debug("SurfaceViewCallback", "surfaceDestroyed")
        if (ready.get()) {
            targetRef?.get()?.handle?.onSurfaceDestroyed(
                surface
            ) ?: targetRef?.get()?.postWaitingTask(
                ServiceWaitingTask("surface_destroy", true) {
                    targetRef?.get()?.handle?.onSurfaceDestroyed(surface)
                }
            )
        }
    }
}
