package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.opera.max.OperatorBranding;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.ui.v6.SingleFragmentActivity;
import com.opera.max.util.StringUtils;

/**
 * Full-screen page that introduces the operator's co-branding, hosting FirstRunCobrandFragment
 * with its finish button.
 */
public class CobrandActivity extends SingleFragmentActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, CobrandActivity.class));
        UiUtils.animateSlideForward(activity);
    }

    /**
     * Shows the page once per operator: only when a co-branding with an operator name is active
     * and that operator's page was not shown before. Returns whether it was shown.
     */
    public static boolean showIfNeeded(Activity activity) {
        OperatorBranding branding = CobrandingManager.currentCoBranding(activity);
        // Without an operator name there is nothing to record, so the page is never shown.
        String operator = branding != null ? branding.getOperatorName(null) : null;
        if (operator == null) {
            return false;
        }
        Settings2.StringPref shownOperator = Settings2.getInstance(activity).cobrandShownOperator;
        // When nothing has been stored yet, the comparison fails and the page is shown.
        if (StringUtils.equalsNullSafe(operator, shownOperator.get())) {
            return false;
        }
        // The operator is recorded before the page starts, so the page counts as shown even if the
        // user leaves at once. A different operator later shows it again.
        shownOperator.set(operator);
        start(activity);
        return true;
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new FirstRunCobrandFragment();
    }
}
