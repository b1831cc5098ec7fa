package com.opera.max.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.opera.max.BoostApplication;
import com.opera.max.web.PreinstallHandler;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Facts about this device, its SIM cards and this install, read from the Android APIs. Values
 * that cannot be read (no SIM, no permission) come back as "NONE" where the callers test for it.
 */
public class DeviceInfo {

    public static final String NONE = "NONE";

    /** The carriers told apart by their SIM; the order of the first three is that of OperatorUtils' names. */
    public enum Carrier {
        CMCC("cm"),
        CU("3g"),
        CT("ct"),
        UNKNOWN("");

        private final String shortName;

        Carrier(String shortName) {
            this.shortName = shortName;
        }

        /** The prefix of the carrier's APN names (for example "cm" of cmnet and cmwap). */
        public String getShortName() {
            return shortName;
        }
    }

    public enum ConnectionState {
        DISCONNECTED,
        WIFI,
        NOT_WIFI
    }

    private static final String PREFS_NAME = "device_info";
    private static final String KEY_UNIQUE_ID = "unique_id";
    private static final String META_CHANNEL = "CHANNEL";

    private static Context context() {
        return BoostApplication.getAppContext();
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String valueOrNone(String value) {
        return TextUtils.isEmpty(value) ? NONE : value;
    }

    // ---- this install

    public static String getPackageName() {
        return context().getPackageName();
    }

    private static PackageInfo getPackageInfo() {
        try {
            return context().getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /** When this app was first installed, in ms since the epoch; 0 if unknown. */
    public static long getInstallTime() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.firstInstallTime : 0;
    }

    /** The distribution channel named by the manifest's application meta-data CHANNEL, or "". */
    public static String getChannel() {
        try {
            ApplicationInfo info = context().getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object channel = meta != null ? meta.get(META_CHANNEL) : null;
            return channel != null ? channel.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Channel and version name, as "channel-version". */
    public static String getChannelAndVersion() {
        return getChannel() + "-" + getVersionName();
    }

    /** The partner that this install came through (the preinstall or install referrer), or "". */
    public static String getBranding() {
        String referrer = PreinstallHandler.getInstance(context()).getReferrer();
        return referrer != null ? referrer : "";
    }

    /**
     * An id made once per install, at random, and kept in the app's preferences; it names this
     * install to the app's servers.
     */
    public static synchronized String getUniqueId() {
        SharedPreferences prefs = context().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_UNIQUE_ID, id).commit();
        }
        return id;
    }

    /** The unique id, Xxtea-encrypted with the Android id as the key, in hex. */
    public static String getEncryptedDeviceKey() {
        return Xxtea.encrypt(getUniqueId(), getAndroidId());
    }

    // ---- hardware and system

    public static String getAndroidId() {
        String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getModel() {
        return valueOrNone(getModelRaw());
    }

    /** Build.MODEL as it is, "" when the build sets none. */
    public static String getModelRaw() {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    public static String getBootloader() {
        return Build.BOOTLOADER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getDisplay() {
        return Build.DISPLAY;
    }

    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static String getBuildId() {
        return Build.ID;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    public static String getRadioInfo() {
        return valueOrNone(Build.getRadioVersion());
    }

    public static String getSerial() {
        return valueOrNone(Build.SERIAL);
    }

    private static DisplayMetrics getDisplayMetrics() {
        return context().getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** Bytes of the data partition. */
    public static long getTotalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /** Free bytes of the data partition that apps may use. */
    public static long getAvailableStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /** Bytes of RAM. */
    public static long getTotalMemory() {
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    public static boolean isScreenOff(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && !pm.isInteractive();
    }

    /** A system property (android.os.SystemProperties), "" when it is not set or not readable. */
    public static String getSystemProperty(String name) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method get = props.getMethod("get", String.class);
            String value = (String) get.invoke(null, name);
            return value != null ? value : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static int getSystemPropertyInt(String name, int defaultValue) {
        try {
            return Integer.parseInt(getSystemProperty(name).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // ---- network

    public static boolean isNetworkConnected() {
        return getNetworkType() != ConnectionState.DISCONNECTED;
    }

    public static ConnectionState getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return ConnectionState.DISCONNECTED;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectionState.WIFI : ConnectionState.NOT_WIFI;
    }

    /** The Wi-Fi MAC address as the platform reports it, "NONE" if it reports none. */
    public static String getMacAddress() {
        WifiManager wm = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        return valueOrNone(info != null ? info.getMacAddress() : null);
    }

    /** The name and data of the APN in use, from ApnUtils. */
    public static String getApnExtraInfo() {
        return valueOrNone(ApnUtils.getApn());
    }

    // ---- telephony and SIM

    public static String getOperatorName() {
        TelephonyManager tm = telephony();
        return valueOrNone(tm != null ? tm.getNetworkOperatorName() : null);
    }

    /** MCC and MNC of the SIM, as one string (for example "46000"). */
    public static String getSimMccMnc() {
        TelephonyManager tm = telephony();
        return valueOrNone(tm != null ? tm.getSimOperator() : null);
    }

    /** The MNC of the SIM (what follows the three MCC digits). */
    public static String getSimMnc() {
        String mccMnc = getSimMccMnc();
        return mccMnc.length() > 3 && !NONE.equals(mccMnc) ? mccMnc.substring(3) : NONE;
    }

    public static String getImei() {
        TelephonyManager tm = telephony();
        try {
            return valueOrNone(tm != null ? tm.getDeviceId() : null);
        } catch (SecurityException e) {
            return NONE;
        }
    }

    public static String getImsi() {
        return readSubscriberId(telephony());
    }

    /** The serial (ICCID) of the default SIM. */
    public static String getSimSerial() {
        return readSimSerial(telephony());
    }

    public static String readSubscriberId(TelephonyManager tm) {
        try {
            return valueOrNone(tm != null ? tm.getSubscriberId() : null);
        } catch (SecurityException e) {
            return NONE;
        }
    }

    public static String readSimSerial(TelephonyManager tm) {
        try {
            return valueOrNone(tm != null ? tm.getSimSerialNumber() : null);
        } catch (SecurityException e) {
            return NONE;
        }
    }

    public static String getSlotImei(int slot) {
        TelephonyManager tm = telephony();
        try {
            return valueOrNone(tm != null ? tm.getImei(slot) : null);
        } catch (SecurityException e) {
            return NONE;
        }
    }

    private static SubscriptionInfo getSlotSubscription(int slot) {
        SubscriptionManager sm = (SubscriptionManager) context().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        try {
            return sm != null ? sm.getActiveSubscriptionInfoForSimSlotIndex(slot) : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The serial (ICCID) of the SIM in the slot. */
    public static String getSlotSimSerial(int slot) {
        SubscriptionInfo info = getSlotSubscription(slot);
        return valueOrNone(info != null ? info.getIccId() : null);
    }

    /** The subscriber id (IMSI) of the SIM in the slot. */
    public static String getSlotImsi(int slot) {
        SubscriptionInfo info = getSlotSubscription(slot);
        TelephonyManager tm = telephony();
        if (info == null || tm == null) {
            return NONE;
        }
        return readSubscriberId(tm.createForSubscriptionId(info.getSubscriptionId()));
    }

    /** The subscriber id of each SIM slot, "" for an empty one; never shorter than one entry. */
    public static String[] getDualSimSubscriberIds() {
        TelephonyManager tm = telephony();
        int count = tm != null ? Math.max(1, tm.getPhoneCount()) : 1;
        String[] ids = new String[count];
        for (int slot = 0; slot < count; slot++) {
            String imsi = count == 1 ? getImsi() : getSlotImsi(slot);
            ids[slot] = NONE.equals(imsi) ? "" : imsi;
        }
        return ids;
    }

    public static Carrier getCarrier() {
        return AreaCodeLookup.getCarrier();
    }

    public static Carrier getCarrierBySim(int slot) {
        return AreaCodeLookup.getCarrier(slot);
    }

    public static String getCarrierShortName() {
        return getCarrier().getShortName();
    }
}
