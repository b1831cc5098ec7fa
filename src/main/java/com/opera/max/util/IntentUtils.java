/*
 * Wraps Android intent launches for viewing a URL, sharing text or an image, launching an
 * installed app and opening a store page. An ActivityNotFoundException from a start call is caught
 * and shown as a short v2_action_error toast instead of being thrown. The share helpers take their
 * text from string resources and fill in an operator name. That name is chosen in order from the
 * active passes, then the current co-branding, then a default resource.
 */
package com.opera.max.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.opera.max.OperatorBranding;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.pass.OperatorInfo;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassManager;
import com.drarino.safedata.R;

/**
 * Intent utilities suitable for V2
 */
public class IntentUtils {

    /**
     * FLAG_ACTIVITY_NEW_TASK is always ORed with the caller's flags, so the intent can be started
     * from a non-Activity context.
     */
    public static void viewUrl(Context context, String url, int flags) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The subject and message go in the standard extras, and the intent is wrapped in a chooser
     * titled with title. When no handler is found, the error is printed and a toast is shown.
     */
    public static void shareText(Context context, String title ,String shareSubject, String shareMessage) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        i.putExtra(Intent.EXTRA_TEXT, shareMessage);
        i.setType("text/plain");
        try {
            context.startActivity(Intent.createChooser(i, title));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The operator name is the single format argument of the v2_share_app_pass_text resource.
     */
    public static void shareAppPass(Context context) {
        String operator = getOperatorOrDefault(context);
        shareText(context,
                context.getString(R.string.v2_share_with),
                context.getString(R.string.v2_share_app_pass_title),
                String.format(context.getString(R.string.v2_share_app_pass_text), operator));
    }

    /**
     * The pass's own shareMessage wins; a built one is used only when it is empty. The pass name
     * is the share subject.
     */
    public static void shareSpecificApp(Context context, Pass pass) {
        String shareMessage = StringUtils.isEmpty(pass.shareMessage) ?
                buildSpecificAppPassText(context, pass) : pass.shareMessage;
        shareText(context,
                context.getString(R.string.v2_share_with),
                pass.name,
                shareMessage);
    }
    
    private static String buildSpecificAppPassText(Context context, Pass pass) {
        String operator = getOperatorOrDefault(context);
        return String.format(context.getString(R.string.v2_share_specific_app_pass_text), pass.name, operator);
    }

    /**
     * Fallback order: the operator name from the active passes, then the co-branding operator
     * name, then the v2_share_app_pass_default_operator string. Each candidate is used only if
     * StringUtils.isEmpty says it is not empty.
     */
    private static String getOperatorOrDefault(Context context) {
        OperatorInfo operator = PassManager.getInstance(context).getActivePasses();
        OperatorBranding branding = CobrandingManager.currentCoBranding(context);
        String operatorName = operator.getOperatorName();
        if (!StringUtils.isEmpty(operatorName)) {
            return operatorName;
        }
        operatorName = branding.getOperatorName(null);
        if (!StringUtils.isEmpty(operatorName)) {
            return operatorName;
        }
        return context.getString(R.string.v2_share_app_pass_default_operator);
    }

    /**
     * Like shareText, but it attaches imageUri as a JPEG stream and starts in a new task. The
     * message is also put under the extra key "Kdescription".
     */
    public static void shareImage(Context context, String title, Uri imageUri,
            String shareSubject, String shareMessage) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        i.putExtra(Intent.EXTRA_TEXT, shareMessage);
        i.putExtra("Kdescription", shareMessage);
        i.putExtra(Intent.EXTRA_STREAM, imageUri);
        i.setType("image/jpeg");
        try {
            context.startActivity(Intent.createChooser(i, title));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get on Intent for the given package name.
     * choose the activity which handle MAIN and LAUNCHER
     * 
     * @param packageName
     *            the package name of app
     * @return Intent or null if no intent for the package
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        // Returns null when packageName is null or the package manager has no launch intent for
        // it. setFlags replaces any flags already on the intent with NEW_TASK alone.
        Intent intent = null;
        if (packageName != null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        return intent;
    }

    /**
     * Open market by the package name.
     * If no android market find open market using https
     */
    public static void openMarket(Context context, String packageName) {
        boolean success = false;
        Intent actionIntent;
        String url = "market://details?id=" + packageName;
        actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The market URI is started only if some activity resolves it, so a device without a
        // market app goes straight to the web page.
        if (actionIntent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(actionIntent);
                success = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }

        if (!success) {
            url = "https://play.google.com/store/apps/details?id=" + packageName;
            actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                context.startActivity(actionIntent);
                success = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
        }
    }

}
