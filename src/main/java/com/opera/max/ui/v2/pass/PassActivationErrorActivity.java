/*
 * Shows an activation error message that names a pass title and closes on its button. Without a
 * title it finishes at once without showing any content. finish disables the closing transition.
 */
package com.opera.max.ui.v2.pass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

public class PassActivationErrorActivity extends Activity {

    private static final String EXTRA_PASS_TITLE = "com.opera.max.ui.v2.pass.PassActivationErrorActivity.pass_title";

    /**
     * NEW_TASK is always added so any context can launch it; launch failures are swallowed.
     */
    public static void start(Context context, String passTitle) {
        Intent intent = new Intent(context, PassActivationErrorActivity.class);
        intent.putExtra(EXTRA_PASS_TITLE, passTitle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable t) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String passTitle = null;
        Intent intent = getIntent();
        if (intent != null) {
            passTitle = intent.getStringExtra(EXTRA_PASS_TITLE);
        }
        // A missing or empty title finishes before any content view is set, so nothing is shown.
        if (StringUtils.isEmpty(passTitle)) {
            finish();
        } else {
            setContentView(R.layout.v2_pass_activation_dialog_error);
            TextView messageView = (TextView) findViewById(R.id.v2_pass_activation_error_message);
            // The title is inserted into the formatted error string.
            messageView.setText(getString(R.string.v2_app_pass_activation_error_message, passTitle));
            View buttonView = findViewById(R.id.v2_pass_activation_error_button);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.disableTransition(this);
    }
}
