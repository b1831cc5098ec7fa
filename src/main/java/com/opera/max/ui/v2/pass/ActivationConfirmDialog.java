/*
 * A confirmation dialog for activating one pass, looked up by the id stored in its fragment
 * arguments. It shows the pass name, its data and time description, a ticket image and an optional
 * operator branding section, and its button is labelled with the price from PassManager. If the
 * small ticket icon is not cached yet, an inner listener registers with PassManager and swaps in
 * the real image when that pass changes. The listener is unregistered either on that change or in
 * onDestroyView. Confirming calls back into the host activity only if it implements
 * ActivationConfirmListener, and then dismisses.
 */
package com.opera.max.ui.v2.pass;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.OperatorBranding;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassIconSet;
import com.opera.max.pass.PassManager;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.TimeRangeUtils;
import com.drarino.safedata.R;

public class ActivationConfirmDialog extends DialogFragment {
    /**
     * Registers with PassManager only while the ticket image is still loading, and unregisters
     * itself after the first change that matches this dialog's pass.
     */
    private class TicketImageListener implements PassManager.PassChangeListener {
        /**
         * Tracks registration so repeated calls to setListening never add or remove the listener
         * twice.
         */
        private boolean listening;

        @Override
        public void onPassChanged(String appId) {
            // Changes for other apps are ignored, so the placeholder stays until this pass's own
            // image is ready.
            if (pass.matchesAppName(appId)) {
                ticketView.setImageDrawable(pass.getDrawable(getActivity(), PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, true));
                setListening(false);
            }
        }

        /**
         * Changes registration only when the requested state differs from the current one, which
         * makes it safe to call from both onPassChanged and onDestroyView.
         */
        public void setListening(boolean listening) {
            if (listening && !this.listening) {
                PassManager.getInstance(getActivity()).addListener(this);
                this.listening = true;
            } else if (!listening && this.listening) {
                PassManager.getInstance(getActivity()).removeListener(this);
                this.listening = false;
            }
        }
    }

    public interface ActivationConfirmListener {
        void onActivationConfirmed();
    }

    /**
     * The tag lookup stops a second confirm dialog from stacking on top while one is already
     * shown; a repeat call with a different pass id is dropped.
     */
    public static void showActivationConfirm(FragmentActivity activity, String passId) {
        if (activity.getSupportFragmentManager().findFragmentByTag("PassActivationConfirm") == null) {
            Bundle args = new Bundle();
            args.putString("pass_id", passId);
            ActivationConfirmDialog dialog = new ActivationConfirmDialog();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), "PassActivationConfirm");
        }
    }

    /**
     * Created once per fragment instance, so the same listener object is added and removed across
     * view recreations.
     */
    private final TicketImageListener passListener;
    private Pass pass;
    private ImageView ticketView;

    public ActivationConfirmDialog() {
        passListener = new TicketImageListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(2, R.style.v2_theme_modal_dialog);
        // A missing or unknown pass id gives null here, and the dialog then dismisses itself
        // instead of showing empty content.
        pass = loadPass();
        if (pass == null)
            dismiss();
    }

    /**
     * Returns null when there are no arguments, when the "pass_id" key is absent, or when no
     * available pass has that id.
     */
    private Pass loadPass() {
        Bundle args = getArguments();
        if (args == null)
            return null;

        if (!args.containsKey("pass_id"))
            return null;

        String id = args.getString("pass_id");
        // Looks the pass up in the available passes, so a pass that is no longer offered is not
        // found.
        return (Pass) PassManager.getInstance().getAvailablePasses().getPassesById().get(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (pass == null)
            return null;
        View v = inflater.inflate(R.layout.v2_pass_activation_confirm, container, false);

        TextView title = (TextView) v.findViewById(R.id.v2_pass_name);
        // pass is non-null here; when it is null, no view is created and the dialog is dismissed.
        title.setText(pass.name);

        TextView description = (TextView) v.findViewById(R.id.v2_pass_description);
        description.setText(getDescription());

        ticketView = (ImageView) v.findViewById(R.id.v2_pass_activation_ticket);

        // The call with false may return null; in that case image caching starts and the call with
        // true supplies the icon shown until onPassChanged replaces it.
        Drawable icon = pass.getDrawable(activity, PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, false);
        if (icon == null) {
            // The listener is registered before caching starts, so a change that arrives straight
            // away is not missed.
            passListener.setListening(true);
            pass.cacheImage(activity);
            icon = pass.getDrawable(activity, PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, true);
        }

        ticketView.setImageDrawable(icon);

        final TextView button = (TextView) v.findViewById(R.id.v2_dialog_button);
        // The button text is the formatted price of the pass.
        button.setText(PassManager.getInstance().formatPrice(pass));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is notified before dismiss, while getActivity still returns the
                // host.
                onConfirm();
                dismiss();
            }
        });

        // Operator branding is bound last; its section stays in its layout state unless the
        // branding has an operator name.
        bindOperatorSection(v);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view is torn down so no later pass change writes to a discarded
        // ImageView.
        passListener.setListening(false);
        super.onDestroyView();
    }

    private void bindOperatorSection(View view) {
        OperatorBranding operatorBranding = CobrandingManager.currentCoBranding(getActivity());

        // Without an operator name the co-brand section is left as the layout defines it.
        if (operatorBranding.hasOperatorName()) {
            View section = view.findViewById(R.id.v2_cobrand_section);
            section.setVisibility(View.VISIBLE);
            ImageView operatorLogo = (ImageView) section.findViewById(R.id.operator_logo);
            TextView operatorName = (TextView) section.findViewById(R.id.operator_name);


            // The combined logo-with-name image is preferred; only when it is null are the
            // separate name text and plain logo filled in, with the default operator string as the
            // fallback name.
            Drawable logo = operatorBranding.getOperatorLogoWithName(null);
            if (logo != null) {
                operatorLogo.setImageDrawable(logo);
            } else {
                operatorName.setText(operatorBranding.getOperatorName(getString(R.string.v2_default_operator)));
                operatorLogo.setImageDrawable(operatorBranding.getOperatorLogo(null));
            }
        }
    }

    private String getDescription() {
        // A pass without a data cap is described as unlimited data.
        String data = pass.hasDataCap() ? DataSizeFormatter.formatBytesWithUnit(pass.dataCap) :
                getString(R.string.v2_unlimited_data_lower);
        // A duration of zero or less is shown as non-expiring time rather than being formatted.
        String time = (pass.duration > 0) ? TimeRangeUtils.formatDuration(getActivity(), pass.duration, false, false) :
                getString(R.string.v2_app_pass_not_expirable_time);
        // Both parts are merged through one format string, for example a capped size and a
        // formatted duration, in that order.
        return getString(R.string.v2_app_pass_data_duration_format, data, time);
    }

    private void onConfirm() {
        FragmentActivity activity = getActivity();
        // Hosts that don't implement the interface are silently skipped, so confirming then only
        // closes the dialog.
        if (activity instanceof ActivationConfirmListener)
            ((ActivationConfirmListener) activity).onActivationConfirmed();
    }
}
