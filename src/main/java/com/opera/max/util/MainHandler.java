/*
 * Lazily builds one shared holder of a Handler bound to the main looper, so code on any thread can
 * post work to the main thread.
 */
package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {
    private static MainHandler instance;
    private final Handler mainHandler;

    public MainHandler() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized MainHandler getInstance() {
        if (instance == null) instance = new MainHandler();
        return instance;
    }

    public Handler getHandler() {
        return mainHandler;
    }
}
