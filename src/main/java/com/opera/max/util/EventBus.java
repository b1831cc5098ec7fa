package com.opera.max.util;

import java.util.EnumMap;

import a.a.a.c;

/**
 * Static front for one shared bus instance.
 */
public class EventBus {
    private static final EventBus INSTANCE;
    private final c bus;
    private final EnumMap threadMap;

    public enum ThreadMode {
        Main
    }

    static {
        INSTANCE = new EventBus();
    }

    private EventBus() {
        this.threadMap = new EnumMap(ThreadMode.class);
        this.bus = c.a();
    }

    public static void post(Object event) {
        INSTANCE.bus.d(event);
    }

    /**
     * Registers only when b(receiver) is false, so repeated calls register once. The lock keeps
     * the check and the change together with unregister().
     */
    public static synchronized void register(Object receiver) {
        if (!INSTANCE.bus.b(receiver)) {
            INSTANCE.bus.a(receiver);
        }
    }

    public static synchronized void unregister(Object receiver) {
        if (INSTANCE.bus.b(receiver)) {
            INSTANCE.bus.c(receiver);
        }
    }
}
