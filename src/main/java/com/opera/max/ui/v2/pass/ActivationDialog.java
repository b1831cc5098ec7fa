/*
 * A progress dialog for activating a pass that switches to a success view when markSuccess is
 * called. The pass is passed in through the constructor, and without it the dialog dismisses. The
 * success view offers an open button only when the pass names exactly one app with a launch
 * intent. If the ticket icon is not cached, a listener holding the application context waits for
 * PassManager to report a change for this pass and then swaps in the image. View references and
 * the listener are dropped in onDestroyView, so late callbacks and markSuccess calls leave a
 * destroyed view untouched.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.pass.Pass;
import com.opera.max.pass.PassIconSet;
import com.opera.max.pass.PassManager;
import com.opera.max.util.IntentUtils;
import com.drarino.safedata.R;

public class ActivationDialog extends DialogFragment {
    /**
     * Holds the application context rather than the activity, so registration and image loading
     * keep working while the dialog's view is recreated.
     */
    private class ActivationStateListener implements PassManager.PassChangeListener {
        private boolean listening;
        private final Context appContext;

        public ActivationStateListener(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        public void onPassChanged(String appId) {
            // When the view or pass is gone, the listener just unregisters and clears
            // stateListener so it can be collected.
            if (pass != null && ticketImage != null) {
                if (pass.matchesAppName(appId)) {
                    ticketImage.setImageDrawable(pass.getDrawable(appContext, PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, true));
                    setListening(false);
                    stateListener = null;
                }
            } else {
                setListening(false);
                stateListener = null;
            }
        }

        /**
         * Idempotent: registration changes only when the requested state differs from the current
         * one.
         */
        public void setListening(boolean listening) {
            if (listening && !this.listening) {
                PassManager.getInstance(appContext).addListener(this);
                this.listening = true;
            } else if (!listening && this.listening) {
                PassManager.getInstance(appContext).removeListener(this);
                this.listening = false;
            }
        }
    }

    /**
     * Non-null only while a ticket image is still loading; it is created lazily in onCreateView.
     */
    private ActivationStateListener stateListener;
    private Pass pass;
    private View progressLayout;
    private View successLayout;
    private ImageView ticketImage;
    /**
     * Remembers success across view recreation so onCreateView can restore the success layout.
     */
    private boolean successShown;

    public ActivationDialog() {

    }

    /**
     * Stores the pass directly on the instance rather than in fragment arguments.
     */
    public ActivationDialog(Pass pass) {
        this.pass = pass;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(2, R.style.v2_theme_modal_dialog_no_min_width);
        // Without a pass the dialog dismisses, and onCreateView leaves the inflated layout
        // unbound.
        if (pass == null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_pass_activation_dialog, container, false);

        if (pass != null) {
            progressLayout = v.findViewById(R.id.v2_pass_activation_progress_layout);
            successLayout = v.findViewById(R.id.v2_pass_activation_success_layout);
            ticketImage = (ImageView) v.findViewById(R.id.v2_pass_activation_ticket);
            bindOpenButton(successLayout, pass);

            Context context = getActivity();
            Drawable icon = pass.getDrawable(context, PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, false);
            // A missing cached icon starts caching and registers a listener that updates the image
            // once the pass reports a change.
            if (icon == null) {
                stateListener = new ActivationStateListener(context);
                stateListener.setListening(true);
                pass.cacheImage(context);
                icon = pass.getDrawable(context, PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, true);
            }

            ticketImage.setImageDrawable(icon);

            // Replays a success that was marked before this view existed.
            if (successShown)
                showSuccess();
        }

        return v;
    }

    public static Intent getAppIntent(Context context, Pass pass) {
        // Returns null unless the pass lists exactly one app name; with zero or several apps there
        // is no single app to open.
        if (pass == null || pass.appNames == null)
            return null;

        if (pass.appNames.size() != 1)
            return null;

        return IntentUtils.getLaunchIntent(context, (String) pass.appNames.get(0));
    }

    private void bindOpenButton(View successLayout, Pass pass) {
        // With no launch intent the open button and divider stay in their layout state, so only
        // the success message is shown.
        final Intent intent = getAppIntent(getActivity(), pass);
        if (intent != null) {
            TextView openButton = (TextView) successLayout.findViewById(R.id.v2_open);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(intent);
                    dismiss();
                }
            });
            openButton.setVisibility(View.VISIBLE);
            // The divider is shown together with the open button.
            successLayout.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so showSuccess and the pass listener can tell the view is gone.
        progressLayout = null;
        successLayout = null;
        ticketImage = null;
        // A listener still waiting for an image is unregistered here, since the view it would
        // update no longer exists.
        if (stateListener != null) {
            stateListener.setListening(false);
            stateListener = null;
        }
    }

    /**
     * Can be called at any point; it takes effect only once, and if there is no view yet the flag
     * is applied in onCreateView.
     */
    public void markSuccess() {
        if (!successShown) {
            successShown = true;
            showSuccess();
        }
    }

    private void showSuccess() {
        // Both layouts are assigned together in onCreateView, so a non-null successLayout means
        // progressLayout is also set.
        if (successLayout != null) {
            progressLayout.setVisibility(View.INVISIBLE);
            successLayout.setVisibility(View.VISIBLE);
        }
    }
}
