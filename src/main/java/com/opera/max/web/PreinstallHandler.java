/*
 * Resolves an install referrer and optional OEM branding, preferring data served by a separate
 * preinstall package through its content provider. The constructor builds a fallback UTM string
 * from the installer name. refreshReferrer then walks a chain of sources, stores the winner,
 * notifies listeners on change and may mirror it to a file on external storage. Branding and flags
 * are queried from the same provider only when its referrer row marked branding enabled. Flags are
 * cached until PackageUpdatesReceiver sees a broadcast about the preinstall package, which also
 * re-reads the referrer on add or replace.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.opera.max.ServerConfig;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;
import com.opera.max.util.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class PreinstallHandler {
    /**
     * Process-wide singleton, created lazily under the class lock by getInstance; peekInstance
     * returns it without creating one, so it yields null before the first getInstance.
     */
    private static PreinstallHandler instance;

    private static final String PREINSTALL_PACKAGE_NAME = "com.opera.max.preinstall";
    /**
     * Name of the file inside getReferrerDirectory that readReferrerFile and writeReferrerFile
     * share.
     */
    private static final String PREINSTALL_REFERRER_FILENAME = "opera_max_preinstall_referrer";

    private static final String PREINSTALL_PROVIDER_AUTHORITY = PREINSTALL_PACKAGE_NAME + ".PreinstallProvider";
    private static final String REFERRER_PATH = "referrer";
    private static final String OEM_REFERRER_COLUMN = "Referrer";
    private static final String OEM_BRANDING_ENABLED_COLUMN = "oem_branding_enabled";
    /**
     * These provider columns count as set only when their string equals "true" exactly,
     * case-sensitively.
     */
    private static final String OEM_DO_NOT_SAVE_REFFERER_COLUMN = "do_not_save_referrer";

    private static final String OEM_BRANDING_PATH = "oem_branding";
    private static final String OEM_BRANDING_COLOR_COLUMN = "oem_branding_color";
    private static final String OEM_BRANDING_LOGO_COLUMN = "oem_branding_logo";
    private static final String OEM_BRANDING_STRINGS_PATH = "oem_strings";
    /**
     * String and drawable column names live in OemBranding and are aliased here so both classes
     * use one spelling.
     */
    private static final String OEM_BRANDING_STRING_NAME_COLUMN = OemBranding.OEM_BRANDING_STRING_NAME_COLUMN;
    private static final String OEM_BRANDING_STRING_VALUE_COLUMN = OemBranding.OEM_BRANDING_STRING_VALUE_COLUMN;
    private static final String OEM_BRANDING_DRAWABLE_RESOURCE_PATH = "oem_drawable_rsc";
    private static final String OEM_BRANDING_DRAWABLE_RESOURCE_NAME_COLUMN = OemBranding.OEM_BRANDING_DRAWABLE_RESOURCE_NAME_COLUMN;
    private static final String OEM_BRANDING_DRAWABLE_RESOURCE_VALUE_COLUMN = OemBranding.OEM_BRANDING_DRAWABLE_RESOURCE_VALUE_COLUMN;

    private static final String OEM_IMAGE_SCHEME = "content://";
    private static final String OEM_IMAGE_PATH = "image";

    /**
     * Immutable snapshot of the provider's referrer row; readPreinstallInfo returns null instead
     * when no matching preinstall exists. The constructor takes oemBrandingEnabled before
     * doNotSaveReferrer, unlike the field order.
     */
    private static class ReferrerInfo {
        public final String referrer;
        public final boolean doNotSaveReferrer;
        public final boolean oemBrandingEnabled;

        public ReferrerInfo(String referrer, boolean oemBrandingEnabled, boolean doNotSaveReferrer) {
            this.referrer = referrer;
            this.doNotSaveReferrer = doNotSaveReferrer;
            this.oemBrandingEnabled = oemBrandingEnabled;
        }
    }

    private final Context appContext;

    /**
     * Last resolved referrer, guarded by the instance lock; may be null or empty, in which case
     * getReferrer falls back to utmParams.
     */
    private String referrer;
    private boolean oemBrandingEnabled;
    private boolean preinstallFound;

    /**
     * Starts true and is recomputed on every refresh as the inverse of the provider's
     * do_not_save_referrer; it gates both reading and writing the referrer file.
     */
    private boolean shouldSaveReferrer = true;
    /**
     * Fallback referrer, built once in the constructor from the installer package name.
     */
    private final String utmParams;
    /**
     * Built lazily by getOemFlags and dropped by clearOemFlagsCache, so the next call re-queries
     * the provider.
     */
    private OemFlags oemFlagsCache;

    /**
     * Adapts a PreinstallListener to CallbackList; invoke casts the wrapped target back and calls
     * onPreinstallChanged.
     */
    private static class CallbackNotifier extends CallbackWrapper {

        public CallbackNotifier(PreinstallListener listener) {
            super(listener);
        }

        @Override
        protected void invoke() {
            PreinstallListener listener = (PreinstallListener) getTarget();
            listener.onPreinstallChanged();
        }

    }

    /**
     * Notified from setReferrer only when the stored referrer actually changes.
     */
    private final CallbackList referrerListeners = new CallbackList();

    public static String getPreinstallPackageName() {
        return PREINSTALL_PACKAGE_NAME;
    }

    /**
     * The first call runs the constructor, which calls refreshReferrer synchronously and so does
     * package-manager, provider and file I/O on the calling thread.
     */
    public static synchronized PreinstallHandler getInstance(Context context) {
        if (instance == null) {
            instance = new PreinstallHandler(context);
        }

        return instance;
    }

    public static synchronized PreinstallHandler peekInstance() {
        return instance;
    }

    private PreinstallHandler(Context context) {
        // Keeps the application context, so passing an Activity does not keep that Activity alive
        // for the singleton's lifetime.
        appContext = context.getApplicationContext();
        String utmParams = "utm_medium=aso";
        String sourceParam = "&utm_source=";
        final String utmCampaign = "&utm_campaign=";

        PackageManager pm = appContext.getPackageManager();
        String installerPackageName = pm.getInstallerPackageName(appContext.getPackageName());
        // Example results: the store package tested below gives
        // utm_medium=aso&utm_source=google_play&utm_campaign=installer; any other installer name
        // is used verbatim as the source; no installer gives utm_medium=aso&utm_source=google_play
        // with no campaign.
        if (!StringUtils.isEmpty(installerPackageName)) {
            String sourceName = installerPackageName;
            if ("com.android.vending".equals(installerPackageName)) {
                sourceName = "google_play";
            }
            sourceParam += sourceName;
            utmParams += sourceParam;
            utmParams += utmCampaign;
            utmParams += "installer";
        } else { // default value
            sourceParam += "google_play";
            utmParams += sourceParam;
        }
        this.utmParams = utmParams;

        // Must run after utmParams is assigned; listeners cannot be registered yet, so this first
        // change notifies nobody.
        refreshReferrer();
    }

    /**
     * Falls back to the UTM string whenever no real referrer was resolved, so callers never get
     * null or empty.
     */
    public synchronized String getReferrer() {
        return StringUtils.isEmpty(referrer) ? utmParams : referrer;
    }

    public void addListener(PreinstallListener listener) {
        referrerListeners.add(new CallbackNotifier(listener));
    }

    public void removeListener(PreinstallListener listener) {
        referrerListeners.remove(listener);
    }

    /**
     * Raw stored value without the UTM fallback; synchronized so callers outside the lock read a
     * consistent value.
     */
    private synchronized String getStoredReferrer() {
        return referrer;
    }

    /**
     * Writes only when saving is allowed and a real referrer exists; the fallback UTM string is
     * never written to the file.
     */
    public void persistReferrer() {
        String referrer = getStoredReferrer();
        if (shouldSaveReferrer && !StringUtils.isEmpty(referrer)) {
            writeReferrerFile(referrer);
        }
    }

    public boolean isOemBrandingEnabled() {
        return oemBrandingEnabled;
    }

    public boolean hasPreinstall() {
        return preinstallFound;
    }

    /**
     * The null-safe comparison keeps repeated refreshes with the same value from firing listeners;
     * callbacks run while the instance lock is held.
     */
    private synchronized void setReferrer(String referrer) {
        if (!StringUtils.equalsNullSafe(this.referrer, referrer)) {
            this.referrer = referrer;
            referrerListeners.notifyCallbacks();
        }
    }

    /**
     * Sources are tried in order until one is non-empty: provider referrer, ServerConfig.REFERRER,
     * the referrer file (only when saving is allowed), the value ReferrerReceiver stored, then the
     * current stored referrer. A refresh that finds nothing therefore keeps the old value. For
     * example, with no preinstall and an empty config, a file holding abc wins over a broadcast
     * referrer.
     */
    public void refreshReferrer() {
        ReferrerInfo preinstallReferrerInfo = readPreinstallInfo(appContext);
        String fileReferrer;
        String referrer = preinstallReferrerInfo == null ? null : preinstallReferrerInfo.referrer;
        // These preinstall fields are reset on every call, so once the preinstall package is gone
        // branding turns off and saving turns back on.
        oemBrandingEnabled = preinstallReferrerInfo == null ? false : preinstallReferrerInfo.oemBrandingEnabled;
        this.shouldSaveReferrer = preinstallReferrerInfo == null ? true : !preinstallReferrerInfo.doNotSaveReferrer;
        this.preinstallFound = preinstallReferrerInfo == null ? false : true;

        if (StringUtils.isEmpty(referrer))
            referrer = ServerConfig.REFERRER;
        // The file is consulted only when saving is allowed, so a preinstall that forbids saving
        // also hides an older file.
        if (shouldSaveReferrer && StringUtils.isEmpty(referrer)) {
            fileReferrer = readReferrerFile();
            referrer = fileReferrer;
        }

        if (StringUtils.isEmpty(referrer)) {
            referrer = ReferrerReceiver.getReferrer(appContext);
        }

        if (StringUtils.isEmpty(referrer)) {
            referrer = getStoredReferrer();
        }

        // cache replacement value
        setReferrer(referrer);

        // Writes back only when the file differs, so the file mirrors whichever source won; for
        // example, a broadcast referrer xyz replaces a file holding abc.
        if (shouldSaveReferrer && !StringUtils.isEmpty(referrer)) {
            if (!StringUtils.equalsNullSafe(referrer, readReferrerFile())) {
                writeReferrerFile(referrer);
            }
        }
    }

    private void clearOemFlagsCache() {
        oemFlagsCache = null;
    }

    /**
     * Reacts only to intents whose data URI has the preinstall package name as its scheme-specific
     * part. Add and replace re-read the referrer; every matching action, including any other one,
     * drops the cached flags.
     */
    public static class PackageUpdatesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() != null && StringUtils.equalsNullSafe(PREINSTALL_PACKAGE_NAME, intent.getData().getSchemeSpecificPart())) {
                PreinstallHandler handler = PreinstallHandler.getInstance(context);
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    handler.refreshReferrer();
                }
                handler.clearOemFlagsCache();
            }
        }
    }

    /**
     * Returns null when either package lookup fails or when the two packages share no public key.
     * Otherwise it returns a ReferrerInfo even if the provider gives no cursor or no row, with a
     * null referrer and both flags false.
     */
    private static ReferrerInfo readPreinstallInfo(Context context) {
        ReferrerInfo result = null;

        PackageInfo preinstallPackageInfo = null;
        PackageInfo ownPackageInfo;
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_SIGNATURES is requested so getPublicKeys2 has signatures to read from both
            // packages.
            preinstallPackageInfo = packageManager.getPackageInfo(PREINSTALL_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
            ownPackageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return result;
        }

        Collection<String> preinstallKeys = SystemUtil.getPublicKeys2(preinstallPackageInfo);
        Collection<String> ownKeys = SystemUtil.getPublicKeys2(ownPackageInfo);
        // retainAll leaves ownKeys holding only keys present in both packages; the provider is
        // queried only when at least one key is shared.
        ownKeys.retainAll(preinstallKeys);
        if (ownKeys.size() != 0) {
            Uri fileUri = Uri.parse("content://" + PREINSTALL_PROVIDER_AUTHORITY + "/" + REFERRER_PATH);
            Cursor cursor = context.getContentResolver().query(fileUri, null, null, null, null);

            String referrer = null;
            boolean oemBrandingEnabled = false;
            boolean doNotSaveReferrer = false;
            // Only the first row is read, and a missing column leaves its default in place.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex;
                columnIndex = cursor.getColumnIndex(OEM_REFERRER_COLUMN);
                if (columnIndex != -1) {
                    referrer = cursor.getString(columnIndex);
                }
                columnIndex = cursor.getColumnIndex(OEM_BRANDING_ENABLED_COLUMN);
                if (columnIndex != -1) {
                    String oemBrandingEnabledString = cursor.getString(columnIndex);
                    oemBrandingEnabled = oemBrandingEnabledString != null && oemBrandingEnabledString.equals("true");
                }
                columnIndex = cursor.getColumnIndex(OEM_DO_NOT_SAVE_REFFERER_COLUMN);
                if (columnIndex != -1) {
                    String doNotSaveRef = cursor.getString(columnIndex);
                    doNotSaveReferrer = doNotSaveRef != null && doNotSaveRef.equals("true");
                }
            }

            if (referrer == null) {
                Logger.error("PreinstallHandler", "com.opera.max.preinstall: failed to get referrer");
            }

            if (cursor != null) {
                cursor.close();
            }
            result = new ReferrerInfo(referrer, oemBrandingEnabled, doNotSaveReferrer);
        } else {
            Logger.error("PreinstallHandler", "com.opera.max.preinstall invalid signature");
        }

        return result;
    }

    /**
     * Directory on shared external storage, returned as a path string; writeReferrerFile creates
     * it on demand.
     */
    private static String getReferrerDirectory() {
        return Environment.getExternalStorageDirectory() + "/tmp";
    }

    private static String readReferrerFile() {
        String result = null;
        File referrerFile = new File(getReferrerDirectory(), PREINSTALL_REFERRER_FILENAME);
        if (referrerFile.exists()) {
            Scanner scanner = null;
            try {
                scanner = new Scanner(referrerFile);
                // The \Z delimiter makes next() return the whole file as one token, and trim drops
                // surrounding whitespace and newlines. An empty file throws
                // NoSuchElementException, which is caught below and leaves null.
                result = scanner.useDelimiter("\\Z").next().trim();
            } catch (FileNotFoundException e) {
                Logger.wtf("PreinstallHandler", e);
                assert e == null;
            } catch (IllegalStateException e) {
                Logger.wtf("PreinstallHandler", e);
                assert e == null;
            } catch (NoSuchElementException e) {
                Logger.wtf("PreinstallHandler", e);
                assert e == null;
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }
        return result;
    }

    /**
     * Overwrites the file with the bare referrer, with no trailing newline. Failures are only
     * logged, so callers cannot tell whether the write happened.
     */
    private static void writeReferrerFile(String referrer) {
        File referrerDir = new File(getReferrerDirectory());
        if (!referrerDir.exists()) {
            referrerDir.mkdirs();
        }
        File referrerFile = new File(referrerDir, PREINSTALL_REFERRER_FILENAME);

        FileWriter out = null;
        try {
            out = new FileWriter(referrerFile);
            out.write(referrer);
        } catch (IOException e) {
            Logger.wtf("PreinstallHandler", e);
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            Logger.wtf("PreinstallHandler", e);
        }
    }

    /**
     * Typed view of the string map that getOemFlags reads. Absent keys give false for switches and
     * the fallbacks below for numbers. The raw map is kept so getIntOrDefault can read keys that
     * have no field, such as the polling interval.
     */
    public static class OemFlags {

        private final Map<String, String> values;

        public final boolean disableBlockedApps;
        public final boolean disableFre;
        public final boolean disableRateUs;
        public final boolean disableSavingsSwitchOnMobile;
        public final boolean disableNotificationOptIn;
        public final boolean disconnectWhenSimUnready;

        public final int defaultImageQualityOnMobile;
        public final int defaultVideoQualityOnMobile;
        public final int defaultAudioQualityOnMobile;

        public final int defaultImageQualityOnWifi;
        public final int defaultVideoQualityOnWifi;
        public final int defaultAudioQualityOnWifi;

        public final boolean enableQsMobile;

        public OemFlags(Map<String, String> values) {
            this.values = values;

            // A switch is on only for the exact string "true"; values such as "TRUE" or "1" count
            // as off.
            disableBlockedApps = StringUtils.equalsNullSafe(values.get(OemBranding.OEM_FLAG_DISABLE_BLOCKED_APPS), "true");
            disableFre = StringUtils.equalsNullSafe(values.get(OemBranding.OEM_FLAG_DISABLE_FRE), "true");
            disableRateUs = StringUtils.equalsNullSafe(values.get(OemBranding.OEM_FLAG_DISABLE_RATE_US), "true");
            disableSavingsSwitchOnMobile = StringUtils.equalsNullSafe(values.get(OemBranding.OEM_FLAG_DISABLE_SAVINGS_SWITCH_ON_MOBILE), "true");
            disableNotificationOptIn = StringUtils.equalsNullSafe(values.get(OemBranding.OEM_FLAG_DISABLE_NOTIFICATION_OPT_IN), "true");
            enableQsMobile = StringUtils.equalsNullSafe(values.get(OemBranding.OEM_FLAG_ENABLE_QS_MOBILE), "true");

            disconnectWhenSimUnready = StringUtils.equalsNullSafe(values.get(OemBranding.OEM_FLAG_DISCONNECT_WHEN_SIM_UNREADY), "true");

            // Quality defaults fall back to 3 on mobile and 0 on Wi-Fi when the value is missing
            // or unparsable.
            defaultImageQualityOnMobile = parseIntOrDefault(values.get(OemBranding.OEM_DEFAULT_IMAGE_QUALITY_ON_MOBILE), 3);
            defaultVideoQualityOnMobile = parseIntOrDefault(values.get(OemBranding.OEM_DEFAULT_VIDEO_QUALITY_ON_MOBILE), 3);
            defaultAudioQualityOnMobile = parseIntOrDefault(values.get(OemBranding.OEM_DEFAULT_AUDIO_QUALITY_ON_MOBILE), 3);

            defaultImageQualityOnWifi = parseIntOrDefault(values.get(OemBranding.OEM_DEFAULT_IMAGE_QUALITY_ON_WIFI), 0);
            defaultVideoQualityOnWifi = parseIntOrDefault(values.get(OemBranding.OEM_DEFAULT_VIDEO_QUALITY_ON_WIFI), 0);
            defaultAudioQualityOnWifi = parseIntOrDefault(values.get(OemBranding.OEM_DEFAULT_AUDIO_QUALITY_ON_WIFI), 0);
        }

        public int getIntOrDefault(String name, int defaultValue) {
            return parseIntOrDefault(values.get(name), defaultValue);
        }

        /**
         * Non-numeric text is ignored and yields the default; for example,
         * parseIntOrDefault("high", 3) returns 3.
         */
        private int parseIntOrDefault(String s, int defaultValue) {
            int result = defaultValue;
            if (s != null) {
                try {
                    result = Integer.parseInt(s);
                } catch (NumberFormatException ignored) {
                }
            }
            return result;
        }
    }

    /**
     * Not cached: each call re-queries three provider paths and reloads the logo. With branding
     * disabled it returns an empty OemBranding whose getters all yield null.
     */
    public synchronized OemBranding getOemBranding() {
        OemBranding result;
        if (!oemBrandingEnabled) {
            result = new OemBranding();
        } else {
            Integer color = null;
            Drawable logo = null;
            Map<String, String> stringMap = null;
            Map<String, Integer> drawableResources = null;
            Uri fileUri;
            Cursor cursor;
            int columnIndex;

            fileUri = Uri.parse("content://" + PREINSTALL_PROVIDER_AUTHORITY + "/" + OEM_BRANDING_PATH);
            cursor = appContext.getContentResolver().query(fileUri, null, null, null, null);
            // Color stays null when the column is missing or SQL NULL, letting callers keep their
            // own default.
            if (cursor != null && cursor.moveToFirst()) {
                columnIndex = cursor.getColumnIndex(OEM_BRANDING_COLOR_COLUMN);
                if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
                    color = cursor.getInt(columnIndex);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            fileUri = Uri.parse("content://" + PREINSTALL_PROVIDER_AUTHORITY + "/" + OEM_BRANDING_STRINGS_PATH);
            cursor = appContext.getContentResolver().query(fileUri, null, null, null, null);
            // The map stays null until a row is read, and a later row with a duplicate name
            // overwrites the earlier value.
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OEM_BRANDING_STRING_NAME_COLUMN);
                int valueIndex = cursor.getColumnIndex(OEM_BRANDING_STRING_VALUE_COLUMN);
                if (nameIndex != -1 && valueIndex != -1) {
                    do {
                        String name = cursor.getString(nameIndex);
                        String value = cursor.getString(valueIndex);
                        if (stringMap == null) {
                            stringMap = new HashMap<String, String>();
                        }
                        stringMap.put(name, value);
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            fileUri = Uri.parse("content://" + PREINSTALL_PROVIDER_AUTHORITY + "/" + OEM_BRANDING_DRAWABLE_RESOURCE_PATH);
            cursor = appContext.getContentResolver().query(fileUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OEM_BRANDING_DRAWABLE_RESOURCE_NAME_COLUMN);
                int valueIndex = cursor.getColumnIndex(OEM_BRANDING_DRAWABLE_RESOURCE_VALUE_COLUMN);
                if (nameIndex != -1 && valueIndex != -1) {
                    do {
                        String name = cursor.getString(nameIndex);
                        int value = cursor.getInt(valueIndex);
                        if (drawableResources == null) {
                            drawableResources = new HashMap<String, Integer>(2);
                        }
                        drawableResources.put(name, value);
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            logo = loadOemImage(appContext, OEM_BRANDING_LOGO_COLUMN);
            result = new OemBranding(stringMap, logo, color, drawableResources);
        }
        return result;
    }

    /**
     * Cached after the first call. With branding disabled the cache holds flags built from an
     * empty map, so every value is a default. Only the columns listed below are copied, so any
     * other provider column never reaches OemFlags.
     */
    public synchronized OemFlags getOemFlags() {
        if (oemFlagsCache == null) {
            final HashMap<String, String> flags = new HashMap<String, String>();
            if (oemBrandingEnabled) {
                Uri fileUri;
                Cursor cursor;

                fileUri = Uri.parse("content://" + PREINSTALL_PROVIDER_AUTHORITY + "/" + OEM_BRANDING_PATH);
                cursor = appContext.getContentResolver().query(fileUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {

                    putStringColumn(cursor, flags, OemBranding.OEM_FLAG_DISABLE_BLOCKED_APPS);
                    putStringColumn(cursor, flags, OemBranding.OEM_FLAG_DISABLE_FRE);
                    putStringColumn(cursor, flags, OemBranding.OEM_FLAG_DISABLE_RATE_US);
                    putStringColumn(cursor, flags, OemBranding.OEM_FLAG_DISABLE_SAVINGS_SWITCH_ON_MOBILE);
                    putStringColumn(cursor, flags, OemBranding.OEM_FLAG_DISABLE_NOTIFICATION_OPT_IN);
                    putStringColumn(cursor, flags, OemBranding.OEM_FLAG_DISCONNECT_WHEN_SIM_UNREADY);

                    putStringColumn(cursor, flags, OemBranding.OEM_DEFAULT_IMAGE_QUALITY_ON_MOBILE);
                    putStringColumn(cursor, flags, OemBranding.OEM_DEFAULT_VIDEO_QUALITY_ON_MOBILE);
                    putStringColumn(cursor, flags, OemBranding.OEM_DEFAULT_AUDIO_QUALITY_ON_MOBILE);

                    putStringColumn(cursor, flags, OemBranding.OEM_DEFAULT_IMAGE_QUALITY_ON_WIFI);
                    putStringColumn(cursor, flags, OemBranding.OEM_DEFAULT_VIDEO_QUALITY_ON_WIFI);
                    putStringColumn(cursor, flags, OemBranding.OEM_DEFAULT_AUDIO_QUALITY_ON_WIFI);

                    putStringColumn(cursor, flags, OemBranding.OEM_DEFAULT_FG_POLLING_INTERVAL);

                    putStringColumn(cursor, flags, OemBranding.OEM_FLAG_ENABLE_QS_MOBILE);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

            oemFlagsCache = new OemFlags(flags);
        }

        return oemFlagsCache;
    }

    /**
     * Skips missing and NULL columns so OemFlags sees them as absent and applies its defaults.
     */
    private void putStringColumn(Cursor cursor, Map<String, String> map, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            String value = cursor.getString(columnIndex);
            map.put(columnName, value);
        }
    }

    /**
     * Any exception, such as a missing provider or file, yields null, and so does a stream that
     * does not decode as a bitmap. The stream is closed in every path.
     */
    private static Drawable loadOemImage(Context context, String imageName) {
        Drawable result = null;
        InputStream inputStream = null;
        ContentResolver cr = context.getContentResolver();
        Uri resourceUri = Uri.parse(OEM_IMAGE_SCHEME + PREINSTALL_PROVIDER_AUTHORITY + "/" + OEM_IMAGE_PATH + "/" + imageName);
        Bitmap bitmap = null;
        try {
            inputStream = cr.openInputStream(resourceUri);
            bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) {
                Resources resources = context.getResources();
                result = new BitmapDrawable(resources, bitmap);
            }
        } catch (Exception e) {
            result = null;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return result;
    }

    /**
     * Getters return null when their map is absent, so the no-argument form acts as empty
     * branding. The public key constants are also the names used by OemFlags and getIntOrDefault.
     */
    public static class OemBranding {
        // Flags
        public static final String OEM_FLAG_DISABLE_BLOCKED_APPS = "oem_flag_disable_blocked_apps";
        public static final String OEM_FLAG_DISABLE_FRE = "oem_flag_disable_fre";
        public static final String OEM_FLAG_DISABLE_RATE_US = "oem_flag_disable_rate_us";
        public static final String OEM_FLAG_DISABLE_SAVINGS_SWITCH_ON_MOBILE = "oem_flag_disable_savings_switch_on_mobile";
        public static final String OEM_FLAG_DISABLE_NOTIFICATION_OPT_IN = "oem_flag_disable_notification_opt_in";
        public static final String OEM_FLAG_DISCONNECT_WHEN_SIM_UNREADY = "oem_flag_disconnect_when_sim_unready";
        public static final String OEM_DEFAULT_IMAGE_QUALITY_ON_MOBILE = "oem_default_image_quality_on_mobile";
        public static final String OEM_DEFAULT_VIDEO_QUALITY_ON_MOBILE = "oem_default_video_quality_on_mobile";
        public static final String OEM_DEFAULT_AUDIO_QUALITY_ON_MOBILE = "oem_default_audio_quality_on_mobile";
        public static final String OEM_DEFAULT_IMAGE_QUALITY_ON_WIFI = "oem_default_image_quality_on_wifi";
        public static final String OEM_DEFAULT_VIDEO_QUALITY_ON_WIFI = "oem_default_video_quality_on_wifi";
        public static final String OEM_DEFAULT_AUDIO_QUALITY_ON_WIFI = "oem_default_audio_quality_on_wifi";
        public static final String OEM_DEFAULT_FG_POLLING_INTERVAL = "oem_default_fg_polling_interval";
        public static final String OEM_FLAG_ENABLE_QS_MOBILE = "oem_branding_flag_enable_qs_mobile";

        private static final String OEM_BRANDING_STRING_NAME_COLUMN = "oem_branding_string_name";
        private static final String OEM_BRANDING_STRING_VALUE_COLUMN = "oem_branding_string_value";
        private static final String OEM_BRANDING_DRAWABLE_RESOURCE_NAME_COLUMN = "oem_branding_drawable_rsc_name";
        private static final String OEM_BRANDING_DRAWABLE_RESOURCE_VALUE_COLUMN = "oem_branding_drawable_rsc_value";

        private final Map<String, String> strings;
        private final Drawable logo;
        private final Integer color;
        private final Map<String, Integer> drawableResources;

        public OemBranding() {
            strings = null;
            logo = null;
            color = null;
            drawableResources = null;
        }

        public OemBranding(final Map<String, String> strings, final Drawable logo, final Integer color, final Map<String, Integer> drawableResources) {
            this.strings = strings;
            this.logo = logo;
            this.color = color;
            this.drawableResources = drawableResources;
        }

        public String getString2(String name) {
            return strings == null ? null : strings.get(name);
        }

        /**
         * Falls back to the app's own resource when the name has no entry or its stored value is
         * null.
         */
        public String getStringOrResource(Context context, String name, int defaultResourceId) {
            String result = strings == null ? null : strings.get(name);
            if (result == null) {
                result = context.getResources().getString(defaultResourceId);
            }
            return result;
        }

        public Integer getDrawableResource(final String name) {
            return drawableResources == null ? null : drawableResources.get(name);
        }
    }

    /**
     * Called after the stored referrer changes, on whichever thread ran refreshReferrer, while the
     * handler's lock is held.
     */
    public interface PreinstallListener {
        void onPreinstallChanged();
    }

}
