/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread. Always posts, even when called on the main thread, so moves
 * summed by RemoteControl/GamepadControl before the post runs go out as one message.
 */
public class RunUtil {

    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnUiDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
