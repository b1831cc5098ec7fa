/*
 * Builds the first-run screen for operator co-branding. Each title, info line, color and icon
 * comes from the current OperatorBranding, with a bundled string, color or drawable as fallback.
 * onCreateView looks up all views, fills them and hands the chosen colors to applyColors. The
 * button row is made visible only when the host activity is a CobrandActivity, and the button
 * finishes the host activity.
 */
package com.opera.max.ui.v2;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.OperatorBranding;
import com.opera.max.pass.CobrandingManager;
import com.drarino.safedata.R;

public class FirstRunCobrandFragment extends android.support.v4.app.Fragment {

    private View titleContainer;
    private TextView titleView;
    private ImageView firstIcon;
    private TextView firstInfo;
    private ImageView secondIcon;
    private TextView secondInfo;
    private ImageView bigIcon;
    private View buttonDivider;
    private Button actionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_first_run_cobranded, container, false);

        titleContainer = view.findViewById(R.id.v2_first_run_cobranded_root);
        titleView = (TextView) view.findViewById(R.id.v2_first_run_cobranded_title);
        firstIcon = (ImageView) view.findViewById(R.id.v2_first_run_cobranded_first_icon);
        firstInfo = (TextView) view.findViewById(R.id.v2_first_run_cobranded_first_info);
        secondIcon = (ImageView) view.findViewById(R.id.v2_first_run_cobranded_second_icon);
        secondInfo = (TextView) view.findViewById(R.id.v2_first_run_cobranded_second_info);
        bigIcon = (ImageView) view.findViewById(R.id.v2_first_run_cobranded_icon);
        buttonDivider = view.findViewById(R.id.v2_first_run_cobranded_button_divider);
        actionButton = (Button) view.findViewById(R.id.v2_first_run_cobranded_button);

        // In any other host the button row keeps the visibility given by the layout.
        if (getActivity() instanceof CobrandActivity) {
            view.findViewById(R.id.v2_first_run_cobranded_button_layout).setVisibility(View.VISIBLE);
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        Resources resources = getResources();
        OperatorBranding coBranding = CobrandingManager.currentCoBranding(getActivity());

        // The default title embeds the operator name, which falls back to a generic operator
        // string; the branding may replace the whole title.
        String title = coBranding.getFreTitle(getString(R.string.v2_first_run_cobrand_default_title,
                new Object[]{coBranding.getOperatorName(getString(R.string.v2_default_operator))}));
        // These locals shadow the TextView fields of the same names, which is why the fields are
        // written through this further down.
        String firstInfo = coBranding.getFreFirstInfoLine(getString(R.string.v2_first_run_cobrand_default_text_1));
        String secondInfo = coBranding.getFreSecondInfoLine(getString(R.string.v2_first_run_cobrand_default_text_2));

        int backgroundColor = resources.getColor(R.color.v2_fre_blue);
        int foregroundColor = resources.getColor(R.color.v2_first_run_cobranded_def_foreground_color);

        // Branding colors replace the defaults only when it declares first-run colors; each getter
        // receives the default to fall back on.
        if (coBranding.hasFreColors()) {
            backgroundColor = coBranding.getFreBackgroundColor(backgroundColor);
            foregroundColor = coBranding.getFreForegroundColor(foregroundColor);
        }

        Drawable drawableBigIcon = coBranding.loadBigIcon(resources);
        Drawable drawableFirstIcon = coBranding.loadFirstInfoIcon(resources);
        Drawable drawableSecondIcon = coBranding.loadSecondInfoIcon(resources);

        // A null icon from the branding gets the matching bundled drawable instead.
        if (drawableBigIcon == null) {
            drawableBigIcon = resources.getDrawable(R.drawable.v2_fre_passes_big);
        }
        if (drawableFirstIcon == null) {
            drawableFirstIcon = resources.getDrawable(R.drawable.v2_fre_pass_56);
        }
        if (drawableSecondIcon == null) {
            drawableSecondIcon = resources.getDrawable(R.drawable.v2_fre_store_56);
        }

        titleView.setText(title);
        this.firstInfo.setText(firstInfo);
        this.secondInfo.setText(secondInfo);

        bigIcon.setImageDrawable(drawableBigIcon);
        firstIcon.setImageDrawable(drawableFirstIcon);
        secondIcon.setImageDrawable(drawableSecondIcon);

        applyColors(backgroundColor, foregroundColor);

        return view;
    }

    private void applyColors(int backgroundColor, int foregroundColor) {
        // Only the title container takes the background; the title, both info lines and the button
        // text take the foreground.
        titleContainer.setBackgroundColor(backgroundColor);
        titleView.setTextColor(foregroundColor);
        firstInfo.setTextColor(foregroundColor);
        secondInfo.setTextColor(foregroundColor);
        // The divider uses the foreground RGB at alpha 102 of 255, about 40% opacity, so it
        // follows the text color on any branded background.
        buttonDivider.setBackgroundColor(Color.argb(102, Color.red(foregroundColor),
                Color.green(foregroundColor), Color.blue(foregroundColor)));

        actionButton.setTextColor(foregroundColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds a fixed string entry to the bundle before the fragment's own state is saved.
        outState.putString("google.issue.19211", "1");
        super.onSaveInstanceState(outState);
    }
}
