/*
 * Shows a single "what are passes" link pointing to the FAQ address of the current cobranding. The
 * text is built when the view attaches to a window and rebuilt on every cobranding change. The
 * cobranding listener is added on attach and removed on detach, so updates arrive only while the
 * view is on screen.
 */
package com.opera.max.ui.v2.pass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.opera.max.OperatorBranding;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

public class WidgetWhatArePasses extends TextView implements CobrandingManager.OnCoBrandingChangedListener {
    public WidgetWhatArePasses(Context context) {
        super(context);
    }

    public WidgetWhatArePasses(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetWhatArePasses(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public WidgetWhatArePasses(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // LinkMovementMethod makes a tap on the URLSpan open the link.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void updateText() {
        SpannableString text = new SpannableString(getContext().getString(R.string.v2_what_are_passes));
        // The whole string is one link with one text style.
        text.setSpan(new URLSpan(getFaqUrl()), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TextAppearanceSpan(getContext(), R.style.v2_footer_what_are_passes), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        setText(text, BufferType.SPANNABLE);
    }

    private String getFaqUrl() {
        final String empty = null;
        String faqUrl = CobrandingManager.currentCoBranding(getContext()).getFaqUrl(empty);
        if (StringUtils.isEmpty(faqUrl)) {
            faqUrl = "http://help.example/faq2.html";
        } else if (!faqUrl.startsWith("http:") && !faqUrl.startsWith("https:")) {
            faqUrl = "http://" + faqUrl;
        }
        return faqUrl;
    }

    @Override
    public void onCoBrandingChanged(OperatorBranding cobranding) {
        updateText();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CobrandingManager.getInstance(getContext()).addListener(this);
        updateText();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before the superclass detaches, so no cobranding update rebuilds the text after
        // detach.
        CobrandingManager.getInstance(getContext()).removeListener(this);
        super.onDetachedFromWindow();
    }

}
