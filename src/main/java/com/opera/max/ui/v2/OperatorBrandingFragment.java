/*
 * Base fragment that shows operator branding in the hidden area of a pull-to-reveal layout found
 * in the subclass's view. updateBranding fills that area from the current co-branding and turns
 * revealing on or off. It runs when the view is created, when branding changes through a listener
 * registered for the view's lifetime, and when branding is enabled or disabled. When branding is
 * shown, a pending flag makes the next onResume play a one-time demo reveal on the following draw.
 */
package com.opera.max.ui.v2;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.OperatorBranding;
import com.opera.max.pass.CobrandingManager;
import com.drarino.safedata.R;

public abstract class OperatorBrandingFragment extends android.support.v4.app.Fragment {

    private PullToRevealLayout revealLayout;
    private boolean brandingEnabled = true;
    private boolean hiddenRevealPending;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        revealLayout = (PullToRevealLayout) view.findViewById(R.id.pull_to_reveal_layout);
        updateBranding();
        CobrandingManager.getInstance(getActivity()).addListener(brandingListener);
    }

    private void updateBranding() {
        // Cleared first, so a demo reveal is pending only when this pass activates branding.
        hiddenRevealPending = false;
        if (revealLayout != null) {
            OperatorBranding cobranding = CobrandingManager.currentCoBranding(getActivity());
            // Branding needs both an operator name and a logo; otherwise revealing is switched
            // off.
            if (brandingEnabled && cobranding.hasOperatorName() && (cobranding.getOperatorLogo((Drawable) null) != null)) {
                View hiddenView = revealLayout.getHiddenView();
                ImageView operatorLogo = (ImageView) hiddenView.findViewById(R.id.operator_logo);
                TextView operatorName = (TextView) hiddenView.findViewById(R.id.operator_name);

                // A combined logo-with-name image replaces the separate name text; otherwise the
                // plain logo is shown next to the name text.
                Drawable drawable = cobranding.getOperatorLogoWithName((Drawable) null);
                if (drawable != null) {
                    operatorName.setText("");
                    operatorName.setVisibility(View.GONE);
                    operatorLogo.setImageDrawable(drawable);
                    operatorLogo.setVisibility(View.VISIBLE);
                } else {
                    drawable = cobranding.getOperatorLogo((Drawable) null);
                    operatorName.setText(cobranding.getOperatorName(""));
                    operatorName.setVisibility(View.VISIBLE);
                    if (drawable != null) {
                        operatorLogo.setVisibility(View.VISIBLE);
                        operatorLogo.setImageDrawable(drawable);
                    } else {
                        operatorLogo.setVisibility(View.GONE);
                    }
                }

                LinearLayout linearLayout = (LinearLayout)hiddenView;
                // A logo wider than the threshold dimension stacks logo and text vertically;
                // otherwise they sit side by side.
                if (drawable.getIntrinsicWidth() > getResources().getDimensionPixelSize(R.dimen.v2_pull_to_reveal_logo_orientation_treshold)) {
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                } else {
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                }

                revealLayout.activateRevealingHiddenView(true);
                hiddenRevealPending = true;
            } else {
                revealLayout.activateRevealingHiddenView(false);
            }
        }
    }

    private final CobrandingManager.OnCoBrandingChangedListener brandingListener = new CobrandingManager.OnCoBrandingChangedListener() {
        @Override
        public void onCoBrandingChanged(OperatorBranding operatorBranding) {
            OperatorBrandingFragment.this.updateBranding();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The demo plays once per request because the flag is cleared before the demo is
        // scheduled.
        if (hiddenRevealPending && revealLayout.isRevealingHiddenViewActivated()) {
            hiddenRevealPending = false;
            revealLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the demo starts on the first frame only; returning true
                    // lets that frame draw.
                    revealLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    revealLayout.demoRevealHiddenView();
                    return true;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (revealLayout != null) {
            // Stops any reveal animation in progress when the fragment leaves the foreground.
            revealLayout.cancelRevealHiddenView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CobrandingManager.getInstance(getActivity()).removeListener(brandingListener);
    }

    public void setHiddenRevealRequested(boolean operatorRevealed) {
        // A request counts only when branding is enabled and the layout is present with revealing
        // active.
        hiddenRevealPending = brandingEnabled && operatorRevealed && revealLayout != null && revealLayout.isRevealingHiddenViewActivated();
    }

    public void setBrandingEnabled(boolean brandingEnabled) {
        // Re-evaluates the branding only on an actual change.
        if (this.brandingEnabled != brandingEnabled) {
            this.brandingEnabled = brandingEnabled;
            updateBranding();
        }
    }
}
