/*
 * Polls for a value produced by a background thread while draining the Robolectric main looper, so
 * posted toasts and dialogs get shown.
 */
package com.cloud.updata;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class MainThread {
    //运行主线程的消息，直到后台线程交出结果，至多10秒
    public static <T> T waitFor(Callable<T> value) throws Exception {
        T t = null;
        // Sleeps 20 ms after every attempt, so 500 attempts give about 10 s; returns the first
        // non-null value, or null if none appeared.
        for (int i = 0; i < 500 && t == null; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            t = value.call();
        }
        return t;
    }
}
