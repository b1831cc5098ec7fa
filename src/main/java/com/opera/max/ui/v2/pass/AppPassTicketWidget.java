/*
 * Compound view that inflates the ticket layout into itself and renders one pass: icon, name,
 * description, duration, and either a price label or a countdown. bindPass reads the pass status
 * from PassManager and chooses which of duration, price and countdown are visible. The visibility
 * stored by setPriceVisible is reused by bindPass for the price or the countdown, so it should be
 * set before binding. setDetailsVisible toggles the description and moves the price row's top
 * margin.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.Styleables;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassIconSet;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassUtils;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.Duration;
import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

public class AppPassTicketWidget extends LinearLayout {

    private LinearLayout priceLayout;
    private ImageView icon;
    private TextView nameView;
    private TextView descriptionView;
    private TextView durationView;
    private TextView priceView;
    private PassCountDownView countDownView;

    /**
     * setDetailsVisible acts only when the value differs from this, so only a false value from XML
     * changes the layout.
     */
    private boolean detailsVisible = true;

    /**
     * Applied to the price label, or to the countdown for an active pass; INVISIBLE rather than
     * GONE keeps their space in the layout.
     */
    private int priceVisibility = View.VISIBLE;

    public AppPassTicketWidget(Context context) {
        super(context);
        initView(context, null);
    }

    public AppPassTicketWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public AppPassTicketWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the layout's children children of the widget, which the
        // lookups below rely on.
        View root = inflater.inflate(R.layout.v2_pass_ticket_widget, this, true);

        priceLayout = (LinearLayout) root.findViewById(R.id.v2_price_layout);
        icon = (ImageView) root.findViewById(R.id.v2_pass_icon);
        nameView = (TextView) root.findViewById(R.id.v2_pass_name);
        descriptionView = (TextView) root.findViewById(R.id.v2_pass_description);
        durationView = (TextView) root.findViewById(R.id.v2_pass_duration);
        priceView = (TextView) root.findViewById(R.id.v2_pass_price);
        countDownView = (PassCountDownView) root.findViewById(R.id.v2_pass_count_down);

        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.v2_app_pass);

        if (attrs != null) {
            // Index 0 is read as the details flag, defaulting to the current value; the array is
            // recycled in finally even if reading throws.
            TypedArray arr = context.obtainStyledAttributes(attrs, Styleables.Styleable.AppPassTicketWidget);
            try {
                boolean details = arr.getBoolean(0, detailsVisible);
                setDetailsVisible(details);
            } finally {
                arr.recycle();
            }
        }
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setDuration(String duration) {
        durationView.setText(duration);
    }

    public void setPrice(String price) {
        priceView.setText(price);
    }

    public void setPriceVisible(boolean visible) {
        priceVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        // Only the price label is updated here; a later bindPass may hide it again or apply this
        // value to the countdown.
        priceView.setVisibility(priceVisibility);
    }

    public void setDetailsVisible(boolean visible) {
        if (visible != detailsVisible) {
            detailsVisible = visible;
            descriptionView.setVisibility(visible ? VISIBLE : GONE);

            Resources res = getResources();
            // Only the top margin changes, and the other three margins are kept from the current
            // params.
            LayoutParams lp = (LayoutParams) priceLayout.getLayoutParams();
            lp.setMargins(lp.leftMargin, (int) (visible ? res.getDimension(R.dimen.v2_margin_ticket_widget_details_top) :
                    res.getDimension(R.dimen.v2_margin_ticket_widget_details_top_description_disabled)),
                    lp.rightMargin, lp.bottomMargin);
            priceLayout.setLayoutParams(lp);
        }
    }

    public void bindPass(Pass pass, boolean largeIcon) {
        Context context = getContext();
        PassManager passManager = PassManager.getInstance(context);
        // status can be null, and that case shows the duration only.
        PassUtils.PassStatus status = PassUtils.getStatus(passManager, pass);
        // An unavailable pass is drawn in grey.
        boolean ignoreLowVersion = status != null && status.isUnavailable();

        setName(pass.name);
        setDescription(pass.briefDescription);
        setIcon(pass.getDrawableOrGrayscale(context,
                largeIcon ? PassIconSet.IconSize.LARGE_DOUBLE_WIDTH : PassIconSet.IconSize.LARGE,
                PassIconSet.IconValidity.VALID, true, ignoreLowVersion));
        // Passes without a duration get an empty label, so a label from an earlier bind on a
        // reused widget does not remain.
        if (pass.hasDuration()) {
            setDuration(Duration.fromMillis(pass.duration).getPluralLabel(context));
        } else {
            setDuration("");
        }
        // Three cases: no status shows duration only; an active pass shows only the countdown; any
        // other status shows duration plus a price label that holds the unavailable message or the
        // formatted price.
        if (status == null) {
            durationView.setVisibility(View.VISIBLE);
            priceView.setVisibility(View.GONE);
            countDownView.setVisibility(View.GONE);
        } else if (status.isActive()) {
            durationView.setVisibility(View.GONE);
            priceView.setVisibility(View.GONE);
            countDownView.setVisibility(priceVisibility);
        } else {
            durationView.setVisibility(View.VISIBLE);
            priceView.setVisibility(priceVisibility);
            countDownView.setVisibility(View.GONE);
            if (status.isUnavailable()) {
                // An empty unavailable message falls back to the generic unavailable string.
                CharSequence unText = StringUtils.isEmpty(pass.unavailableInfo.message)
                        ? context.getText(R.string.v2_app_pass_unavailable_activation_button)
                        : pass.unavailableInfo.message;
                priceView.setText(unText);
            } else {
                priceView.setText(passManager.formatPrice(pass));
            }
            // The price label is disabled for template and unavailable passes.
            priceView.setEnabled(!status.isTemplate() && !status.isUnavailable());
        }

        // The countdown is set up from the matching active pass only when it is visible and that
        // pass exists; otherwise it is reset so a reused widget stops an earlier countdown.
        if (UiUtils.isVisible(countDownView)) {
            Pass countDown = passManager.getActivePasses().getPassesById().get(pass.id);
            if (countDown != null) {
                countDownView.setupCountDown(countDown);
            }
        } else {
            countDownView.resetCountDown();
        }
    }

    public boolean isCountingDown() {
        return countDownView.isCountingDown();
    }

    public void resetCountDown() {
        countDownView.resetCountDown();
    }
}
