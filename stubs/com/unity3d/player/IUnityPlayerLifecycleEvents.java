// Stand-in for the Unity engine's interface of the same name (the engine is not to be had here):
// only the members this project calls.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
