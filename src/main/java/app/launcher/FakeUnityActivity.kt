/*
 * Builds an Activity that is never launched by the system and answers context, component,
 * application and window queries from a supplied ContextWrapper.
 */
package app.launcher

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.Window
import com.unity3d.player.RefUtils

/**
 * Stand-in Activity backed by the given context wrapper.
 */
class FakeUnityActivity(private val contextWrapper: ContextWrapper) : Activity() {
    private val window = FakeWindow(contextWrapper)

    /**
     * attachBaseContext runs first so that the Activity has a base context before any other call.
     * The empty Intent means getIntent() returns an Intent, not null.
     */
    init {
        attachBaseContext(contextWrapper)
        intent = Intent()
        injectApplication()
    }

    /**
     * If the superclass lookup throws, the fully qualified class name is returned instead.
     */
    override fun getLocalClassName(): String {
        return try {
            super.getLocalClassName()
        } catch (throwable: Throwable) {
            this::class.java.name
        }
    }

    override fun getComponentName(): ComponentName {
        return ComponentName(contextWrapper.packageName, this::class.java.name)
    }

    override fun getApplicationContext(): Context {
        return contextWrapper.applicationContext
    }

    override fun getApplicationInfo(): ApplicationInfo {
        return contextWrapper.applicationInfo
    }

    override fun getWindow(): Window = window

    override fun getSystemService(name: String): Any? {
        return contextWrapper.getSystemService(name)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.debug("FakeUnityActivity", "onDestroy")
    }

    /**
     * Sets Activity's private mApplication by reflection to the wrapper's application context. A
     * failed lookup or a failed cast to Application is logged and not thrown, which leaves the
     * field unset.
     */
    private fun injectApplication() {
        try {
            val field = RefUtils.getField(Activity::class.java, "mApplication")
            field.isAccessible = true
            field.set(this, contextWrapper.applicationContext as Application)
        } catch (throwable: Throwable) {
            Logger.errorWithThrowable("GameAct", "ref error", throwable)
        }
    }
}
