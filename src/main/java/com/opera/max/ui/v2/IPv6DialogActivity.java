/*
 * Dialog warning that IPv6 is on while not supported, offering the APN settings or keeping IPv6.
 * Unless the intent was marked through AppFlags, as startNewTask does, the activity closes itself
 * when IPv6 turns off, a forced update is required, VPN is not allowed or VPN consent is still
 * needed; a marked instance stays open. It listens to Ipv6Manager from create to destroy and to
 * Settings2 only while resumed.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.ui.v2.dialogs.DialogActivityBase;
import com.opera.max.web.ForceUpdateManager;
import com.opera.max.web.Ipv6Manager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnUtils;
import com.drarino.safedata.R;

public class IPv6DialogActivity extends DialogActivityBase implements Ipv6Manager.OnIpv6StateListener {

    public static void launch(Context context) {
        Intent intent = new Intent(context, IPv6DialogActivity.class);
        context.startActivity(intent);
    }

    public static void startNewTask(Context context) {
        Intent intent = new Intent(context, IPv6DialogActivity.class);
        AppFlags.handleIntent(intent);
        context.startActivity(intent);
    }

    private boolean forced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.v2_ipv6_not_supported_title));
        setOkText(getString(R.string.v2_go_to_settings));
        setCancelText(getString(R.string.v2_ipv6_not_supported_button_text_keep_ipv6_on));

        forced = AppFlags.shouldHandleIntent(getIntent());

        if (!forced) {
            setFinishOnTouchOutside(false);
        }

        Ipv6Manager.getInstance(this)
                .addListener(this);

        // Checked after the listener is added, so a non-forced dialog closes at once when IPv6 is
        // already off instead of waiting for a change.
        if (!forced && !Ipv6Manager.getInstance(this)
                .isIpv6Enabled()) {
            finish();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.v2_dialog_ipv6_enabled, container, false);

        // From API 19 on, the first line shows different wording.
        int resId = Settings2.isApi19OrLater ? R.string.v2_ipv6_not_supported_line1_kitkat :
                R.string.v2_ipv6_not_supported_line1_disabled;

        ((TextView) view.findViewById(R.id.v2_dialog_ipv6_line1)).setText(resId);

        return view;
    }

    @Override
    protected void onOK() {
        // Opens the APN settings and then lets the base class complete the OK action.
        startActivity(new Intent(Settings.ACTION_APN_SETTINGS));

        super.onOK();
    }

    @Override
    protected void onCancel() {
        // Without the mark, cancelling mutes the IPv6 warning in Ipv6Manager; with it, the
        // activity finishes before the base handling.
        if (!forced) {
            Ipv6Manager.getInstance(this).setMuted(true);
        } else {
            finish();
        }

        super.onCancel();
    }

    @Override
    protected void onDestroy() {
        Ipv6Manager.getInstance(this)
                .removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added here and removed in onPause, so the listener is only active while the dialog is in
        // front.
        Settings2.getInstance(this).addListener(networkListener);

        boolean stopShowing = ForceUpdateManager.isForceUpdateRequired();

        // The dialog is not needed when VPN is not allowed, still needs consent, or a forced update
        // is required.
        if (!VpnStateManager.isAllowed() || VpnUtils.needsVpnConsent(this)) {
            stopShowing = true;
        }

        // The conditions are computed for both kinds, but only a non-forced dialog closes because
        // of them.
        if (!forced && stopShowing) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Settings2.getInstance(this).removeListener(networkListener);
    }

    @Override
    public void onBackPressed() {

        // Without the mark, back moves the task to the background and keeps the dialog; with it,
        // back closes the dialog normally.
        if (!forced) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any boolean setting change rechecks whether a forced update is now required and closes a
     * non-forced dialog if so.
     */
    private final Settings2.NoOpListener networkListener = new Settings2.NoOpListener() {
        @Override
        public void onBooleanChanged(Settings2.BooleanSetting setting, boolean newValue) {
            if (!forced && ForceUpdateManager.isForceUpdateRequired()) {
                finish();
            }
        }
    };

    @Override
    public void onIpv6StateChanged(boolean enabled) {
        // IPv6 turning off ends a non-forced dialog; a forced one stays until the user acts.
        if (!forced && !enabled) {
            IPv6DialogActivity.this.finish();
        }
    }
}
