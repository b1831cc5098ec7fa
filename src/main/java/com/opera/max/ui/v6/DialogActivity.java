package com.opera.max.ui.v6;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.opera.max.BoostApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one dialog fragment from anywhere in the app, services included: show starts this
 * activity with the dialog's class, arguments and tag, and dismiss closes the dialogs shown under a
 * tag. The activity finishes when its dialog goes.
 */
public class DialogActivity extends AppCompatActivity {
    private static final String EXTRA_CLASS = "dialog_class";
    private static final String EXTRA_ARGS = "dialog_args";
    private static final String EXTRA_TAG = "dialog_tag";

    /**
     * Live instances, added in onCreate and removed in onDestroy, so dismiss can reach dialogs in
     * any of them.
     */
    private static final List<DialogActivity> sActivities = new ArrayList<DialogActivity>();

    private final FragmentManager.FragmentLifecycleCallbacks mDialogCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                    // Any dialog fragment of this activity being destroyed ends the activity. The
                    // isFinishing check avoids a second finish.
                    if (f instanceof DialogFragment && !isFinishing()) {
                        finish();
                    }
                }
            };

    public static void show(Class dialogClass) {
        // The tag defaults to the class name, so dismiss with that name closes the dialog.
        show(dialogClass, null, dialogClass.getName());
    }

    public static void show(Class dialogClass, Bundle args, String tag) {
        // The application context with FLAG_ACTIVITY_NEW_TASK lets callers without an activity,
        // such as services, show a dialog.
        Context context = BoostApplication.getAppContext();
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRA_CLASS, dialogClass.getName());
        intent.putExtra(EXTRA_ARGS, args);
        intent.putExtra(EXTRA_TAG, tag);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void dismiss(String tag) {
        // Iterates over a copy, since the list can change while dialogs are dismissed.
        for (DialogActivity activity : new ArrayList<DialogActivity>(sActivities)) {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // dismissAllowingStateLoss works even after the activity has saved its state.
            if (dialog instanceof DialogFragment) {
                ((DialogFragment) dialog).dismissAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivities.add(this);
        // Non-recursive, so only fragments of this manager, not their children, are watched.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(mDialogCallbacks, false);
        // After a restart the fragment manager brings the dialog back by itself.
        if (savedInstanceState == null && !showDialog(getIntent())) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        sActivities.remove(this);
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(mDialogCallbacks);
        super.onDestroy();
    }

    private boolean showDialog(Intent intent) {
        try {
            // Any failure, such as an unknown class, a class that is not a DialogFragment, or no
            // public no-argument constructor, returns false so onCreate finishes the activity.
            DialogFragment dialog = (DialogFragment) Class.forName(intent.getStringExtra(EXTRA_CLASS)).newInstance();
            dialog.setArguments(intent.getBundleExtra(EXTRA_ARGS));
            dialog.show(getSupportFragmentManager(), intent.getStringExtra(EXTRA_TAG));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
