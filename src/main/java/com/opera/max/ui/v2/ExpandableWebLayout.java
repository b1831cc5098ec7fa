/*
 * Shows an HTML snippet in a WebView that can switch between a fixed collapsed height and its full
 * content height when the user taps an arrow. setHtml hides the content and shows a progress bar.
 * The chrome client waits for progress 100, then contentCheckRunnable polls until the page reports
 * a height, reveals it and lets updateExpandable decide whether the arrow and fade overlay appear.
 * A tap fades the arrow and overlay, the animator listener then flips the expanded flag and
 * resizes, and every resize rewrites this view's own layout params.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.drarino.safedata.R;
import com.opera.max.Styleables;

public class ExpandableWebLayout extends RelativeLayout implements LayoutTransition.TransitionListener {

    /**
     * Height in pixels from the layout attribute; construction throws if it is missing.
     */
    private int collapsedHeight;
    /**
     * True while the layout sits at collapsedHeight with the downward arrow, false when it shows
     * the whole content or is not expandable; starting true makes newly loaded tall content open
     * collapsed.
     */
    private boolean expanded = true;
    /**
     * Written only through setExpandable; once true, content loaded later is not made expandable
     * automatically.
     */
    private boolean collapsedByUser = false;
    private int backgroundColor = 0;
    private View fadeView;
    private WebView webView;
    private ProgressBar progressBar;
    private ImageView arrowView;
    private ObjectAnimator arrowHideAnimator;
    private ObjectAnimator arrowShowAnimator;
    private ObjectAnimator fadeHideAnimator;
    private ObjectAnimator fadeShowAnimator;
    private boolean fadeEnabled;
    /**
     * Set after a toggle on Jelly Bean and later, so endTransition brings the arrow back once the
     * height change has been laid out.
     */
    private boolean transitionPending;
    private int innerPadding;
    /**
     * False from setHtml until the page reports a nonzero height; updateExpandable resizes only
     * while it is true.
     */
    private boolean contentLoaded;

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            finishAnimation();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            finishAnimation();
        }

        private void finishAnimation() {
            flipExpandedState();
            // Before Jelly Bean the arrow reappears and becomes tappable at once; from Jelly Bean
            // on this waits for endTransition.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                arrowShowAnimator.start();
                arrowView.setClickable(true);
            } else {
                transitionPending = true;
            }
        }

        private void flipExpandedState() {
            expanded = !expanded;
            // True selects collapsedHeight, false the full scaled content height.
            setHeight(expanded ? collapsedHeight : getHtmlContentHeight());
            arrowView.setImageResource(expanded ? R.drawable.v2_arrow_bottom : R.drawable.v2_arrow_top);
        }
    };

    /**
     * Re-posts itself every 25 ms while the WebView still reports a content height of 0, which can
     * happen after progress has reached 100.
     */
    private Runnable contentCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (webView == null || progressBar == null) {
                return;
            }

            if (webView.getContentHeight() == 0) {
                postDelayed(this, 25);
                return;
            }

            contentLoaded = true;
            webView.setVisibility(VISIBLE);
            progressBar.setVisibility(INVISIBLE);
            // Expandable only if the content is taller than the collapsed height and the user has
            // not turned expanding off; e.g. 500 px of content with collapsedHeight 200 becomes
            // expandable and, with expanded still true, is set to 200.
            updateExpandable(getHtmlContentHeight() > collapsedHeight && !collapsedByUser, false);
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                // Waits 300 ms after loading completes before the height polling starts.
                postDelayed(contentCheckRunnable, 300);
            }
        }
    };

    public ExpandableWebLayout(Context context) {
        super(context);
        setupValues(null);
        initViews();
    }

    public ExpandableWebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupValues(attrs);
        initViews();
    }

    public ExpandableWebLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupValues(attrs);
        initViews();
    }

    /**
     * Starts only the fade phase; animatorListener then flips the flag and resizes. The arrow
     * always fades out, while the overlay fades out when leaving the collapsed height and back in
     * when returning to it.
     */
    public void toggleExpanded() {
        AnimatorSet animatorSet = new AnimatorSet();
        if (expanded) {
            animatorSet.playTogether(arrowHideAnimator, fadeHideAnimator);
        } else {
            animatorSet.playTogether(arrowHideAnimator, fadeShowAnimator);
        }

        animatorSet.addListener(animatorListener);
        animatorSet.start();
    }

    @Override
    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
    }

    @Override
    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
        // Acts only on transitions of this view itself and only once per pending toggle.
        if (view == this && transitionPending) {
            transitionPending = false;
            arrowShowAnimator.start();
            arrowView.setClickable(true);
        }
    }

    private int getHtmlContentHeight() {
        // Converts the page height to pixels with the WebView scale, rounded to nearest: 101 at
        // scale 1.5 gives 151.5 + 0.5, truncated to 152.
        return (int)(webView.getContentHeight() * webView.getScale() + 0.5f);

    }

    public void setExpandable(boolean expandable) {
        updateExpandable(expandable, true);
    }

    /**
     * Only callers with fromUser true change collapsedByUser; the automatic call after loading
     * leaves it as is.
     */
    private void updateExpandable(boolean expandable, boolean fromUser) {
        if (fromUser) {
            collapsedByUser = !expandable;
        }

        if (expandable) {
            arrowView.setVisibility(VISIBLE);
            arrowView.setImageResource(expanded ? R.drawable.v2_arrow_bottom : R.drawable.v2_arrow_top);
            if (fadeEnabled) {
                fadeView.setAlpha(expanded ? 1.0f : 0.0f);
                fadeView.setVisibility(VISIBLE);
            }
            if (contentLoaded) {
                setHeight(expanded ?  collapsedHeight : getHtmlContentHeight());
            }
        } else {
            // Non-expandable content is shown whole plus innerPadding; the overlay is hidden here
            // whatever fadeEnabled says.
            fadeView.setVisibility(GONE);
            arrowView.setVisibility(GONE);
            expanded = false;
            if (contentLoaded) {
                setHeight(getHtmlContentHeight() + innerPadding);
            }
        }
    }

    private void setHeight(int height) {
        // Changes the current layout params in place, so they must already be assigned;
        // requestLayout applies the new height.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = height;
        requestLayout();
    }

    /**
     * Reads, by index, the fade flag (default true), the collapsed height (-1 marks it missing)
     * and the WebView background color; a null attrs, as the context-only constructor passes,
     * throws.
     */
    private void setupValues(AttributeSet attrs) {
        if (attrs == null) {
            throw new RuntimeException("Collapsed height must be provided");
        }

        TypedArray a = getContext().obtainStyledAttributes(attrs,
                Styleables.Styleable.ExpandableWebLayout);

        try {
            fadeEnabled = a.getBoolean(0, true);
            collapsedHeight =
                    a.getDimensionPixelSize(1, -1);
            backgroundColor =
                    a.getColor(2, 0xFFFFFF);

            if (collapsedHeight < 0) {
                throw new RuntimeException("Collapsed height must be provided");
            }
        } finally {
            // In finally, so the TypedArray is recycled even when the height check throws.
            a.recycle();
        }
    }

    /**
     * Runs after setupValues, since the WebView takes backgroundColor here.
     */
    private void initViews() {
        inflate(getContext(), R.layout.v2_expandable_web_layout, this);

        innerPadding = getResources().getDimensionPixelOffset(R.dimen.v2_expandable_weblayout_inner_padding);
        fadeView = findViewById(R.id.v2_fade);
        progressBar = (ProgressBar) findViewById(R.id.v2_progress);
        arrowView = (ImageView) findViewById(R.id.v2_arrow);
        arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpanded();
                // Blocks repeat taps until the arrow is shown again after the toggle.
                arrowView.setClickable(false);
            }
        });

        webView = (WebView) findViewById(R.id.v2_webview);
        webView.setBackgroundColor(backgroundColor);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setDefaultFontSize(12);

        arrowHideAnimator = createAlphaAnimator(arrowView, 1.0f, 0.0f);
        arrowShowAnimator = createAlphaAnimator(arrowView, 0.0f, 1.0f);
        fadeHideAnimator = createAlphaAnimator(fadeView, 1.0f, 0.0f);
        fadeShowAnimator = createAlphaAnimator(fadeView, 0.0f, 1.0f);
    }

    private ObjectAnimator createAlphaAnimator(View target, float start, float end) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, View.ALPHA, start, end);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(120);
        return animator;
    }

    public void setHtml(final String html) {
        // With content already loaded, the WebView first loads about:blank through a one-shot
        // client; when that finishes it shrinks the layout to 1 px, restores chromeClient and
        // loads the new HTML, so the normal polling runs again.
        if (contentLoaded) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    if (newProgress == 100) {
                        setHeight(1);
                        webView.setWebChromeClient(chromeClient);
                        webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
                    }
                }
            });
            webView.loadUrl("about:blank");
        } else {
            webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
        }
        // Only the progress bar stays visible until contentCheckRunnable measures the new content.
        contentLoaded = false;
        webView.setVisibility(INVISIBLE);
        fadeView.setVisibility(INVISIBLE);
        arrowView.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
    }
}
