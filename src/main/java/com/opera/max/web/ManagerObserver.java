/*
 * Relays ApplicationManager change notifications to onManagerChanged: register adds an inner
 * Observer, unregister removes it, and each update posts the callback to a Handler instead of
 * running it inside the notifying call.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;

import java.util.Observable;
import java.util.Observer;

public abstract class ManagerObserver extends ApplicationManager.ObserverProxy {

    /**
     * Built with no argument, so it uses the constructing thread's Looper and callbacks run there.
     */
    private final Handler handler = new Handler();

    private final Observer observer = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onManagerChanged(manager);
                }
            });
        }
    };

    public ManagerObserver(Context context) {
        super(context);
    }

    public abstract void onManagerChanged(ApplicationManager manager);

    public void register() {
        addObserver(observer);
    }

    public void unregister() {
        removeObserver(observer);
    }

}
