/*
 * A switch preference whose row is wrapped in a FeatureHintLayout, so a hint indicator can be
 * drawn over one of its widgets. The hint observer and widget id are read from attributes at
 * construction and handed to the layout each time a row view is created. Binding lets the title
 * wrap and rewires a SwitchCompat toggle. As a result, user toggles go through the preference
 * change listener before the stored value changes.
 */
package com.opera.max.ui.v2.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.opera.max.ui.v2.HintManager;
import com.drarino.safedata.R;

public class FeatureHintSwitchPreference extends SwitchPreference {
    private HintManager.HintObserver featureSet;
    private int hintWidgetId = View.NO_ID;

    public FeatureHintSwitchPreference(Context context) {
        super(context);
        // Built in code, it gets HintManager.EMPTY and keeps NO_ID, so the wrapping layout never
        // draws a hint.
        featureSet = HintManager.EMPTY;
    }

    public FeatureHintSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        featureSet = HintManager.getInstance(context).fromAttributes(attrs);
        hintWidgetId = HintManager.getInstance(context).getResourceId(attrs);
    }

    public FeatureHintSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        featureSet = HintManager.getInstance(context).fromAttributes(attrs);
        hintWidgetId = HintManager.getInstance(context).getResourceId(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FeatureHintSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        featureSet = HintManager.getInstance(context).fromAttributes(attrs);
        hintWidgetId = HintManager.getInstance(context).getResourceId(attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The layout resource's root must be a FeatureHintLayout, or the cast fails.
        FeatureHintLayout layout = (FeatureHintLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.v2_preference_layout, parent, false);
        // The default row is inflated against the wrapper, so its layout params suit the wrapper,
        // and it is then added as a child.
        layout.addView(super.onCreateView(layout));

        // The new layout is not attached yet, so the observer's listener is only set later, in the
        // layout's onAttachedToWindow.
        layout.setFeatureSet(featureSet);
        layout.setFeatureHintWidgetId(hintWidgetId);

        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // allow preference title to word wrap
        View titleView = view.findViewById(android.R.id.title);
        if (titleView != null && titleView instanceof TextView) {
            ((TextView) titleView).setSingleLine(false);
        }

        // Only a SwitchCompat is rewired; any other toggle keeps the binding from super.
        View checkableView = view.findViewById(android.R.id.toggle);
        if (checkableView != null && checkableView instanceof SwitchCompat) {
            SwitchCompat swich = (SwitchCompat) checkableView;
            // The listener is cleared first, so loading the stored value does not trigger
            // checkedChangeListener.
            swich.setOnCheckedChangeListener(null);
            swich.setChecked(isChecked());
            swich.setTextOn(getSwitchTextOn());
            swich.setTextOff(getSwitchTextOff());
            swich.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    /**
     * A veto from callChangeListener flips the switch back. That flip re-enters this listener with
     * the old value, which passes through callChangeListener again.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (callChangeListener(isChecked)) {
                setChecked(isChecked);
            } else {
                buttonView.setChecked(!isChecked);
            }
        }
    };
}
