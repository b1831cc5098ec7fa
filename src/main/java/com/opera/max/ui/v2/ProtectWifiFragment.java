/*
 * Wi-Fi protection page that hosts a boost button area and a page button whose label and click
 * action follow the Wi-Fi protect meter's state. While resumed, it listens to the meter and to the
 * boost area's urgency level, recoloring itself and the host tab activity and stepping through
 * progress messages. Visibility changes are forwarded to the boost area on resume, pause and view
 * destruction. If the host implements ProtectWifiListener, it is told on start and stop.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.boost.MeterManager;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.ui.v2.boost.ProtectWifiBoostButtonArea;
import com.opera.max.ui.v2.boost.WhyEncryptDialog;
import com.opera.max.ui.v2.boost.components.BoostDialView;
import com.opera.max.ui.v6.BaseTabActivity;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.UrgencyColors;
import com.opera.max.util.ViewUtils;
import com.drarino.safedata.R;

public class ProtectWifiFragment extends android.support.v4.app.Fragment {

    public static interface ProtectWifiListener {
        void onFragmentResumed(ProtectWifiFragment fragment);
        void onFragmentPaused(ProtectWifiFragment fragment);
    }

    public static ProtectWifiFragment newInstance() {
        return new ProtectWifiFragment();
    }

    private View rootView;

    private ProtectWifiBoostButtonArea boostArea;
    private TextView pageButton;
    private UrgencyColors urgencyColors = new UrgencyColors();
    private ProtectWifiListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener leaves it null, so the start and stop
            // callbacks are skipped.
            listener = (ProtectWifiListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.v2_fragment_protect_wifi, container, false);
        boostArea = (ProtectWifiBoostButtonArea) rootView.findViewById(R.id.v2_boost_button_area_protect_wifi);
        pageButton = (TextView) rootView.findViewById(R.id.v2_protect_page_button);
        pageButton.setOnClickListener(buttonClickListener);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The host is told "resumed" here in onStart, and "paused" in onStop, not in the resume
        // and pause callbacks.
        if (listener != null) {
            listener.onFragmentResumed(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        notifyVisibility(VisibilityContract.VisibilityAction.SHOW);

        // Listeners attached here are removed in onPause, so updates arrive only while the page is
        // in the foreground.
        boostArea.setUiUrgencyLevelChangeListener(urgencyListener);

        // Colors are refreshed now because urgency changes made while paused were not delivered.
        updateColors();

        MeterManager.getInstance().getWifiProtectMeter().addListener(meterListener);
        // Button text is synced right away because the meter may have changed while paused.
        updateButtonText();
    }


    @Override
    public void onPause() {
        super.onPause();

        MeterManager.getInstance().getWifiProtectMeter().removeListener(meterListener);
        boostArea.setUiUrgencyLevelChangeListener(null);

        notifyVisibility(VisibilityContract.VisibilityAction.HIDE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (listener != null) {
            listener.onFragmentPaused(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Visibility is sent before the views are dropped; later callers check for the null
        // boostArea.
        notifyVisibility(VisibilityContract.VisibilityAction.REMOVE);

        boostArea = null;
        pageButton = null;
        rootView = null;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private final BoostDialView.UrgencyLevelListener urgencyListener = new BoostDialView.UrgencyLevelListener() {
        @Override
        public void onUrgencyLevelChanged(int level) {
            updateColors();
            updateSecondaryMessage(level);
        }
    };

    public void boostNow(boolean fromNotification) {
        // Starts a boost only when the view exists and is not already protected; a launch from a
        // notification is tagged on the view for statistics.
        if (boostArea != null && !boostArea.isProtected()) {
            if (fromNotification) {
                boostArea.setTag(R.id.launch_context, StatisticsTracker.Outcomes.NotificationKind.NOTIFICATION);
            }
            boostArea.boost();
        }
    }

    public int getBackgroundColor() {
        if (boostArea != null) {
            // An idle boost area at urgency 0 while offline shows the teal theme; otherwise the
            // color is the dark urgency color for the current level, or the low-urgency constant
            // when there is no view.
            if (!boostArea.isBoosting() && boostArea.getUiUrgencyLevel() == 0 && MeterManager.getInstance().getWifiProtectMeter().getState().isOffline()) {
                return ViewUtils.getColor2(boostArea.getContext(), R.color.v2_material_teal_primary_dark);
            } else {
                return urgencyColors.getDarkUrgencyColor(boostArea.getUiUrgencyLevel());
            }
        } else {
            return UrgencyColors.colorUrgencyDarkLow;
        }
    }

    /**
     * Mirrors getBackgroundColor, using the lighter color of each pair.
     */
    public int getAccentColor() {
        if (boostArea != null) {
            if (!boostArea.isBoosting() && boostArea.getUiUrgencyLevel() == 0 && MeterManager.getInstance().getWifiProtectMeter().getState().isOffline()) {
                return ViewUtils.getColor2(boostArea.getContext(), R.color.v2_material_teal_primary);
            } else {
                return urgencyColors.getUrgencyColor(boostArea.getUiUrgencyLevel());
            }
        } else {
            return UrgencyColors.colorUrgencyLow;
        }
    }

    private final ProtectMeter.StateListener meterListener = new ProtectMeter.StateListener() {
        @Override
        public void onStateChanged(ProtectMeter meter) {
            updateButtonText();
        }
    };

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProtectMeter meter = MeterManager.getInstance().getWifiProtectMeter();
            // Offline starts a boost, and either unprotected state explains encryption, passing
            // true only in the secure case. Protected releases protection unless a boost is still
            // running.
            switch (meter.getState()) {
                case OFFLINE:
                    boostArea.boost();
                    break;
                case PUBLIC_UNPROTECTED:
                    WhyEncryptDialog.show(getActivity(), false);
                    break;
                case SECURE_UNPROTECTED:
                    WhyEncryptDialog.show(getActivity(), true);
                    break;
                case PROTECTED:
                    if (!boostArea.isBoosting()) {
                        MeterManager.getInstance().getWifiProtectMeter().releaseProtection();
                        StatisticsTracker.logUiAction(
                                getActivity(), StatisticsTracker.EventName.BOOST_UNPROTECT_WIFI);
                    }
                    break;
            }
        }
    };

    /**
     * Progress state kept across urgency callbacks: whether a run from 0 was seen, the lazily
     * loaded messages and the index last shown.
     */
    private boolean progressStarted = false;
    private String[] boostMessages = null;
    private int lastMessageIndex = -1;

    private void updateSecondaryMessage(int progress) {
        // Messages change only during a boost, driven by the value the urgency listener passes in,
        // which is treated as a percentage.
        if (boostArea.isBoosting()) {
            if (progress == 0) {
                progressStarted = true;
            }

            if (boostMessages == null) {
                boostMessages = getResources().getStringArray(R.array.v2_protect_wifis_boost_text_array);
            }

            int messageIndex = 0;

            if (progressStarted) {
                // Maps 0 to 100 onto the message array; e.g. with 4 messages, 30 gives 4*30/100 =
                // 1. Until a 0 has been seen, the first message is used.
                messageIndex = boostMessages.length * progress / 100;
                if (messageIndex >= boostMessages.length) {
                    messageIndex = boostMessages.length - 1;
                }
            }

            // Reaching 100 ends the run and resets, so the next run starts again from the first
            // message; the text is left unchanged at that point.
            if (progressStarted && progress == 100) {
                // Boost finished protecting
                progressStarted = false;
                lastMessageIndex = -1;
            } else if (messageIndex != lastMessageIndex) {
                lastMessageIndex = messageIndex;
                boostArea.setSecondaryMessage(boostMessages[lastMessageIndex]);
            }
        }
    }

    private void updateColors() {
        final int accentColor = getAccentColor();
        final int backgroundColor = getBackgroundColor();

        // The page uses the accent color while the host activity receives both colors; the host
        // must be a BaseTabActivity.
        rootView.setBackgroundColor(accentColor);
        ((BaseTabActivity)getActivity()).applyColors(backgroundColor, accentColor);
    }

    private void updateButtonText() {
        // Skipped once the view has been destroyed.
        if (pageButton != null) {
            ProtectMeter.State state = MeterManager.getInstance().getWifiProtectMeter().getState();
            switch (state) {
                case OFFLINE:
                    pageButton.setText(R.string.v2_connect_to_wifi);
                    break;
                // Both unprotected states share the same encryption prompt.
                case PUBLIC_UNPROTECTED:
                    pageButton.setText(R.string.v2_why_encrypt_title);
                    break;
                case SECURE_UNPROTECTED:
                    pageButton.setText(R.string.v2_why_encrypt_title);
                    break;
                case PROTECTED:
                    pageButton.setText(R.string.v2_stop_protection);
                    break;
            }
        }
    }

    private void notifyVisibility(VisibilityContract.VisibilityAction action) {
        // Needs boostArea, so it is called only while the view exists.
        boostArea.onVisibilityEvent(action);
    }
}
