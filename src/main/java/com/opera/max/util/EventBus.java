package com.opera.max.util;

import java.util.EnumMap;

/**
 * Static front for one shared bus instance.
 */
public class EventBus {
    private static final EventBus INSTANCE;
    private final de.greenrobot.event.EventBus bus;
    private final EnumMap threadMap;

    public enum ThreadMode {
        Main
    }

    static {
        INSTANCE = new EventBus();
    }

    private EventBus() {
        this.threadMap = new EnumMap(ThreadMode.class);
        this.bus = de.greenrobot.event.EventBus.getDefault();
    }

    public static void post(Object event) {
        INSTANCE.bus.post(event);
    }

    /**
     * Registers only when isRegistered(receiver) is false, so repeated calls register once. The lock keeps
     * the check and the change together with unregister().
     */
    public static synchronized void register(Object receiver) {
        if (!INSTANCE.bus.isRegistered(receiver)) {
            INSTANCE.bus.register(receiver);
        }
    }

    public static synchronized void unregister(Object receiver) {
        if (INSTANCE.bus.isRegistered(receiver)) {
            INSTANCE.bus.unregister(receiver);
        }
    }
}
