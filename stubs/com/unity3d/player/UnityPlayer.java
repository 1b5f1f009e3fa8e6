// Stand-in for the Unity engine's player (the engine is not to be had here), written from this
// project's calls only. It computes nothing for the game and answers nothing by itself: it keeps
// what it is told in public fields, so that a test or example can read it.
package com.unity3d.player;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {

    /** Every UnitySendMessage call, as {object, method, message}. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();
    /** The path given to loadNative, or null. */
    public static volatile String nativePath;

    public final IUnityPlayerLifecycleEvents lifecycleEvents;
    /** resume, pause, focus:true/false, lowMemory, unload, destroy, display:id, in call order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** The key and motion events the player was given. */
    public final List<Object> inputEvents = new CopyOnWriteArrayList<>();
    /** The surface last given to updateDisplayInternal; null once it was taken away. */
    public volatile Surface displaySurface;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        this.lifecycleEvents = lifecycleEvents;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }

    private static void loadNative(String path) {
        nativePath = path;
    }

    private void updateDisplayInternal(int displayId, Surface surface) {
        displaySurface = surface;
        calls.add("display:" + displayId);
    }

    public void resume() {
        calls.add("resume");
    }

    public void pause() {
        calls.add("pause");
    }

    public void windowFocusChanged(boolean hasFocus) {
        calls.add("focus:" + hasFocus);
    }

    public void lowMemory() {
        calls.add("lowMemory");
    }

    public void unload() {
        calls.add("unload");
    }

    public void destroy() {
        calls.add("destroy");
    }

    /** Called by the engine once it has quit. */
    public void onUnityPlayerQuitted() {
    }

    /** Called by the engine once it has unloaded. */
    public void onUnityPlayerUnloaded() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        inputEvents.add(event);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        inputEvents.add(event);
        return true;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        inputEvents.add(event);
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        inputEvents.add(event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        inputEvents.add(event);
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        inputEvents.add(event);
        return true;
    }
}
