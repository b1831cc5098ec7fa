package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry. It shows no screen of its own: on first run it opens the introduction,
 * otherwise the main screen, handing on the extras and data it was started with (the
 * "com.opera.max.mad" action code and the like), and then finishes.
 */
public class DrarinoStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A notification that opened the app asks for itself to be removed.
        if (intent != null && intent.hasExtra("CANCLE_NOTIFICATION_ID")) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The default 0 is never used: the extra was checked to be present.
            manager.cancel(intent.getIntExtra("CANCLE_NOTIFICATION_ID", 0));
        }

        // When the introduction is shown instead, the main screen is not started and the extras
        // and data are not passed on.
        if (!IntroductionActivity.showIfFirstRun(this)) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            if (intent != null) {
                if (intent.getExtras() != null) {
                    mainIntent.putExtras(intent.getExtras());
                }
                // getData() may be null; the main screen then gets no data.
                mainIntent.setData(intent.getData());
            }
            // An existing main screen is brought forward and gets the extras through onNewIntent.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mainIntent);
        }
        // Reached on every path, so this activity never stays on the back stack.
        finish();
    }
}
