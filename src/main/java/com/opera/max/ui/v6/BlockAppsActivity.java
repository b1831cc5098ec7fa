package com.opera.max.ui.v6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.opera.max.ui.v2.BlockAppsFragment;
import com.opera.max.ui.v2.UiUtils;

/**
 * Screen that blocks apps, hosting one BlockAppsFragment by mode: 0 savings blocking, 1 mobile
 * data, 2 Wi-Fi, 3 background data. Extras given at start stay on the intent, where the fragments
 * read them.
 */
public class BlockAppsActivity extends SingleFragmentActivity {
    private static final String EXTRA_MODE = "com.opera.max.ui.v6.BlockAppsActivity.mode";

    public static final int MODE_SAVINGS = 0;
    public static final int MODE_MOBILE = 1;
    public static final int MODE_WIFI = 2;
    public static final int MODE_BACKGROUND = 3;

    public static void start(Context context, int mode) {
        startWithExtras(context, mode, null);
    }

    public static void start(Context context, int mode, Bundle args) {
        startWithExtras(context, mode, args);
    }

    /**
     * Extras are copied before the mode is put, so a mode key inside extras is replaced by the
     * mode argument.
     */
    public static void startWithExtras(Context context, int mode, Bundle extras) {
        Intent intent = new Intent(context, BlockAppsActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_MODE, mode);
        // An activity context gets the forward slide. Any other context, such as a service or the
        // application, needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        Activity activity = UiUtils.getActivity(context);
        if (activity != null) {
            activity.startActivity(intent);
            UiUtils.animateSlideForward(activity);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Opens the screen from a view or card, whose context need not be an activity. */
    public static void open(Context context, int mode) {
        start(context, mode);
    }

    /** The mode of the intent; an intent without one opens mobile data blocking. */
    private static int getMode(Intent intent) {
        return intent != null ? intent.getIntExtra(EXTRA_MODE, MODE_MOBILE) : MODE_MOBILE;
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        switch (getMode(getIntent())) {
            case MODE_SAVINGS:
                return new BlockAppsFragment.SavingsBlockAppsFragment();
            case MODE_WIFI:
                return new BlockAppsFragment.WifiBlockAppsFragment();
            case MODE_BACKGROUND:
                return new BlockAppsFragment.BackgroundBlockAppsFragment();
            case MODE_MOBILE:
            // Unknown mode values fall back to mobile data blocking, the same as a missing mode.
            default:
                return new BlockAppsFragment.MobileBlockAppsFragment();
        }
    }

    @Override
    public void finish() {
        // The back slide runs after finish so it matches the forward slide used at start.
        super.finish();
        UiUtils.animateSlideBack(this);
    }
}
