/*
 * Pops up a ticket for a pass that is not yet active and puts its price on the action button.
 * BaseAppPassActivity supplies pass, passManager and ticketView and calls the hooks overridden
 * here. findPass accepts only available passes in the PASS_INACTIVE state. Tapping the action
 * closes the popup and opens the pass, through the main app's pass intent when connections are
 * blocked and otherwise in the detached detail activity. shouldShowPopup lets callers wait until
 * the needed images are cached.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.OperatorBranding;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassIconCache;
import com.opera.max.pass.PassIconSet;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.AppFlags;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.web.AppIntents;
import com.opera.max.web.ConnectionBlocker;
import com.drarino.safedata.R;

public class TicketPopupActivity extends BaseAppPassActivity {

    /**
     * Failures to start are swallowed here, unlike in start, where exceptions from startActivity
     * reach the caller.
     */
    public static void startWithMessage(Context context, String passId, String message) {
        Intent intent = new Intent(context, TicketPopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pass_id", passId);
        intent.putExtra("message", message);
        try {
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, TicketPopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // AppFlags processes the intent before it is sent.
        AppFlags.handleIntent(intent);
        context.startActivity(intent);
    }

    @Override
    protected void setupViews() {
        Button button = (Button) findViewById(R.id.v2_ticket_popup_button);
        TextView closeButton = (TextView) findViewById(R.id.v2_ticket_popup_close);
        button.setText(passManager.formatPrice(pass));
        closeButton.setText(R.string.v2_app_pass_popup_close_label);
        // The price is hidden on the ticket because the button already shows it.
        ticketView.setPriceVisible(false);
    }

    @Override
    protected void onActionClicked(View v) {
        // The context is taken from the view before finish(), then used to start the next screen.
        final Context context = v.getContext();
        finish();
        if (ConnectionBlocker.getInstance(context).isBlocked()) {
            context.startActivity(AppIntents.buildPassIntent(context, pass.id, StatisticsTracker.ContextSource.CONTEXT_FROM_OVERLAY));
        } else {
            DetachedAppPassDetailActivity.startDetached(context, pass.id, StatisticsTracker.ContextSource.CONTEXT_FROM_OVERLAY);
        }
    }

    @Override
    protected Pass findPass(String passId) {
        // Returns null for any pass not in the PASS_INACTIVE state, including active and unknown
        // ids.
        return passManager.getPassState(passId) == Pass.PassState.PASS_INACTIVE ? passManager.getAvailablePasses().getPassesById().get(passId) : null;
    }

    /**
     * Returns false while a required image is not cached. Each missing image is requested, so a
     * later call can succeed. Both checks always run, so both requests can go out in one call.
     */
    public static boolean shouldShowPopup(Context context, Pass pass) {
        boolean allowed = true;

        OperatorBranding cobranding = CobrandingManager.currentCoBranding(context);
        // The operator logo from the available passes matters only when the current cobranding has
        // no logo of its own.
        if (cobranding == null || cobranding.getOperatorLogo((Drawable) null) == null) {
            String mccMnc = PassManager.getInstance(context).getAvailablePasses().getOperatorLogo();
            if (mccMnc != null) {
                PassIconCache cache = PassIconCache.getInstance(context);
                if (cache.getIcon(mccMnc) == null) {
                    allowed = false;
                    cache.requestIcon(mccMnc);
                }
            }
        }

        Drawable drawable = pass.getDrawable(context, PassIconSet.IconSize.LARGE, PassIconSet.IconValidity.VALID, false);

        if (drawable == null) {
            allowed = false;
            pass.cacheImage(context);
        }

        return allowed;
    }
}
