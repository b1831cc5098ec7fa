/*
 * Standalone screen that shows the details of one active pass, with its two buttons relabelled as
 * "open app" and "ok, got it". Its app chooser lists the packages that the pass currently covers,
 * read from the installed-app snapshot at click time. It is launched through start with the pass
 * id and a message as extras.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.opera.max.pass.Pass;
import com.opera.max.pass.PassUtils;
import com.opera.max.ui.v2.dialogs.AppChooserDialog;
import com.opera.max.web.ApplicationManager;
import com.drarino.safedata.R;

import java.util.ArrayList;

public class AppInstallSuccessActivity extends BaseAppPassActivity {

    /**
     * NEW_TASK lets a non-activity context launch the screen; any launch failure is swallowed, so
     * the caller gets no signal.
     */
    public static void start(Context context, String passId, String message) {
        Intent intent = new Intent(context, AppInstallSuccessActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pass_id", passId);
        intent.putExtra("message", message);
        try {
            context.startActivity(intent);
        } catch (Throwable t) {

        }
    }

    @Override
    protected Pass findPass(String id) {
        Pass pass = passManager.getActivePasses().getPassesById().get(id);
        // Only an active pass is shown; any other id gives null.
        if (pass == null || !pass.getState().isActive()) {
            return null;
        }
        return pass;
    }

    @Override
    protected boolean isStandalone() {
        return true;
    }

    @Override
    protected void showAppChooser(View sender) {
        Context context = sender.getContext();
        // The filter must be updated with the current application snapshot before its active
        // packages are read, otherwise the list would not reflect the apps installed now.
        PassUtils.PassFilter filter = new PassUtils.PassFilter(pass);
        filter.update(ApplicationManager.getInstance(context).getSnapshot());
        ArrayList<String> apps = new ArrayList<String>(filter.getActivePackages());
        AppChooserDialog dlg = AppChooserDialog.showChooser(this, apps);
        // showChooser can return null, and the style is applied only when a dialog was created.
        if (dlg != null) {
            dlg.setStyle(2, R.style.v2_install_pass_success_dialog_app_launcher);
        }
    }

    @Override
    protected void updateButtons() {
        TextView appPassOpenApp = (TextView)findViewById(R.id.v2_ticket_popup_button);
        TextView appPassOk = (TextView)findViewById(R.id.v2_ticket_popup_close);
        appPassOpenApp.setText(R.string.v2_app_pass_open_app);
        appPassOk.setText(R.string.v2_ok_got_it);
    }
}
