package com.opera.max.adblock;

import com.opera.max.counters.state.VpnController;
import com.opera.max.vpn.NativeVPN;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The VPN engine as ad blocking sees it, for tests: the native side keeps the ad-block switch it
 * is given and hands out the key of the filter lists (a test key: the lists of the test's rule
 * server are made with it); the engine's callback keeps every call AdBlockManager makes on it.
 */
@Implements(NativeVPN.class)
public class ShadowAdBlockEngine {
    /**
     * Sixteen ASCII characters each, so getBytes gives 16 bytes in any common platform charset.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes();
    static final byte[] IV = "fedcba9876543210".getBytes();
    /** The values given to NativeVPN.enableAdBlock, in order. */
    public static final List<Integer> switches = new ArrayList<>();
    /** The engine callback's calls, each as "name: argument". */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void enableAdBlock(int enable) {
        switches.add(enable);
    }

    @Implementation
    protected static byte[] getPrivateData(int which) {
        // Any argument other than 1 gets the IV.
        return which == 1 ? KEY : IV;
    }

    /** The callback that the engine hands to AdBlockManager.init when it starts. */
    public static VpnController.Callback callback() {
        // Every method answers false if it returns boolean and null otherwise. A method returning
        // another primitive type would throw on unboxing the null.
        return (VpnController.Callback) Proxy.newProxyInstance(VpnController.Callback.class.getClassLoader(),
                new Class[] {VpnController.Callback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // args is null for a method without parameters, giving "name: ". Otherwise
                        // Arrays.toString gives the bracketed form the tests match, e.g.
                        // "onSetTag: [...]".
                        calls.add(method.getName() + ": " + (args == null ? "" : Arrays.toString(args)));
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
    }
}
