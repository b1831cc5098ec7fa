/*
 * Lets subclasses receive handler messages as plain what, arg1, arg2 and obj values through
 * handleMessage2, on the looper passed in or, by default, the constructing thread's looper.
 * sendMessage and scheduleMessageWithArgs first drop queued messages with the same what, so a new
 * message replaces the pending one. enqueueMessage keeps the earlier ones.
 */
package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class MessageDispatcher {
    private final Handler handler;

    public MessageDispatcher() {
        this(Looper.myLooper());
    }

    public MessageDispatcher(Looper looper) {
        handler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning true stops the Handler from also calling its own handleMessage for
                // this message.
                return MessageDispatcher.this.handleMessage2(msg.what, msg.arg1, msg.arg2, msg.obj);
            }
        });
    }

    protected abstract boolean handleMessage2(int what, int arg1, int arg2, Object obj);

    public void scheduleMessage(long delayMillis, int what) {
        scheduleMessageWithArgs(delayMillis, what, 0, 0, null);
    }

    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        removeMessages(what);
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
    }

    public void enqueueMessage(int what, int arg1, int arg2, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
    }

    public void scheduleMessageWithArgs(long delayMillis, int what, int arg1, int arg2, Object obj) {
        removeMessages(what);
        // For example, two calls with what 3 and delays of 100 and 500 leave only the 500 ms
        // message queued.
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2, obj), delayMillis);
    }

    public void removeMessages(int what) {
        handler.removeMessages(what);
    }
}
