/*
 * Receives a rendering view's input and that view's Surface lifecycle. Each boolean result is
 * returned by the view as its own handled flag and replaces the view's default handling.
 */
package app.display;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

public interface InputSurfaceListener {

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean onTouch(MotionEvent event);

    boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);

    boolean onKeyLongPress(int keyCode, KeyEvent event);

    boolean onGenericMotion(MotionEvent event);

    void surfaceCreated(Surface surface);

    void surfaceChanged(Surface surface, int format, int width, int height);

    void surfaceDestroyed(Surface surface);
}
