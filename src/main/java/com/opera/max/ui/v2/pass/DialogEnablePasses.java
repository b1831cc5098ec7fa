/*
 * Dialog-style activity that asks the user to enable passes, with a connect button that starts
 * another screen and a later button that closes. An optional pass id is resolved from active
 * passes, then available ones, and id "1" alone falls back to a default pass for the current
 * locale. When a pass is found, the title names it and its small icon is shown, loaded
 * asynchronously through the icon cache if not cached yet. The listener registered for that load
 * is removed on destroy.
 */
package com.opera.max.ui.v2.pass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.pass.Pass;
import com.opera.max.pass.PassIconCache;
import com.opera.max.pass.PassIconSet;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.StateLoader;
import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.web.AppIntents;
import com.drarino.safedata.R;

public class DialogEnablePasses extends BaseActivity {

    private static final String EXTRA_PASS_ID = "com.opera.max.ui.v2.pass.DialogEnablePasses.EXTRA_PASS_ID";

    private Pass pass;
    private ImageView passIconView;
    /**
     * Tracks its own registration state so adds and removes on the icon cache stay paired.
     */
    private final PassIconListener passIconListener = new PassIconListener();

    public static void start(Context context) {
        start(context, null);
    }

    /**
     * An empty id leaves the extra absent. Non-activity contexts need NEW_TASK, and the dialog is
     * also kept out of history and recents; launch failures are swallowed.
     */
    public static void start(Context context, String passId) {
        Intent intent = new Intent(context, DialogEnablePasses.class);
        if (!StringUtils.isEmpty(passId)) {
            intent.putExtra(EXTRA_PASS_ID, passId);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_dialog_enable_passes);

        Button connectButton = (Button) findViewById(R.id.v2_dialog_enable_passes_button_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AppIntents.buildIntentCode7(DialogEnablePasses.this));
                finish();
            }
        });

        Button laterButton = (Button) findViewById(R.id.v2_dialog_enable_passes_button_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String passId = null;
        Intent intent = getIntent();
        if (intent != null) {
            passId = intent.getStringExtra(EXTRA_PASS_ID);
        }

        // The lookup stops at the first hit, so an active pass wins over an available pass with
        // the same id.
        if (!StringUtils.isEmpty(passId)) {
            PassManager passManager = PassManager.getInstance(this);
            pass = passManager.getActivePasses().getPassesById().get(passId);
            if (pass == null) {
                pass = passManager.getAvailablePasses().getPassesById().get(passId);
                if (pass == null && passId.equals("1")) {
                    pass = Pass.createDefault(this, StateLoader.getLocale());
                }
            }
        }

        if (pass != null) {
            String title = getString(R.string.v2_enable_pass, pass.name);
            ((TextView) findViewById(R.id.v2_dialog_enable_passes_title)).setText(title);

            passIconView = (ImageView) findViewById(R.id.v2_dialog_enable_passes_pass_icon);
            passIconView.setVisibility(View.VISIBLE);

            Drawable drawable = pass.getDrawable(this, PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, false);
            // With no cached icon, the listener is registered before caching is requested so a
            // ready event is not missed, then the same lookup runs again with its last argument
            // true.
            if (drawable == null) {
                passIconListener.setListening(true);
                pass.cacheImage(DialogEnablePasses.this);
                drawable = pass.getDrawable(DialogEnablePasses.this,
                        PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, true);
            }
            passIconView.setImageDrawable(drawable);
        }

        Resources res = getResources();
        ImageView background = (ImageView) findViewById(R.id.v2_dialog_enable_passes_background);
        // The background drawable depends on whether a pass was found and is centred horizontally.
        background.setBackgroundDrawable(UiUtils.withGravity(res.getDrawable(pass != null ? R.drawable.v2_dlg_pass : R.drawable.v2_dlg_passes), Gravity.CENTER_HORIZONTAL, res));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the icon cache would keep the listener registered and keep calling back
        // into a destroyed activity.
        passIconListener.setListening(false);
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.disableTransition(this);
    }

    private class PassIconListener implements PassIconCache.IconListener {
        private boolean listening;

        @Override
        public void onIconReady(String appName, BitmapDrawable bitmap) {
            // Only the icon for this pass's app name is used, and listening stops after the first
            // match.
            if (pass.matchesAppName(appName)) {
                passIconView.setImageDrawable(bitmap);
                setListening(false);
            }
        }

        public void setListening(boolean listening) {
            // Repeated calls with the same value do nothing, so the listener is added or removed
            // at most once per change.
            if (listening && !this.listening) {
                PassIconCache.getInstance(DialogEnablePasses.this).addListener(this);
                this.listening = true;
            } else if (!listening && this.listening) {
                PassIconCache.getInstance(DialogEnablePasses.this).removeListener(this);
                this.listening = false;
            }
        }
    }
}
