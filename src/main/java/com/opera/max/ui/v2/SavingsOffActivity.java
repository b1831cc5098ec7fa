/*
 * Asks the user whether to keep savings off on mobile. launch() opens the dialog only while
 * VPN_DIRECT_MODE_ON_MOBILE is set, "turn on" clears that setting, and closing the dialog logs
 * whether the setting ended up cleared.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v2.dialogs.DialogActivityBase;
import com.opera.max.util.StatisticsTracker;
import com.drarino.safedata.R;

public class SavingsOffActivity extends DialogActivityBase {

    /**
     * Returns true exactly when the dialog was started. When the setting is clear, nothing is
     * shown.
     */
    public static boolean launch(Context context) {
        boolean blocked = Settings2.getInstance(context).getBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
        if (blocked) {
            Intent intent = new Intent(context, SavingsOffActivity.class);
            context.startActivity(intent);
        }
        return blocked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.v2_label_savings_are_off_part1));
        setOkText(getString(R.string.v2_turn_on));
        setCancelText(getString(R.string.v2_keep_off));
        // Touches outside the dialog do not close it, so the user must choose a button.
        setFinishOnTouchOutside(false);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.v2_dialog_savings_off, parent, false);
    }

    @Override
    protected void onOK() {
        // The setting is cleared before super.onOK runs, so it is already off by the time the base
        // class finishes.
        Settings2.getInstance(this).setBooleanSetting(
                Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, false);
        super.onOK();
    }

    @Override
    protected void onDestroy() {
        // Reads the setting at teardown, whichever way the dialog closed. Still set logs DENIED;
        // cleared logs ALLOWED.
        StatisticsTracker.Outcomes.AccessResult accessResult =
                Settings2.getInstance(this).getBooleanSetting(
                        Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE) ?
                        StatisticsTracker.Outcomes.AccessResult.DENIED :
                        StatisticsTracker.Outcomes.AccessResult.ALLOWED;

        StatisticsTracker.logUiActionWithDimension(
                getApplicationContext(),
                StatisticsTracker.EventName.SAVINGS_OFF_PAGE_DISPLAYED,
                StatisticsTracker.DimensionKey.USER_ACTION, accessResult.name());

        super.onDestroy();
    }
}
