package com.opera.max.ui.v6.notifier;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the names of pending in-app notices (for example "upgrade"), so views can mark the place
 * that leads to them until the notice is hidden.
 */
public class Notifier {
    private static Notifier instance;

    /**
     * A set: showing a key twice keeps one entry, and one hide removes it.
     */
    private final Set<String> pending = new HashSet<String>();

    public static synchronized Notifier getInstance() {
        if (instance == null) {
            instance = new Notifier();
        }
        return instance;
    }

    private Notifier() {
    }

    public synchronized void show(String key) {
        pending.add(key);
    }

    public synchronized void hide(String key) {
        pending.remove(key);
    }

    public synchronized boolean hasNotification(String key) {
        return pending.contains(key);
    }
}
