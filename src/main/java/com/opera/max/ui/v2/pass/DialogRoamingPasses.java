/*
 * Dialog-style activity that tells the user passes will not work while roaming. If an optional
 * pass id resolves (active passes, then available ones, then a default pass for id "1"), the text
 * names that pass and a button opens the my-passes screen. Otherwise generic text is shown and
 * that button is hidden. The second button only closes, and finish disables the transition.
 */
package com.opera.max.ui.v2.pass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.pass.Pass;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.StateLoader;
import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.web.AppIntents;
import com.drarino.safedata.R;

public class DialogRoamingPasses extends BaseActivity {

    private static final String EXTRA_PASS_ID = "com.opera.max.ui.v2.pass.DialogRoamingPasses.EXTRA_PASS_ID";

    public static void start(Context context) {
        start(context, null);
    }

    /**
     * Non-activity contexts need NEW_TASK and also keep the dialog out of history and recents; an
     * empty id is not stored, and launch failures are swallowed.
     */
    public static void start(Context context, String passId) {
        Intent intent = new Intent(context, DialogRoamingPasses.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        if (!StringUtils.isEmpty(passId)) {
            intent.putExtra(EXTRA_PASS_ID, passId);
        }
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_dialog_roaming);

        Pass pass = null;
        Intent intent = getIntent();
        if (intent != null) {
            String passId = intent.getStringExtra(EXTRA_PASS_ID);
            if (!StringUtils.isEmpty(passId)) {
                PassManager passManager = PassManager.getInstance(this);
                pass = passManager.getActivePasses().getPassesById().get(passId);
                if (pass == null) {
                    pass = passManager.getAvailablePasses().getPassesById().get(passId);
                    // The id is already known non-empty here, so only "1" reaches the default
                    // pass.
                    if (pass == null && "1".equals(passId)) {
                        pass = Pass.createDefault(this, StateLoader.getLocale());
                    }
                }
            }
        }

        TextView title = (TextView) findViewById(R.id.v2_dialog_roaming_title);
        TextView message = (TextView) findViewById(R.id.v2_dialog_roaming_message);
        Button startButton = (Button) findViewById(R.id.v2_dialog_roaming_button_start);
        // With a pass, the start button is relabelled and wired; without one it is removed from
        // the layout.
        if (pass != null) {
            title.setText(getString(R.string.v2_pass_disabled, pass.name));
            message.setText(R.string.v2_pass_wont_work_while_roaming);
            startButton.setText(R.string.v2_tab_title_my_passes);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target screen is started first, then this dialog closes.
                    startActivity(AppIntents.buildIntentCode5(DialogRoamingPasses.this));
                    finish();
                }
            });
        } else {
            title.setText(R.string.v2_passes_disabled);
            message.setText(R.string.v2_passes_wont_work_while_roaming);
            startButton.setVisibility(View.GONE);
        }

        Button endButton = (Button) findViewById(R.id.v2_dialog_roaming_button_end);
        endButton.setText(R.string.v2_ok_got_it);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.disableTransition(this);
    }
}
