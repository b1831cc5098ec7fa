/*
 * Static helpers shared by the app's screens: toasts shown through ActionableToastManager,
 * layout-direction checks, keyboard detection, toolbar and status bar coloring, timeline colors
 * per data mode, label spans with app icons, activity starts with slide animations, unit
 * conversion and dialog display. Layout direction goes through a helper chosen once when the class
 * loads, either backed by reflection or returning false to every query. The network check and the
 * status bar height are each computed on the first call and cached in static fields, which are
 * never reset.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.opera.max.BoostApplication;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;
import com.opera.max.web.AppWhitelist;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.drarino.safedata.R;

import java.lang.reflect.Method;
import java.util.List;

public class UiUtils {
    /**
     * Created during class initialization, so the reflection lookups run once and every
     * isLayoutRtl and forceLayoutLtr call reuses the same implementation.
     */
    private static final LayoutDirectionHelper layoutDirectionHelper = createLayoutDirectionHelper();
    /**
     * Only meaningful once hasCheckedNetwork is true; the first answer is kept for the rest of the
     * process.
     */
    private static boolean networkConnected;
    private static boolean hasCheckedNetwork;

    /**
     * Guards statusBarHeight in the same way, so the reflective lookup in getStatusBarHeight runs
     * at most once.
     */
    private static boolean statusBarHeightResolved;
    private static int statusBarHeight;

    private interface LayoutDirectionHelper {
        boolean isLayoutDirectionRtl(Configuration config);

        boolean forceLayoutDirectionLtr(Configuration config);
    }

    /**
     * Looks up Configuration.getLayoutDirection and the RTL/LTR constants by reflection. If any
     * lookup throws, helper stays null and the fallback below answers false to both queries. The
     * do/while(false) runs its body exactly once.
     */
    private static LayoutDirectionHelper createLayoutDirectionHelper() {
        LayoutDirectionHelper helper = null;
        do {
            try {
                final Method layoutDirectionMethod = Configuration.class.getMethod("getLayoutDirection");
                final int rtlValue = View.class.getField("LAYOUT_DIRECTION_RTL").getInt(null);

                final int ltrFlag = Configuration.class.getField("SCREENLAYOUT_LAYOUTDIR_LTR").getInt(null);
                final int rtlFlag = Configuration.class.getField("SCREENLAYOUT_LAYOUTDIR_RTL").getInt(null);

                helper = new LayoutDirectionHelper() {
                    @Override
                    public boolean isLayoutDirectionRtl(Configuration config) {
                        try {
                            // An invocation failure is logged and treated as left-to-right.
                            return (int) layoutDirectionMethod.invoke(config) == rtlValue;
                        } catch (Throwable e) {
                            Logger.error("UiUtils", "isLayoutDirectionRTL error: ", e);
                            return false;
                        }
                    }

                    @Override
                    public boolean forceLayoutDirectionLtr(Configuration config) {
                        try {
                            // Clears the RTL bits before setting the LTR bits, because both flags
                            // live in the same layout-direction field of screenLayout. The given
                            // Configuration is changed in place.
                            config.screenLayout &= ~rtlFlag;
                            config.screenLayout |= ltrFlag;
                            return true;
                        } catch (Throwable e) {
                            Logger.error("UiUtils", "forceLayoutDirectionLTR error: ", e);
                            return false;
                        }
                    }
                };
            } catch (Throwable e) {
                // Ignore
            }
        } while (false);

        // Used when the reflective lookup failed, so direction is never reported as RTL and never
        // forced.
        if (helper == null) {
            helper = new LayoutDirectionHelper() {
                @Override
                public boolean isLayoutDirectionRtl(Configuration config) {
                    return false;
                }

                @Override
                public boolean forceLayoutDirectionLtr(Configuration config) {
                    return false;
                }
            };
        }

        return helper;
    }

    public static void showToast(Context context, String message, int duration) {
        // A line height of 0 makes adjustLineSpacing leave the spacing unchanged.
        showTextToast(context, message, TextView.BufferType.NORMAL, 0, duration);
    }

    public static void showTextToast(Context context, CharSequence text, TextView.BufferType bufferType,
                                     int fixNormalizedLineHeight, int duration) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; ActionableToastManager takes the finished view and handles
        // display and duration.
        View toastView = inflater.inflate(R.layout.v2_toast, null);
        TextView toastTextView = (TextView)toastView.findViewById(R.id.v2_toast_text);
        toastTextView.setText(text, bufferType);
        adjustLineSpacing(toastTextView, fixNormalizedLineHeight);
        ActionableToastManager manager = ActionableToastManager.getInstance(context);
        manager.showToast(toastView, duration);
    }

    public static boolean isVisible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    public static Drawable withGravity(Drawable drawable, int gravity, Resources resources) {
        // Any other drawable type is returned unchanged. A bitmap is rebuilt from its constant
        // state with the given resources, and the gravity is set on the new instance.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable.getConstantState().newDrawable(resources);
            bitmapDrawable.setGravity(gravity);
            drawable = bitmapDrawable;
        }
        return drawable;
    }

    public static boolean isNetworkConnected(Context context) {
        // The first caller's result is cached: true when ConnectivityManager reports a mobile
        // network entry at all, whether or not it is connected.
        if (!hasCheckedNetwork) {
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkConnected = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
            hasCheckedNetwork = true;
        }
        return networkConnected;
    }

    /**
     * Heuristic: the keyboard counts as shown when a running service whose class matches an
     * installed input method's service has more than one client bound. Null lists or any exception
     * give false.
     */
    public static boolean isKeyboardShown(Context context) {
        try {
            String[] inputMethodServiceNames = getInputMethodServiceNames(context);
            if (inputMethodServiceNames == null) {
                Logger.info("UiUtils", "No input method services detected");
                return false;
            }
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

            // Integer.MAX_VALUE asks for every running service so none is cut off.
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            if (services == null) {
                Logger.error("UiUtils", "Error in getting running services");
                return false;
            }

            for (ActivityManager.RunningServiceInfo serviceInfo: services) {
                for (String className: inputMethodServiceNames) {
                    if (className.equals(serviceInfo.service.getClassName())) {
                        if (serviceInfo.clientCount > 1) {
                            // The keyboard is up
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("UiUtils", "Error in detecting keyboard up", e);
        }

        return false;
    }

    private static String[] getInputMethodServiceNames(Context context) {
        // Returns null when the manager gives no list; otherwise one service class name per
        // installed input method, in list order.
        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodInfoList = inputManager.getInputMethodList();
        if (inputMethodInfoList == null) return null;

        String[] result = new String[inputMethodInfoList.size()];
        int index = 0;
        for (InputMethodInfo inputMethodInfo: inputMethodInfoList) {
            result[index++] = inputMethodInfo.getServiceName();
        }
        return result;
    }

    public static void adjustLineSpacing(TextView view, int fixNormalizedValue) {
        // Add the extra spacing needed to reach the requested line height
        if (fixNormalizedValue > 0 && fixNormalizedValue - view.getLineHeight() > 0) {
            view.setLineSpacing(
                    fixNormalizedValue - view.getPaint().getFontMetricsInt(null),
                    1.0f
            );
        }
    }

    public static boolean shouldShowTimelineHeader(Context context, TimelineDataMode dataMode) {
        // Mobile mode always shows the header. Any other mode hides it only when
        // isNetworkConnected and the VPN direct-mode-on-Wi-Fi setting are both true.
        switch(dataMode) {
            case Mobile:
                return true;

            default:
                return !isNetworkConnected(context) || !AppSettings.isVpnDirectModeOnWifi(context);
        }
    }

    public static void setupToolbar(android.support.v7.app.AppCompatActivity activity, Toolbar toolbar) {
        activity.setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar is expected
        // to be non-null here.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applyActionBarColors(
                activity,
                activity.getResources().getColor(R.color.v6_color_primary),
                activity.getResources().getColor(R.color.v6_color_primary_dark)
        );
    }

    @SuppressLint("NewApi")
	public static void applyActionBarColors(android.support.v7.app.AppCompatActivity activity, int actionBarColor, int statusColor) {
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(actionBarColor));
        // Window.setStatusBarColor exists only from API 21, hence the version guard and the NewApi
        // suppression.
        if (Settings2.isApi21OrLater) {
            activity.getWindow().setStatusBarColor(statusColor);
        }
    }

    public static void applyTimelineColors(android.support.v7.app.AppCompatActivity activity, TimelineDataMode dataMode) {
        applyActionBarColors(
                activity,
                getTimelineColor(activity, dataMode, false),
                getTimelineColor(activity, dataMode, true)
        );
    }

    /**
     * Mobile gets blue and every other mode teal; darkerVariant picks the primary_dark shade,
     * which applyTimelineColors uses for the status bar.
     */
    public static int getTimelineColor(Context context, TimelineDataMode dataMode, boolean darkerVariant) {
        int colorResId;
        if (darkerVariant) {
            colorResId = (dataMode == TimelineDataMode.Mobile)?
                    R.color.v2_material_blue_primary_dark:
                    R.color.v2_material_teal_primary_dark;
        } else {
            colorResId = (dataMode == TimelineDataMode.Mobile)?
                    R.color.v2_material_blue_primary:
                    R.color.v2_material_teal_primary;
        }
        return context.getResources().getColor(colorResId);
    }

    public static int resolveAlignmentSign(int layoutDirection, Layout.Alignment alignment) {
        // ALIGN_NORMAL gives -1 in LTR and 1 in RTL, ALIGN_OPPOSITE gives the reverse, and
        // ALIGN_CENTER gives 0.
        switch (alignment) {
            case ALIGN_NORMAL:
                return layoutDirection == View.LAYOUT_DIRECTION_RTL? 1: -1;
            case ALIGN_OPPOSITE:
                return layoutDirection == View.LAYOUT_DIRECTION_RTL? -1: 1;
            case ALIGN_CENTER:
                return 0;
            // Any other Alignment constant lands here: ALIGN_RIGHT gives -1 and any other name
            // gives 1.
            default:
                if ("ALIGN_RIGHT".equals(alignment.toString())) {
                    // Compared by name rather than by constant
                    return -1;
                } else {
                    return 1;
                }
        }
    }

    public static boolean isLayoutRtl(Configuration config) {
        return layoutDirectionHelper.isLayoutDirectionRtl(config);
    }

    public static boolean forceLayoutLtr(Configuration config) {
        return layoutDirectionHelper.forceLayoutDirectionLtr(config);
    }

    public static void animateSlideForward(Activity activity) {
        // Call right after startActivity or finish so the override applies to that transition;
        // startActivityForward and startActivityBack follow this order.
        activity.overridePendingTransition(R.anim.slide_in_end_to_start, R.anim.slide_out_end_to_start);
    }

    public static void animateSlideBack(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_start_to_end, R.anim.slide_out_start_to_end);
    }

    public static void disableTransition(Activity activity) {
        // Zero resource ids request no enter or exit animation.
        activity.overridePendingTransition(0, 0);
    }

    public static boolean isPortrait(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isTablet(Resources resources) {
        // Read from a boolean resource, so the answer follows whichever resource qualifiers match
        // the device.
        return resources.getBoolean(R.bool.v2_isTablet);
    }

    public static String withApproxPrefix(int uid, String value) {
        // Prefixes "≈" only to a non-empty value whose uid AppWhitelist reports as active. For
        // example, "12 MB" becomes "≈12 MB"; null, empty or other uids are returned as given.
        if (!StringUtils.isEmpty(value) && AppWhitelist.getInstance().isActiveUid(uid)) {
            value = "\u2248" + value;
        }
        return value;
    }

    public static CharSequence decorateCountSpan(Context context, ApplicationManager.AppEntry appInfo,
                                                  CharSequence domainsCountText, int spanStart, int spanLength,
                                                  int iconSizePixels) {
        // Invalid input returns the text unchanged; the range [spanStart, spanStart + spanLength)
        // must lie inside the text.
        if (appInfo  == null || domainsCountText == null || spanStart < 0
                || spanLength < 0 || spanStart + spanLength > domainsCountText.length()) {
            return domainsCountText;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(domainsCountText);

        // With an icon, the range becomes two no-break spaces plus the label. For example,
        // spanStart 4 and label "Mail" make the bold span cover 6..10 and the icon image cover
        // 4..5, so the first space is drawn as the icon.
        if (iconSizePixels > 0) {
            String paddedDomainsCountText = "\u00A0\u00A0" + appInfo.getLabel();
            builder.replace(spanStart, spanStart + spanLength, paddedDomainsCountText);
            builder.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    spanStart + "\u00A0\u00A0".length(),
                    spanStart + paddedDomainsCountText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            // A one-entry cache is created only for this lookup and then released. The icon is
            // copied through its constant state first, so the span gets a separate drawable whose
            // bounds can be set to iconSizePixels.
            IconCache iconCache = new IconCache(context, 1);
            Drawable drawable = iconCache.getIcon(appInfo.getUid()).getConstantState().newDrawable(context.getResources());
            iconCache.release();

            drawable.setBounds(new Rect(0, 0, iconSizePixels, iconSizePixels));
            builder.setSpan(new StringUtils.PaddedImageSpan(drawable, 0),
                    spanStart, spanStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Without an icon, the range is replaced by the bare label in bold.
            String domainsCountStrippedText = appInfo.getLabel();
            builder.replace(spanStart, spanStart + spanLength, domainsCountStrippedText);
            builder.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    spanStart,
                    spanStart + domainsCountStrippedText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        return builder;
    }

    /**
     * Unwraps the ContextWrapper chain until an Activity is found. Returns null for a null
     * context, or when the chain ends in a context that is neither an Activity nor a wrapper, such
     * as the application context.
     */
    public static Activity getActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper)context).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }

    public static void startActivityForward(Context context, Intent intent) {
        context.startActivity(intent);
        // The slide is applied only when the context leads to an Activity; otherwise the activity
        // starts with the default transition.
        Activity activity = getActivity(context);
        if (activity != null) {
            animateSlideForward(activity);
        }
    }

    public static void startActivityBack(Context context, Intent intent) {
        context.startActivity(intent);
        Activity activity = getActivity(context);
        if (activity != null) {
            animateSlideBack(activity);
        }
    }

    public static int getStatusBarHeight() {
        // Cached after the first call; later calls skip the reflection entirely.
        if (statusBarHeightResolved) {
            return statusBarHeight;
        }

        int heightId = 0;
        try {
            // Reads the platform's internal status_bar_height dimension through reflection and
            // resolves it with the application's resources. Any failure falls back to 25 dp.
            Class<?> statusBarClassType = Class.forName("com.android.internal.R$dimen");
            Object statusBarObject = statusBarClassType.newInstance();
            heightId = (Integer)statusBarClassType.getField("status_bar_height").get(statusBarObject);
            statusBarHeight = BoostApplication.getAppContext().getResources().getDimensionPixelSize(heightId);
        } catch (Exception ignored) {
            statusBarHeight = dpToPx(25.0f);
        }
        statusBarHeightResolved = true;
        return statusBarHeight;
    }

    public static int dpToPx(float dp) {
        // System display metrics are used rather than a particular context's, and the cast
        // truncates. For example, 25 dp at density 2.625 is 65.625, which becomes 65 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int spToPx(float dp) {
        // The argument is treated as sp, so the user's font scale is applied on top of density.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int getDialogWidth() {
        // 90% of the shorter screen side, for example 1080 × 1920 gives 972.
        return (int)(Math.min(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight()) * 0.9f);
    }

    public static void showDialog(android.support.v4.app.FragmentManager fragmentManager, android.support.v4.app.DialogFragment dialog) {
        showDialogWithTag(fragmentManager, dialog, "dialog");
    }

    public static void showDialogWithTag(android.support.v4.app.FragmentManager fragmentManager,
                                         android.support.v4.app.DialogFragment dialog,
                                         String tag
    ) {
        // Any fragment with the same tag is removed in the same transaction the dialog is shown
        // in, so at most one dialog per tag stays attached.
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        android.support.v4.app.Fragment prev = fragmentManager.findFragmentByTag(tag);
        if (prev != null) {
            transaction.remove(prev);
        }
        try {
            // show commits the transaction; an IllegalStateException, such as one raised after the
            // activity's state has been saved, is swallowed and no dialog appears.
            dialog.show(transaction, tag);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Uses absolute LEFT/RIGHT rather than START/END: text is aligned right in LTR and left in
     * RTL, vertically centered. Below API 17 it is always aligned right.
     */
    public static final class TextGravity {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public static void setGravityByLayoutDirection(TextView view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (view.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
            } else {
                view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        }
    }

    public static String formatCount(Context context, int count, int maxCount) {
        // A count equal to maxCount is still shown as a number. For example, 120 with max 99 gives
        // the v6_count_more string.
        return count > maxCount ? context.getString(R.string.v6_count_more) : String.valueOf(count);
    }
}
