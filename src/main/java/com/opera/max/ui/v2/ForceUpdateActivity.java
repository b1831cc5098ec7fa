/*
 * Shows the update prompt as its own activity and sends the user to the app's store listing.
 * startIfRequired opens it only when ForceUpdateManager requires an update, while start always
 * opens it and marks the intent through AppFlags; onCreate reads that mark back into forced, which
 * decides how back presses behave. Each choice is logged through StatisticsTracker.
 */
package com.opera.max.ui.v2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.opera.max.util.StatisticsTracker;
import com.opera.max.web.ForceUpdateManager;
import com.drarino.safedata.R;

public class ForceUpdateActivity extends BaseActivity {

    /**
     * Returns whether the prompt was launched, so a caller can stop its own flow when it was.
     */
    public static boolean startIfRequired(Context context) {
        if (ForceUpdateManager.isForceUpdateRequired()) {
            Intent intent = new Intent(context, ForceUpdateActivity.class);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ForceUpdateActivity.class);
        AppFlags.handleIntent(intent);
        context.startActivity(intent);
    }

    private boolean forced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only intents marked through AppFlags.handleIntent, as start does, make this true.
        forced = AppFlags.shouldHandleIntent(getIntent());

        if (!forced) {
            // Without the mark, touches outside the window do not close the prompt.
            setFinishOnTouchOutside(false);
        }

        setContentView(R.layout.v2_dialog_force_update);

        final String packageName = getPackageName();

        final Button updateButton = (Button) findViewById(R.id.v2_force_update_button);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                recordUserChoice(StatisticsTracker.Outcomes.PromptChoice.AGREED);

                // update
                try {
                    // The market URI opens the store app; when no activity handles it, the store
                    // web page is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        // Without the mark, back counts as postponing and sends the task to the background rather
        // than finishing, so the prompt stays; with it, back closes the prompt normally.
        if (!forced) {

            recordUserChoice(StatisticsTracker.Outcomes.PromptChoice.POSTPONED);

            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    private void recordUserChoice(StatisticsTracker.Outcomes.PromptChoice choice) {
        StatisticsTracker.logUiActionWithDimension(getApplicationContext(),
                StatisticsTracker.EventName.FORCE_UPDATE_REQUESTED,
                StatisticsTracker.DimensionKey.USER_ACTION,
                choice.name());
    }
}
