/*
 * Collects the device values for the ad request, falling back to fixed values when a lookup fails.
 * getUuid keeps a single id per process in a static field. It looks the id up first in private
 * shared preferences, then in a file on external storage, and otherwise generates a new one. It
 * then writes the id to both stores, so either store can later restore it. isValidIp filters the
 * formatted Wi-Fi address.
 */
package com.drarino.ad.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

class DeviceInfo {
    /**
     * These name the preferences file, the directory under the external storage root, and the file
     * in it that holds the uuid.
     */
    private static String PREFS_NAME = "drarino_ad_sdk_prefs";
    private static String DIR_NAME = ".drarino_ad_sdk";
    private static String FILE_NAME = "drarino_ad_sdk";


    /**
     * The lookup runs only while cachedUuid is null. After that, every call returns the same value
     * without touching either store.
     */
    static String getUuid(Context context) {
        if (cachedUuid == null) {
            cachedUuid = readUuidFromPrefs(context);

            if (cachedUuid == null) {
                cachedUuid = readUuidFromSdCard();

                if (cachedUuid == null) {
                    // The 36-character random UUID becomes 32 hex characters once its four dashes
                    // are removed.
                    cachedUuid = UUID.randomUUID().toString().replaceAll("-", "");
                }
            }
            
            // Both stores are rewritten even when the value came from one of them, which copies it
            // into the other.
            writeUuidToSdCard(cachedUuid);
            saveUuidToPrefs(context, cachedUuid);
        }

        return cachedUuid;
    }

    /**
     * Falls back to the fixed value when the TelephonyManager call throws, for example when the
     * permission is missing, or when it returns null or an empty string.
     */
    static String getImei(Context context) {
        String imei = null;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(TextUtils.isEmpty(imei)) {
            imei = "354707046861623";
        }

        return imei;
    }

    static String getIpAddress2(Context context) {
        String ip = "127.0.0.1";
        try{
            WifiManager wifimanager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if(wifimanager!=null && wifimanager.getConnectionInfo() != null) {
                int ipAddress = wifimanager.getConnectionInfo().getIpAddress();
                if(ipAddress != 0) {
                    ip = Formatter.formatIpAddress(ipAddress);
                    if(!isValidIp(ip)) {
                        ip = "127.0.0.1";
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return ip;
    }

    /**
     * Any Throwable is swallowed; a null or empty ANDROID_ID is also replaced with the fixed
     * value.
     */
    static String getAndroidId(Context context) {
        String androidId = "52d6166ee1a15fe1";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(TextUtils.isEmpty(androidId)) {
                androidId = "52d6166ee1a15fe1";
            }
        } catch (Throwable th) {
        }

        return androidId;
    }

    static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Set once per process by getUuid and shared by every client.
     */
    private static String cachedUuid = null;

    public static boolean isValidIp(String ip) {
        if(TextUtils.isEmpty(ip)) return false;

        // the first octet may not be 0, the others may
        String first = "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])";
        String num = "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)";
        String regex = "^" + first + "\\." + num + "\\." + num + "\\." + num + "$";

        return ip.matches(regex);
    }

    private static String readUuidFromPrefs(Context context) {
        String uuid = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing entry gives null, which sends getUuid on to external storage.
            uuid = prefs.getString("uuid", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uuid;
    }

    private static void saveUuidToPrefs(Context context, String uuid) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uuid", uuid);
        // apply saves in the background and does not report failure.
        editor.apply();
    }

    /**
     * Returns the first line of the file. It returns null when storage is not mounted, when the
     * directory or file is missing (the FileNotFoundException is caught), or when the file is
     * empty.
     */
    private static String readUuidFromSdCard() {
        String uuid = null;
        BufferedReader br = null;

        try {
            // Check whether the sdcard is mounted and has the file.
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return null;
            }

            File cacheDir = new File(Environment.getExternalStorageDirectory(), DIR_NAME);
            if(!cacheDir.exists()) {
                return null;
            }
            File uuidFile = new File(cacheDir, FILE_NAME);
            br = new BufferedReader(new FileReader(uuidFile));
            uuid = br.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        return uuid;
    }

    private static void writeUuidToSdCard(String uuid) {
        BufferedWriter bw = null;

        try {
            // Check whether the sdcard is mounted.
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return;
            }

            File cacheDir = new File(Environment.getExternalStorageDirectory(), DIR_NAME);
            if(!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            File uuidFile = new File(cacheDir, FILE_NAME);
            // FileWriter replaces any earlier content. If mkdir failed, this throws, and the
            // exception is caught below.
            bw = new BufferedWriter(new FileWriter(uuidFile));
            bw.write(uuid);
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
