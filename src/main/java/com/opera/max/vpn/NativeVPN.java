/*
 * Connects Java to a native tunnel loop in two directions: encode methods build byte messages, and
 * the other static methods are either declared native or hand calls on to VpnController,
 * VpnStatsDispatcher or BoostApplication. Every encoder writes a one-byte opcode and then its
 * payload, with each multi-byte integer in the device's native byte order, so the reader must use
 * the same order. Most encoders only pick an opcode and delegate to one of the private layouts for
 * a byte, an int, an int array, a string or a byte array. The two string-list encoders and the
 * sparse-array encoder build their own layouts.
 */
package com.opera.max.vpn;

import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.counters.state.VpnController;
import com.opera.max.counters.state.VpnSettings;
import com.opera.max.util.StringUtils;
import com.opera.max.util.UsedByNative;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;

public class NativeVPN {
    static {
        // Runs once when the class is initialized, so the library load is attempted before any
        // method of this class runs.
        BoostApplication.loadNativeLibrary();
    }

    public static boolean isTunManConnectivityOk() {
        // The && short-circuits, so when the library did not load the native test is never called
        // and cannot throw the UnsatisfiedLinkError an unlinked native call raises.
        return BoostApplication.isNativeLoaded() && testTunManConnectivity();
    }

    private static void putByte(ByteBuffer buf, byte b) {
        buf.put(b);
    }

    public static byte[] encodeInts(int[] ints) {
        // Opcode 0 with the int-array layout; e.g. {5} encodes to 9 bytes: the opcode, a count of
        // 1, then the value 5.
        return encodeIntArrayMessage((byte) 0, ints);
    }

    public static byte[] encodeIntsOp11(int[] ints) {
        return encodeIntArrayMessage((byte) 11, ints);
    }

    public static byte[] encodeThreeInts(int x, int y, int z) {
        // Three ints give a 17-byte opcode-7 message: 1 opcode byte, a count of 3, then 12 bytes
        // of values.
        return encodeIntArrayMessage((byte) 7, new int[] {
                x, y, z
        });
    }

    public static byte[] encodeBool1(boolean bool) {
        // Bool messages are always 2 bytes: the opcode, then 1 for true or 0 for false.
        return encodeBoolMessage((byte) 1, bool);
    }

    public static byte[] encodeBool6(boolean bool) {
        return encodeBoolMessage((byte) 6, bool);
    }

    public static byte[] encodeBool3(boolean bool) {
        return encodeBoolMessage((byte) 3, bool);
    }

    public static byte[] encodeBool16(boolean bool) {
        return encodeBoolMessage((byte) 16, bool);
    }

    public static byte[] encodeIntsOp103(int[] ints) {
        return encodeIntArrayMessage((byte) 103, ints);
    }

    public static byte[] encodeIntsOp101(int[] ints) {
        return encodeIntArrayMessage((byte) 101, ints);
    }

    /**
     * Layout: opcode 102, the element count, then each string's byte length followed by its bytes.
     * Lengths count the bytes from getBytes(), not chars, so a non-ASCII character can add more
     * than one. A null element throws at getBytes.
     */
    public static byte[] encodeStringList(Collection<String> strings) {
        // TODO Is this the ideal encoding format?
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write((byte) 102);

        // The stream is in memory; the catch is there only because write(byte[]) is declared to
        // throw IOException.
        try {
            // Size of string array
            bytes.write(toNativeIntBytes(strings.size()));

            // Write the string, and a length field before each string
            for (String string : strings) {
                byte[] stringBytes = string.getBytes();

                // Add length field
                bytes.write(toNativeIntBytes(stringBytes.length));

                // Add string
                bytes.write(stringBytes);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes.toByteArray();
    }

    /**
     * Returns the backing array holding i's four bytes in native order; e.g. 1 gives 01 00 00 00
     * on a little-endian device.
     */
    private static byte[] toNativeIntBytes(int i) {
        // Convert to native byte order
        byte[] result = new byte[4];
        ByteBuffer buf = ByteBuffer.wrap(result);
        buf.order(ByteOrder.nativeOrder());
        buf.putInt(i);
        ((Buffer) buf).flip();
        return result;
    }

    public static byte[] encodeInt(int i) {
        return encodeIntMessage((byte) 2, i);
    }

    public static byte[] encodeBool4(boolean bool) {
        return encodeBoolMessage((byte) 4, bool);
    }

    /**
     * Layout: opcode 5, the entry count, then for each entry its key, the name's byte length and
     * the name bytes, in keyAt order, which SparseArray keeps ascending. Returns null only when a
     * write throws.
     */
    public static byte[] encodeSparseStringArray(SparseArray<String> matches) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        byte[] intBytes = new byte[4];
        ByteBuffer buf = ByteBuffer.wrap(intBytes);
        buf.order(ByteOrder.nativeOrder());

        try {
            // Opcode
            bytes.write((byte) 5);
            // One 4-byte buffer is reused for every int: each putInt fills it, and the flip after
            // it moves the position back to 0, so the next putInt overwrites it instead of
            // throwing BufferOverflowException.
            buf.putInt(matches.size());
            ((Buffer) buf).flip();
            bytes.write(intBytes);

            // Write string for each key
            for (int i = 0; i < matches.size(); i++) {
                int uid = matches.keyAt(i);
                buf.putInt(uid);
                ((Buffer) buf).flip();
                bytes.write(intBytes);

                // The value is looked up again by key; a null value throws here.
                byte[] name = matches.get(uid).getBytes();
                buf.putInt(name.length);
                ((Buffer) buf).flip();
                bytes.write(intBytes);
                bytes.write(name);
            }

            return bytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] encodeStringMessage(byte op, String str) {
        // Null is encoded like an empty string: 5 bytes, the opcode and a length of 0.
        if (str == null) {
            str = "";
        }
        byte[] bStr = str.getBytes();

        // The array is sized exactly, so the assert below checks that every byte was written.
        byte[] ret = new byte[1 + 4 + bStr.length];
        ByteBuffer buf = ByteBuffer.wrap(ret);
        buf.order(ByteOrder.nativeOrder());
        putByte(buf, op);
        buf.putInt(bStr.length);
        buf.put(bStr);
        assert buf.remaining() == 0;
        return ret;
    }

    public static byte[] encodeString(String str) {
        return encodeStringMessage((byte) 9, str);
    }

    public static byte[] encodeIntsOp10(int[] ints) {
        return encodeIntArrayMessage((byte) 10, ints);
    }

    /**
     * Both branches use opcode 12. When disabled, -1 is sent where the array layout puts its
     * count, e.g. [12, -1] in 5 bytes, while enabled with an empty array gives [12, 0]; only that
     * field tells the two apart.
     */
    public static byte[] encodeIntsOptional(boolean enable, int[] ints) {
        if (enable) {
            return encodeIntArrayMessage((byte) 12, ints);
        } else {
            return encodeIntMessage((byte) 12, -1);
        }
    }

    public static byte[] encodeStringOp13(String str) {
        return encodeStringMessage((byte) 13, str);
    }

    public static byte[] encodeStringOp105(String str) {
        return encodeStringMessage((byte) 105, str);
    }

    public static byte[] encodeBytes(byte[] bytes) {
        return encodeBytesMessage((byte) 14, bytes);
    }

    public static byte[] encodeByteOp15(int i) {
        // The cast keeps only the low 8 bits, e.g. 300 becomes 44 and 255 becomes -1 as a signed
        // byte.
        return encodeByteMessage((byte) 15, (byte) i);
    }

    /**
     * Same layout as the opcode-102 list, but the exact size is summed first (5 header bytes plus
     * 4 + byte length per string) so a fixed array can be filled. The collection must not change
     * between the sizing loop and the writing loop, or put overflows or the assert fails.
     */
    public static byte[] encodeStringListOp104(Collection<String> strings) {
        int size = 1 + 4;
        // Size for string array
        for (String str : strings) {
            // Size for string, and a length field before the string
            size += str.getBytes().length + 4;
        }

        byte[] ret = new byte[size];
        ByteBuffer buf = ByteBuffer.wrap(ret);
        buf.order(ByteOrder.nativeOrder());

        // Opcode
        putByte(buf, (byte) 104);

        // Size of string array
        buf.putInt(strings.size());

        // Write the string, and a length field before each string
        for (String str : strings) {
            byte[] strBytes = str.getBytes();
            buf.putInt(strBytes.length);
            buf.put(strBytes);
        }

        assert buf.remaining() == 0;
        return ret;
    }

    private static byte[] encodeByteMessage(byte op, byte b) {
        // Single bytes need no byte order; the order call has no effect on this layout.
        byte[] ret = new byte[1 + 1];
        ByteBuffer buf = ByteBuffer.wrap(ret);
        buf.order(ByteOrder.nativeOrder());
        putByte(buf, op);
        buf.put(b);
        assert buf.remaining() == 0;
        return ret;
    }

    private static byte[] encodeBoolMessage(byte op, boolean bool) {
        return encodeByteMessage(op, (byte) (bool ? 1 : 0));
    }

    private static byte[] encodeIntMessage(byte op, int i) {
        // Always 5 bytes: the opcode and one native-order int.
        byte[] ret = new byte[1 + 4];
        ByteBuffer buf = ByteBuffer.wrap(ret);
        buf.order(ByteOrder.nativeOrder());
        putByte(buf, op);
        buf.putInt(i);
        assert buf.remaining() == 0;
        return ret;
    }

    private static byte[] encodeIntArrayMessage(byte op, int[] ints) {
        // Size is 1 + 4 + 4n; an empty array gives a 5-byte message whose count is 0, and a null
        // array throws.
        byte[] ret = new byte[1 + 4 + ints.length * 4];
        ByteBuffer buf = ByteBuffer.wrap(ret);
        buf.order(ByteOrder.nativeOrder());
        putByte(buf, op);
        buf.putInt(ints.length);
        for (int i : ints) {
            buf.putInt(i);
        }
        assert buf.remaining() == 0;
        return ret;
    }

    private static byte[] encodeBytesMessage(byte op, byte[] bytes) {
        // Opcode, byte count, raw bytes; e.g. 3 bytes of data give an 8-byte message.
        byte[] ret = new byte[1 + 4 + bytes.length];
        ByteBuffer buf = ByteBuffer.wrap(ret);
        buf.order(ByteOrder.nativeOrder());
        putByte(buf, op);
        buf.putInt(bytes.length);
        buf.put(bytes);
        assert buf.remaining() == 0;
        return ret;
    }

    public static boolean protect(int socketFd, int purpose) {
        return VpnController.isAllowed(socketFd, purpose);
    }

    public static void updateDataUsage(long[] ids) {
        // VpnStatsDispatcher passes this on to its aggregator without a null check, so it throws
        // unless collection has been started and not yet stopped.
        VpnStatsDispatcher.addUsageSamples(ids);
    }

    public static void notifyBlocked(int[] ids) {
        // Same rule as updateDataUsage: it depends on a started collector.
        VpnStatsDispatcher.addBlockedIds(ids);
    }

    public static void notifyVideoStatsPending(int[] videoUids) {
        VpnController.setUids(videoUids);
    }

    public static void notifyTurboConnectionFailed() {
        VpnController.setTurboAvailable(false);
    }

    public static void notifyTurboConnectionSucceeded() {
        VpnController.setTurboAvailable(true);
    }

    public static void notifyGeoIpBlocked() {
        VpnController.refreshGeoIp();
    }

    public static int getNewTUN(String aRoutes, boolean v4, String aIPv6, boolean v6) {

        // Without isModern, IPv6 is dropped, but first compression is switched on exactly when a
        // non-empty IPv6 string was passed; a null aIPv6 throws here.
        if (!VpnSettings.isModern) {
            VpnController.setCompressionEnabled(!aIPv6.isEmpty());
            v6 = false;
            aIPv6 = "";
        }

        // IPv4 survives only when isLegacy holds and routes are non-empty. E.g. isModern false,
        // isLegacy true, routes "r", v4 true: IPv6 becomes "" and compareApps("r", "") is
        // returned.
        if (!VpnSettings.isLegacy || StringUtils.isEmpty(aRoutes)) {
            v4 = false;
            aRoutes = "";
        }

        // -1 when both families were dropped or were never requested.
        if (!v4 && !v6) {
            return -1;
        }

        return VpnController.compareApps(aRoutes, aIPv6);
    }

    public static void onTunmanError(int opcode) {
        VpnController.setDisconnectedByUser(opcode);
    }

    public static void notifyPush(int id, int event, byte[] msg) {
        VpnController.sendTurboChannel(id, event, msg);
    }

    /**
     * The parameter types and order must stay in step with the native implementation, or the
     * arguments it reads no longer match these.
     */
    public native static int runLoop(
            int tunFd,
            int op,
            String proxyHost,
            int proxyPort,
            int readTimeoutS,
            int readTimeoutNonTcpS,
            int commandTimeoutS,
            boolean ruleOk,
            boolean ruleLimited,
            boolean enableTurbo,
            boolean checkMitm,
            boolean disableFixups,
            boolean requestDontCompress,
            String bounds,
            int screenWidth,
            int screenHeight,
            String language,
            String udid,
            String osVersion,
            String deviceModel,
            String hwSoc,
            String proxyAuth,
            String clientId,
            byte[] secretKey,
            int enablePush);

    public native static void enableAdBlock(int enable);

    public native static byte[] getPrivateData(int bufferSize);

    public native static void tryStartAutoRestartProcess(
            String path,
            String directory,
            boolean manual);

    public native static int tryStartFeedbackProcess(
            String aExePath,
            String aLeakPath,
            String state,
            boolean listen,
            long aLeakSize,
            String aHint);

    public native static String getDefaultIp(boolean isV6);

    public static void updateSuggestedServer(String server) {
        VpnController.setTurboId(server);
    }

    public static String getCurrentOperaHost(String ip) {
        return VpnController.turboValue(ip);
    }

    public static boolean registerAuthenticatedConnection(String optionKey, String proxyKey) {
        return VpnController.checkTurboPair(optionKey, proxyKey);
    }

    public static void unregisterAuthenticatedConnection(String localKey) {
        VpnController.setTurboFlag(localKey);
    }

    @UsedByNative
    public static void reportAdBlockAction(long action, int time) {
        VpnController.postUidAction(action, time);
    }

    @UsedByNative
    public static void reportTurboError(int type, int code, String source, String target, String detail) {
        VpnController.reportStat(type, code, source, target, detail);
    }

    private static native boolean testTunManConnectivity();

}
