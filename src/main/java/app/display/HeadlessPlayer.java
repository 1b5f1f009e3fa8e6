/*
 * A player whose hasSurface returns false, so AbsUnityPlayer's constructor removes every child
 * view the base player added. Drawing then depends on a Surface handed in through show.
 */
package app.display;

import android.content.Context;

import com.unity3d.player.AbsUnityPlayer;
import com.unity3d.player.IUnityPlayerLifecycleEvents;

/**
 * 无头播放器
 * 
 * <p>继承自AbsUnityPlayer、不保留原有Surface视图的播放器实现。</p>
 */
public class HeadlessPlayer extends AbsUnityPlayer {

    public HeadlessPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context, null);
    }

    @Override
    public boolean hasSurface() {
        return false;
    }
}
