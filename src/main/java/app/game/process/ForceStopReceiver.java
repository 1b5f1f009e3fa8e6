/*
 * Kills the game process's player when a broadcast arrives whose forceStop extra is true.
 */
package app.game.process;

import app.bridge.UnityProcessHelper;
import app.launcher.MainThreadDispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.jetbrains.annotations.Nullable;

public class ForceStopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (intent != null && intent.getBooleanExtra("forceStop", false)) {
            // A null intent or a missing extra counts as false and is ignored; otherwise forceStop
            // is handed to MainThreadDispatcher.runOnMain instead of being called here.
            MainThreadDispatcher.INSTANCE.runOnMain(ForceStopReceiver::forceStop);
        }
    }

    public static void forceStop() {
        UnityProcessHelper.killProcess();
    }

}
