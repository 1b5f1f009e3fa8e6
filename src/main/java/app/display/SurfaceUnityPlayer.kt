/*
 * Hosts one rendering view, either texture-backed or surface-backed, inside the player container
 * and keeps it attached. showSurface first tears down any existing child through clearSurface. It
 * then creates a new view wired to a shared event forwarder and sets showViewEnabled. If that view
 * is removed while showViewEnabled is still set, onViewRemoved posts restoreSurface to re-add it.
 * disablePlayer clears playerActive with compare-and-set, so hide() runs once each time the flag
 * is true.
 */
package app.display

import android.content.Context
import android.view.View

import app.launcher.Logger

import com.unity3d.player.AbsUnityPlayer

import java.util.concurrent.atomic.AtomicBoolean

internal class SurfaceUnityPlayer(context: Context) : AbsUnityPlayer(context) {
    @JvmField
    val tag = "NewSurfaceUnityPlayer"
    /**
     * Built on first access and then shared by every view showSurface creates, so all surfaces
     * forward events to the same listener.
     */
    private val mViewCallback: InputSurfaceListener by lazy {
        PlayerEventForwarder(this@SurfaceUnityPlayer)
    }
    @JvmField
    val showViewEnabled = AtomicBoolean(false)
    @JvmField
    val playerActive = AtomicBoolean(false)

    /**
     * Set only by showSurface and nulled by clearSurface. restoreSurface re-adds this same
     * instance, so it stays non-null while showing is enabled.
     */
    @Volatile
    private var surface: View? = null

    override fun getSurface(): View? {
        return surface
    }

    override fun hasSurface(): Boolean {
        return false
    }

    override fun onViewRemoved(view: View?) {
        super.onViewRemoved(view)
        Logger.info(tag, "onViewRemoved: ${view?.javaClass?.name}")
        if (showViewEnabled.get()) {
            if (surface == view) {
                // Deferred to a later message so the removal finishes first. restoreSurface
                // rechecks every condition when it runs, so a clearSurface call in between cancels
                // it.
                post { restoreSurface(this) }
            }
        }
    }

    fun disablePlayer(dismissParent: Boolean) {
        // Does nothing when dismissParent is false or the container has no children. The
        // compare-and-set makes repeat calls no-ops until playerActive becomes true again.
        if (dismissParent && childCount > 0) {
            if (playerActive.compareAndSet(true, false)) {
                Logger.info(tag, "disablePlayer")
                hide()
            }
        }
    }

    fun showSurface(useTexture: Boolean) {
        // Clears first so the child count check below normally sees zero. A nonzero count means
        // removeAllViews threw inside clearSurface.
        clearSurface()
        Logger.info(tag, "updateShowView useTexture: $useTexture, child: $childCount")
        if (childCount != 0) {
            Logger.warn(tag, "updateShowView fail, child count is not zero: $childCount")
        } else {
            val v = if (useTexture) {
                CallbackTextureView(context).also {
                    it.setEventCallback(mViewCallback)
                }
            } else {
                CallbackSurfaceView(context).also {
                    it.setEventCallback(mViewCallback)
                }
            }
            // v is always a fresh view, so the else branch always swaps. It covers a stale surface
            // that stayed non-null because the container had no children for clearSurface to
            // reset.
            if (surface == null) {
                surface = v
                addView(v)
            } else {
                if (surface != v) {
                    removeView(surface)
                    surface = v
                    addView(v)
                }
            }
            // Set last, so onViewRemoved ignores removals made during the swap above.
            showViewEnabled.set(true)
        }
    }

    fun clearSurface() {
        // Clearing the flag first keeps onViewRemoved from scheduling a restore for the view
        // removed below.
        if (showViewEnabled.compareAndSet(true, false)) {
            disablePlayer(true)
        }
        try {
            if (childCount > 0) {
                Logger.info(tag, "reset current surface")
                surface = null
                removeAllViews()
            }
        } catch (ex: Exception) {
            Logger.errorWithThrowable(tag, "disableShowView error", ex)
        }
    }

    companion object {
        // Re-attaches the current surface if it was removed while showing is still enabled.
        private fun restoreSurface(player: SurfaceUnityPlayer) {
            // The checks run again here because state may change between posting and running. Once
            // a child is present again, disablePlayer hides the player.
            if (player.showViewEnabled.get() && player.surface != null && player.childCount == 0) {
                player.addView(player.surface)
                player.disablePlayer(true)
            }
        }
    }
}
