/*
 * Starts a feedback process through NativeVPN.tryStartFeedbackProcess. It passes a survey URL
 * built from the build, platform version, device name, SIM operator and unique id, together with a
 * chosen browser activity and the install time in seconds. launchSurvey first kills the process
 * from any earlier launch, then starts the new one on a background thread and stores the pid it
 * returns for the next kill. If the operator is unknown before any launch, or no browser resolves,
 * it posts a retry to the static handler fifteen minutes later. All state is static, and the entry
 * point is synchronized on the class.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.opera.max.util.DeviceInfo;
import com.opera.max.util.SimCardTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.vpn.NativeVPN;
import com.drarino.safedata.R;

import java.util.List;

public class UninstallSurvey {
    /**
     * Created in the static initializer, so it binds to the looper of whichever thread first loads
     * the class.
     */
    private static Handler handler;
    private static boolean feedbackLaunched;
    /**
     * Pid of the last started process, -1 until a start returns; it is written from the launch
     * thread, hence volatile plus the synchronized accessors.
     */
    private static volatile int feedbackPid;

    static {
        handler = new Handler();
        UninstallSurvey.feedbackPid = -1;
    }

    public static synchronized void launchSurvey(final Context context) {
        // Ends the process from a previous launch before a new one is started.
        killPreviousFeedback();

        final String packageName = context.getPackageName();
        String device = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.BRAND;
        String build = getVersionName(context, packageName);
        String mcc = SimCardTracker.getInstance(context).getSimOperator();
        final long installTime = getInstallTime(context);
        String uniqueId = DeviceInfo.getUniqueId();

        // If no feedback page was launched yet and the SIM operator is unknown, retry later
        boolean retry = !feedbackLaunched && mcc == null;
        // On a first attempt with an unknown operator, a retry is scheduled but the launch below
        // still proceeds, since the else branch runs whenever retry is true; the retry then kills
        // that process and relaunches with fresh details.
        if (retry) {
            scheduleRetry(context);
        }

        final String surveyUrl = context.getString(R.string.uninstall_survey_url);
        final String feedbackUrl = buildSurveyUrl(surveyUrl, build, Build.VERSION.RELEASE, device,
                mcc, uniqueId);
        final String browser = resolveBrowser(context, feedbackUrl);
        final String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;

        // With no browser and no retry already scheduled, only a retry is posted; when retry is
        // already set, the launch proceeds even with an empty browser string.
        if (StringUtils.isEmpty(browser) && !retry) {
            scheduleRetry(context);
        } else {
            // The native start runs off the caller's thread; any exception is swallowed, leaving
            // the previous pid stored.
            new Thread() {
                @Override
                public void run() {
                    try {
                        int pid = NativeVPN.tryStartFeedbackProcess(nativeLibraryDir, packageName,
                                browser, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1,
                                installTime, feedbackUrl);
                        setFeedbackPid(pid);
                    } catch (Throwable ex) {
                        // catch all possible exceptions
                    }
                }
            }.start();

            // Marks that a launch was attempted, which stops later calls from scheduling the
            // unknown-operator retry.
            feedbackLaunched = true;
        }
    }

    private synchronized static void setFeedbackPid(int pid) {
        feedbackPid = pid;
    }

    private synchronized static int getFeedbackPid() {
        return feedbackPid;
    }

    private static void scheduleRetry(final Context context) {
        // The delay is 15 × 60000 ms, i.e. fifteen minutes; the runnable re-enters launchSurvey
        // with the same context.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchSurvey(context);
            }
        }, 15 * 60000L);
    }

    private static void killPreviousFeedback() {
        int pid = getFeedbackPid();
        // Nothing is killed before the first launch, or while the stored pid is still -1.
        if (feedbackLaunched && pid != -1) {
            android.os.Process.killProcess(pid);
        }
    }

    private static String getVersionName(Context context, String packageName) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    private static String buildSurveyUrl(String base, String build, String version,
                                         String device, String mcc, String uniqueId) {
        // Parameters are appended to the base URL's own query and encoded by Uri.Builder; build,
        // mcc and the id are added only when present, e.g. a null mcc leaves out the mcc
        // parameter.
        Uri.Builder builder = Uri.parse(base).buildUpon();

        builder.appendQueryParameter("platform_ver", version);
        builder.appendQueryParameter("device_name", device);

        if (build != null) {
            builder.appendQueryParameter("build", build);
        }

        if (mcc != null) {
            builder.appendQueryParameter("mcc", mcc);
        }

        if (!TextUtils.isEmpty(uniqueId)) {
            builder.appendQueryParameter("_u", uniqueId);
        }

        return builder.build().toString();
    }

    private static long getInstallTime(Context context) {
        long installTime = -1;
        try {
            // firstInstallTime is in milliseconds, so dividing by 1000 gives seconds; -1 is kept
            // if the package info is not found.
            installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000L;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return installTime;
    }

    /**
     * Returns a "package/activity" string for viewing the URL: the built-in BrowserActivity if
     * listed, otherwise the activity of the second hard-coded package, otherwise the first match,
     * otherwise an empty string.
     */
    public static String resolveBrowser(Context context, String url) {
        assert context != null && url != null;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        assert activities != null;

        String browserActivity = null;
        String chromeActivity = null;
        // The loop never breaks, so when several activities match the same rule, the last one
        // wins.
        for (ResolveInfo info : activities) {
            // use built-in browser if possible
            if ("com.android.browser.BrowserActivity".equals(info.activityInfo.name)) {
                if (info.activityInfo.packageName != null) {
                    browserActivity = info.activityInfo.packageName + '/' + info.activityInfo.name;
                }
            }

            if ("com.android.chrome".equals(info.activityInfo.packageName)) {
                if (info.activityInfo.name != null) {
                    chromeActivity = info.activityInfo.packageName + '/' + info.activityInfo.name;
                }
            }
        }

        if (browserActivity != null) {
            return browserActivity;
        }

        if (chromeActivity != null) {
            return chromeActivity;
        }

        // The first entry is taken in the order queryIntentActivities returned.
        if (0 < activities.size()) {
            ResolveInfo info = activities.get(0);
            return info.activityInfo.packageName + '/' + info.activityInfo.name;
        }

        return "";
    }
}
