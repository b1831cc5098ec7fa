/*
 * Collects facts about the app, device and runtime for crash reports, and getAllExtras assembles
 * them into KEY="value" lines. setContext must run first: it stores the application context that
 * most getters read, and it splits the package version name into the version and build number that
 * getVersionName and getBuildNumber return. Values that cannot be read fall back to placeholders
 * such as "<unknown>", "none", -1 or an exception message, so the report is still built.
 */
package com.opera.max.crashhandler;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.opera.max.ForegroundTracker;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.vpn.BoostProperties;
import com.opera.max.web.ForegroundAppMonitor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CrashExtras {
    static final String CRASH_EXTRAS_CAT_SERVER_ADDRESS = "http://crash-reports.example/";
    private static final String CRASH_EXTRAS_UNKNOWN = "<unknown>";
    private static final String CRASH_EXTRAS_CRASHLOG_FILENAME = "crashlog.log";
    private static final int CRASH_EXTRAS_RECENT_APPS_NUMBER = 10;
    /**
     * Set by setContext; getters that dereference it throw NullPointerException while it is still
     * null.
     */
    private static Context sContext;

    public static final String PRODUCT = "CrashClientApp";

    /**
     * Both are filled by parseVersionName and stay null until setContext succeeds, in which case
     * the getters report "<unknown>".
     */
    private static String buildNumber = null;
    private static String version = null;

    public static void setContext(Context context) {
        // Storing the application context means the static field does not keep the caller's own
        // component, such as an activity, alive.
        sContext = context.getApplicationContext();
        try {
            PackageInfo packageInfo = sContext.getPackageManager().getPackageInfo(
                sContext.getPackageName(), 0);

            parseVersionName(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen.
            assert (false);
        }
    }

    public static String getCatServerAddress() {
        return CRASH_EXTRAS_CAT_SERVER_ADDRESS;
    }

    public static String getCrashlogFilename() {
        return CRASH_EXTRAS_CRASHLOG_FILENAME;
    }

    /**
     * Returns null when the package manager does not know the package; the method is synchronized
     * on the class, so concurrent callers run one at a time.
     */
    public static synchronized PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo;
    }

    public static String getRecentApps() {
        StringBuilder recentApps = new StringBuilder();

        // At most CRASH_EXTRAS_RECENT_APPS_NUMBER (10) package names, each followed by a newline,
        // so a non-empty result ends with '\n' and an empty list gives an empty string.
        List<String> packages = ForegroundAppMonitor.getRunningPackages(sContext, CRASH_EXTRAS_RECENT_APPS_NUMBER);
        for (String appName: packages) {
            recentApps.append(appName).append('\n');
        }

        return recentApps.toString();
    }

    public static String getBuildNumber() {
        return buildNumber != null ? buildNumber : CRASH_EXTRAS_UNKNOWN;
    }

    public static String getVersionName() {
        return version != null ? version : CRASH_EXTRAS_UNKNOWN;
    }

    /** The device's preferred native ABI. */
    public static String getCpuAbi() {
        // An empty SUPPORTED_ABIS array yields "<unknown>" instead of an index error.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : CRASH_EXTRAS_UNKNOWN;
    }

    private static int getSDKNumber() {
        return Build.VERSION.SDK_INT;
    }

    public static String getAndroidVersionName() {
        // Only API levels 14 to 19 have names here; any other level, for example 21, gives
        // "Unknown-21".
        switch (getSDKNumber()) {
            case 14:
            case 15:
                return "Ice-cream";
            case 16:
            case 17:
            case 18:
                return "Jelly-Bean";
            case 19:
                return "KitKat";
            default:
                return "Unknown-" + getSDKNumber();
        }
    }

    private static String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    private static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    private static String getBrand() {
        return android.os.Build.BRAND;
    }

    private static String getPackageName() {
        return sContext.getPackageName();
    }

    private static String getModVersion() {
        String modVersion = "none";

        try {
            // Takes everything after the first '=' of the first line containing "ro.modversion=";
            // if the file cannot be read or has no such line, "none" is returned.
            BufferedReader reader = new BufferedReader(new FileReader("/system/build.prop"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.contains("ro.modversion=")) {
                    modVersion = line.substring(line.indexOf("=") + 1);
                    break;
                }
            }
            reader.close();
        } catch (IOException e) {
        }

        return modVersion;
    }

    private static String getDevice() {
        return android.os.Build.DEVICE;
    }

    private static String getModel() {
        return android.os.Build.MODEL;
    }

    private static String getClientId() {
        BoostProperties properties = BoostProperties.getInstance();
        // Falls back to "<unknown>" when no BoostProperties instance exists yet.
        return properties == null? CRASH_EXTRAS_UNKNOWN : properties.clientId;
    }

    /**
     * Runs the command and returns its standard output with each line ending in '\n'; an
     * IOException from starting or reading it becomes "[exception: message]", so callers always
     * get a string.
     */
    private static String systemExec(final String cmdLine) {
        String result;
        try {
            final Process process = Runtime.getRuntime().exec(cmdLine);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final StringBuilder output = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line + "\n");
                }
                result = output.toString();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            result = "[exception: " + e.getMessage() + "]";
        }
        return result;
    }

    private static String getLocales() {
        // Language and country joined by '-', for example "en-US"; a locale without a country
        // gives a trailing '-', as in "en-".
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    private static int getNetworkType() {
        TelephonyManager telephonyManager = (TelephonyManager)sContext.getSystemService(Context.TELEPHONY_SERVICE);
        // -1 means no telephony service; otherwise it is the TelephonyManager network type
        // constant.
        return telephonyManager == null ? -1 : telephonyManager.getNetworkType();
    }

    /**
     * Get the native library directory path. Does not cause disk IO.
     */
    private static String getNativeLibraryDir() {
        final ApplicationInfo info = sContext.getApplicationInfo();

        // System apps that have not been updated use the system library path.
        if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                || (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            return info.nativeLibraryDir;
        }

        // Reached only for a system app that has FLAG_SYSTEM set and FLAG_UPDATED_SYSTEM_APP
        // clear.
        return "/system/lib";
    }

    private static String getLibDirContent() {
        // Lists whichever directory getNativeLibraryDir picks; failures show up as systemExec's
        // exception text.
        return systemExec("ls -l " + getNativeLibraryDir());
    }

    private static long getLibDirFreeSpace() {
        // Stays -1 when StatFs rejects the directory with IllegalArgumentException.
        long fs = -1;
        try {
            StatFs statfs = new StatFs(getNativeLibraryDir());
            fs = StatFsUtils.getAvailableSizeLong(statfs, 0);
        } catch (IllegalArgumentException x) {
        }
        return fs;
    }

    private static String getJavaHeapLimit() {
        final ActivityManager am = (ActivityManager)sContext.getSystemService(Context.ACTIVITY_SERVICE);
        final int memorySizeMB = am.getMemoryClass();
        // The memory class is in megabytes; multiplying by long literals keeps large values from
        // overflowing int, so 256 becomes 268435456 bytes before formatting.
        return DataSizeFormatter.formatBytesWithUnit(memorySizeMB * 1024L * 1024L);
    }

    private static String getDeviceDpi() {
        final DisplayMetrics metrics = sContext.getResources().getDisplayMetrics();
        final StringBuilder sb = new StringBuilder();
        // The value spans three lines: the density bucket, then the horizontal and vertical
        // physical dpi.
        sb.append("density dpi ").append(metrics.densityDpi).append('\n');
        sb.append("x dpi ").append(metrics.xdpi).append('\n');
        sb.append("y dpi ").append(metrics.ydpi);
        return sb.toString();
    }

    /**
     * Do _not_ call this method inside initialization routines of CrashHandler as it uses
     * a static context that can be still being initialized.
     */
    public static String getAllExtras() {
        final ForegroundTracker ft = ForegroundTracker.getInstance();
        // Falls back to "[not available]" when the ForegroundTracker singleton is absent.
        final String recentUiElements = ft == null? "[not available]" : ft.getActivityNames();
        final StringBuilder sb = new StringBuilder();
        // Values are inserted without escaping, so multi-line values such as RECENT_APPS,
        // LIB_DIR_CONTENT and DPI put newlines inside their quoted field, and a reader cannot
        // treat each line as a separate key. Building the text also reads a system file and runs a
        // shell command, so it does disk and process work.
        sb.append("VERSION_NAME=\"" + getVersionName() + "\"\n");
        sb.append("PACKAGE_NAME=\"" + getPackageName() + "\"\n");
        sb.append("VERSION_CODE=\"" + getBuildNumber() + "\"\n");
        sb.append("DEVICE=\"" + getDevice() + "\"\n");
        sb.append("MODEL=\"" + getModel() + "\"\n");
        sb.append("MANUFACTURER=\"" + getManufacturer() + "\"\n");
        sb.append("BRAND=\"" + getBrand() + "\"\n");
        sb.append("SDK=\"" + getSDKNumber() + "\"\n");
        sb.append("ANDROID_VERSION=\"" + getAndroidVersion() + "\"\n");
        sb.append("MOD_VERSION=\"" + getModVersion() + "\"\n");
        sb.append("NETWORK_TYPE=\"" + getNetworkType() + "\"\n");
        sb.append("LOCALES=\"" + getLocales() + "\"\n");
        sb.append("RECENT_UI_ELEMS=\"" + recentUiElements + "\"\n");
        sb.append("RECENT_APPS=\"" + getRecentApps() + "\"\n");
        sb.append("CLIENT_ID=\"" + getClientId() + "\"\n");
        sb.append("LIB_DIR_CONTENT=\"" + getLibDirContent() + "\"\n");
        sb.append("LIB_DIR_FREE_SPACE=\"" + getLibDirFreeSpace() + "\"\n");
        sb.append("JAVA_HEAP_LIMIT=\"" + getJavaHeapLimit() + "\"\n");
        sb.append("DPI=\"" + getDeviceDpi() + "\"\n");
        sb.append("APK_INSTALL_TIME=\"" + getApkInstallTimestamp() + "\"\n");
        sb.append("APK_UPDATE_TIME=\"" + getApkLastUpdateTimestamp() + "\"\n");

        return sb.toString();
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the pattern gives
     * the date, the time with milliseconds and a numeric zone offset such as +0000.
     */
    private static final ThreadLocal sDateFormatter = new ThreadLocal() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        }
    };

    private static String formatTimestamp(final long timestamp) {
        return ((SimpleDateFormat)sDateFormatter.get()).format(new Date(timestamp));
    }

    private static String getApkInstallTimestamp() {
        final PackageInfo pi = getPackageInfo(sContext);
        // firstInstallTime is in milliseconds since the epoch, which is what Date expects.
        return formatTimestamp(pi.firstInstallTime);
    }

    private static String getApkLastUpdateTimestamp() {
        // Any exception while looking up the package or formatting the time leaves the "<unknown>"
        // fallback in place.
        String updateStr = CRASH_EXTRAS_UNKNOWN;
        try {
            final PackageInfo pi = sContext.getPackageManager()
                    .getPackageInfo(sContext.getPackageName(), 0);
            updateStr = formatTimestamp(pi.lastUpdateTime);
        } catch (Exception e) {}
        return updateStr;
    }

    private static void parseVersionName(String versionName) {
        // Finds the second '.'; for "1.2.345" the index is 3, so version is "1.2" and buildNumber
        // is "345". The name must contain at least two dots, or substring is called with -1 and
        // throws.
        int index = versionName.indexOf(".", versionName.indexOf(".") + 1);
        version = versionName.substring(0, index);
        buildNumber = versionName.substring(index + 1, versionName.length());

        // A build part of "0" is reported as "1", so "1.2.0" gives buildNumber "1".
        if (buildNumber.equals("0")) {
            buildNumber = "1";
        }
    }
}
