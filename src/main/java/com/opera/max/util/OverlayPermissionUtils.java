/*
 * Decides whether the app may draw over other apps and, when it may not, builds an Intent for a
 * settings screen where the user can grant it; it also exposes other app-op checks by number. ROM
 * detection runs once, in the static initializers, and the cached isMiui and isEmui flags steer
 * every intent builder. getOverlayPermissionIntent and getSettingsIntent pick a ROM-specific or
 * standard settings intent. showOverlayPermissionHint launches that intent and records a stats
 * event if the grant is present when the app returns to the foreground. App-op checks call
 * AppOpsManager.checkOp by reflection.
 */
package com.opera.max.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.opera.max.BoostApplication;
import com.opera.max.ForegroundTracker;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.SysPrivilegeEvent;
import com.opera.max.ui.v2.Settings2;
import com.drarino.safedata.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OverlayPermissionUtils {

    /**
     * Initializers run in declaration order, so both version strings are read before isMiui and
     * isEmui test them; placing the flags first would leave both false.
     */
    private static String miuiVersion = readMiuiVersion();
    private static String emuiVersion = getEmuiVersion();
    private static boolean isMiui = !TextUtils.isEmpty(miuiVersion);
    private static boolean isEmui = !TextUtils.isEmpty(emuiVersion);

    private static String readMiuiVersion() {
        return DeviceInfo.getSystemProperty("ro.miui.ui.version.name");
    }

    public static String getEmuiVersion() {
        return DeviceInfo.getSystemProperty("ro.build.version.emui");
    }

    /**
     * For a value such as "X_3.1" the greedy \w+ backtracks to "X", group 1 is "3" and the result
     * is 3. No property, no match or a number that overflows int leaves 0, which
     * isEmuiVersionAtLeast3 reads as below 3.
     */
    private static int getEmuiVersionCode() {
        int emuiVersionCode = 0;
        if (isEmui) {
            final Pattern pat = Pattern.compile("\\w+_(\\d+).*");
            final Matcher m = pat.matcher(emuiVersion);
            if (m.find()) {
                try {
                    emuiVersionCode = Integer.parseInt(m.group(1));
                } catch (Exception e) {
                }
            }
        }
        return emuiVersionCode;
    }

    private static Intent createMiuiPermissionIntent() {
        Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
        Context context = BoostApplication.getAppContext();
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        if (isMiuiV6() || isMiuiV7() || isMiuiV8()) {
            i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            i.putExtra("extra_pkgname", packageName);
        } else {
            PackageInfo pkgInfo = null;
            try {
                pkgInfo = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            i.setClassName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
            i.putExtra("extra_package_uid", pkgInfo.applicationInfo.uid);
        }
        // Returns the intent only when some activity resolves it, so callers get null instead of
        // an intent that would fail to start.
        if (pm.queryIntentActivities(i, 1).size() > 0) {
            return i;
        }
        return null;
    }

    /**
     * From API 9 the standard app-details action with a package: URI is used; earlier levels name
     * the settings component directly, and API 8 expects the package under a different extra key.
     */
    private static Intent createAppDetailsIntent() {
        int sdkVersion = Build.VERSION.SDK_INT;
        Context context = BoostApplication.getAppContext();
        String packageName = context.getPackageName();
        if (sdkVersion >= 9) {
            return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
        } else {
            Intent intent = new Intent();
            String pkgSettingsStr = "com.android.settings.ApplicationPkgName";
            if (sdkVersion == 8) {
                pkgSettingsStr = "pkg";
            }
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(pkgSettingsStr, packageName);
            return intent;
        }
    }

    private static Intent createHuaweiNotificationIntent() {
        Intent i = new Intent();
        i.setClassName("com.huawei.systemmanager", "com.huawei.notificationmanager.ui.NotificationManagmentActivity");
        PackageManager pm = BoostApplication.getAppContext().getPackageManager();
        // Null when the component does not resolve on this device.
        if (pm.queryIntentActivities(i, 1).size() > 0) {
            return i;
        }
        return null;
    }

    /**
     * The foreground listener is added only after startActivity succeeds and removes itself on its
     * first onForeground, so the grant check and stats event run at most once per launch, when the
     * user comes back. With toastVersion, a null intent or ActivityNotFoundException selects the
     * manual hint string instead of the regular one.
     */
    public static void showOverlayPermissionHint(Context context, boolean toastVersion) {
        boolean intentWasFired = false;
        Intent intent = getOverlayPermissionIntent();
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                context.startActivity(intent);
                ForegroundTracker.getInstance().addListener(new ForegroundTracker.ForegroundListener() {
                    @Override
                    public void onForeground() {
                        ForegroundTracker.getInstance().removeListener(this);
                        if (canDrawOverlays()) {
                            DrarinoStatsReporter.getInstance().recordEvent(new SysPrivilegeEvent(SysPrivilegeEvent.PrivilegeType.REQUEST_PRIVILEGE_FLOAT_WINDOW));
                        }
                    }

                    @Override
                    public void onBackground() {
                    }
                });
                intentWasFired = true;
            } catch (ActivityNotFoundException e) {
            }
        }
        if (toastVersion) {
            Toast.makeText(BoostApplication.getAppContext(),
                    intentWasFired ? R.string.v2_system_alert_window_hint : R.string.v2_system_alert_window_mannually_hint,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null when overlays are already allowed. isMiuiRom is tested before the EMUI check, and other
     * ROMs get the standard overlay screen only from API 23, so older stock devices get null.
     */
    public static Intent getOverlayPermissionIntent() {
        Intent intent = null;
        if (!OverlayPermissionUtils.canDrawOverlays()) {
            if (isMiuiRom()) {
                intent = getMiuiPermissionIntent();
            } else if (isEmuiVersionAtLeast3()) {
                intent = createHuaweiNotificationIntent();
            } else {
                if (Settings2.isApi23OrLater) {
                    intent = createOverlayPermissionIntent();
                }
            }
        }

        return intent;
    }

    /**
     * V5 falls back to the app-details screen, V6 to V8 use the permission editor, and any other
     * version string yields null.
     */
    private static Intent getMiuiPermissionIntent() {
        return OverlayPermissionUtils.isMiuiV5() ? createAppDetailsIntent() :
                (isMiuiV6() || isMiuiV7() || isMiuiV8()) ?
                        createMiuiPermissionIntent() : null;
    }

    private static Intent createOverlayPermissionIntent() {
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    /**
     * From API 23 the platform Settings.canDrawOverlays is called by reflection, from 19 to 22 an
     * app op is checked, and before 19 a bit in the app's ApplicationInfo.flags decides.
     */
    public static boolean canDrawOverlays() {
        return Settings2.isApi23OrLater ?
                checkCanDrawOverlaysReflect() :
                (Build.VERSION.SDK_INT >= 19) ?
                        OverlayPermissionUtils.checkAppOp(24) :
                        (BoostApplication.getAppContext().getApplicationInfo().flags & 0x8000000)
                                == 0x8000000;
    }

    /**
     * Any failure, including a missing method or a null result failing to unbox, leaves res false,
     * so an unknown answer reads as not granted.
     */
    private static boolean checkCanDrawOverlaysReflect() {
        boolean res = false;
        try {
            Context context = BoostApplication.getAppContext();
            Class<?> settingClass = Class.forName("android.provider.Settings");
            res = (Boolean) ObjectDumper.invokeMethod(settingClass, "canDrawOverlays", new Class<?>[]{Context.class}, context);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Below API 19 these wrappers report allowed, unlike checkAppOp, which returns false there.
     */
    public static boolean isAppOp23Allowed() {
        return Build.VERSION.SDK_INT >= 19 ? OverlayPermissionUtils.checkAppOp(23) : true;
    }

    public static boolean isAppOp0Allowed() {
        return Build.VERSION.SDK_INT >= 19 ? OverlayPermissionUtils.checkAppOp(0) : true;
    }

    public static boolean isAppOp20Allowed() {
        return Build.VERSION.SDK_INT >= 19 ? OverlayPermissionUtils.checkAppOp(20) : true;
    }

    private static Intent createAppSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + BoostApplication.getAppContext().getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Gated on app op 20 instead of the overlay check but with the same ROM order as
     * getOverlayPermissionIntent; the stock fallback is the app-details screen at any API level.
     */
    public static Intent getSettingsIntent() {
        Intent intent = null;
        if (!isAppOp20Allowed()) {
            if (isMiuiRom()) {
                intent = getMiuiPermissionIntent();
            } else if (isEmuiVersionAtLeast3()) {
                intent = createHuaweiNotificationIntent();
            } else {
                intent = createAppSettingsIntent();
            }
        }
        return intent;
    }

    public static boolean isAppOp4Allowed() {
        return Build.VERSION.SDK_INT >= 19 ? OverlayPermissionUtils.checkAppOp(4) : true;
    }

    /**
     * miuiVersion must equal the literal ignoring case, so "v8" matches and "V8.5" does not.
     */
    public static boolean isMiuiV8() {
        return OverlayPermissionUtils.isMiuiRom() && "V8".equalsIgnoreCase(miuiVersion);
    }

    public static boolean isMiuiV7() {
        return OverlayPermissionUtils.isMiuiRom() && "V7".equalsIgnoreCase(miuiVersion);
    }

    public static boolean isMiuiV6() {
        return OverlayPermissionUtils.isMiuiRom() && "V6".equalsIgnoreCase(miuiVersion);
    }

    public static boolean isMiuiV5() {
        return OverlayPermissionUtils.isMiuiRom() && "V5".equalsIgnoreCase(miuiVersion);
    }

    public static boolean isMiuiRom() {
        return isMiui;
    }

    private static boolean hasEmuiVersion() {
        return isEmui;
    }

    public static boolean isEmuiVersionAtLeast3() {
        return hasEmuiVersion() && (getEmuiVersionCode() > 2);
    }


    /**
     * Passes this package and Binder.getCallingUid(), which outside an incoming binder call is
     * this process's own uid. MODE_ALLOWED counts as allowed; other modes go to
     * isAppOpModeAllowed, and reflection failures return false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean checkAppOp(int op) {
        if (Build.VERSION.SDK_INT >= 19) {
            Context context = BoostApplication.getAppContext();
            AppOpsManager appOpsService = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                int mode = (Integer) ObjectDumper.invokeMethod(appOpsService, "checkOp",
                        new Class<?>[]{Integer.TYPE, Integer.TYPE, String.class},
                        op, Binder.getCallingUid(), context.getPackageName());
                return mode == AppOpsManager.MODE_ALLOWED || OverlayPermissionUtils.isAppOpModeAllowed(mode);
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Off MIUI no other mode is accepted; on MIUI, API 22 and later accept only mode 4, while
     * earlier levels also accept MODE_DEFAULT.
     */
    private static boolean isAppOpModeAllowed(int mode) {
        boolean allowed = false;
        if (OverlayPermissionUtils.isMiuiRom()) {
            // On MIUI some non-zero modes also count as allowed
            if (Build.VERSION.SDK_INT >= 22) {
                if (4 == mode) {
                    allowed = true;
                }
            } else if (AppOpsManager.MODE_DEFAULT == mode
                    || 4 == mode) {
                allowed = true;
            }
        }
        return allowed;
    }
}
