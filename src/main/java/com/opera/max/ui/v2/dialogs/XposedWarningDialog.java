/*
 * Shows a one-time warning dialog when the Xposed bridge class can be loaded, titled and worded
 * from string resources. Its cancel action is relabelled as help: onCancel opens a help page and
 * then runs the base cancel handling. A listener given to showIfNeeded is notified after each
 * dismissal.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v6.dialogs.SingleTextDialog;
import com.opera.max.util.IntentUtils;
import com.drarino.safedata.R;

public class XposedWarningDialog extends SingleTextDialog {

    public interface XposedDismissListener {
        void onDismissed2();
    }

    private XposedDismissListener dismissListener;

    /**
     * Shows the dialog only if appenseconds is below 500, the bridge class loads, and no fragment
     * with this tag is already present, so repeated calls never stack dialogs. The listener is set
     * before show so that dismissal reaches it. Returns whether a dialog was shown.
     */
    public static boolean showIfNeeded(FragmentActivity activity, long appenseconds, XposedDismissListener dismissListener) {
        if (appenseconds < 500 && isXposedInstalled() && activity.getSupportFragmentManager().findFragmentByTag("XposedWarningDialog") == null) {
            XposedWarningDialog dialog = new XposedWarningDialog();
            dialog.setDismissListener(dismissListener);
            dialog.show(activity.getSupportFragmentManager(), "XposedWarningDialog");
            return true;
        }
        return false;
    }

    public static void show(FragmentActivity activity) {
        new XposedWarningDialog().show(activity.getSupportFragmentManager(), "XposedWarningDialog");
    }

    private static boolean isXposedInstalled() {
        try {
            // The class is looked up without being initialized, and any Throwable (class not
            // found, linkage error) means not installed.
            Class.forName("de.robv.android.xposed.XposedBridge", false, ClassLoader.getSystemClassLoader());
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    public void setDismissListener(XposedDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Base dismissal runs first; without a listener nothing else happens.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed2();
        }
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        View content = super.createContent(inflater, container);
        setTitle(getString(R.string.v2_dialog_xposed_warning_title));
        hideCancelButton();
        return content;
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.v2_dialog_xposed_warning_message);
    }

    @Override
    protected String getCancelLabel() {
        return getString(R.string.v2_pref_help_header);
    }

    @Override
    protected void onCancel() {
        Context context = getActivity();
        // The help page is opened from the hosting activity before the base cancel handling runs.
        IntentUtils.viewUrl(context, "http://help.example/faq2.html", 0);
        super.onCancel();
    }
}
