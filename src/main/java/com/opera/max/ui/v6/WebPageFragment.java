/*
 * Shows one web page in a WebView built in code, with an optional centered loading spinner. The
 * URL and the spinner flag come from the fragment arguments written by newInstance and read in
 * onAttach. onCreateView builds the view, shows the spinner and starts the load. The spinner is
 * removed when the page reports 90 percent progress, when a 20 second timer fires, or when the
 * view is destroyed, whichever comes first. Downloads the page starts are handed off through a
 * view intent.
 */
package com.opera.max.ui.v6;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.opera.max.util.WebViewCacheConfig;
import com.drarino.safedata.R;

public class WebPageFragment extends WorkaroundFragment {
    private String url;
    private WebView webView;
    private View loadingView;
    private boolean showProgress;
    private final ProgressChromeClient progressClient = new ProgressChromeClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires 20 seconds after a load starts, so the spinner comes down even if progress never
     * reaches 90.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("show_progress")) {
                showProgress = arguments.getBoolean("show_progress");
            } else {
                // A missing flag means no spinner; a missing url leaves the field null.
                showProgress = false;
            }
            if (arguments.containsKey("url")) {
                url = arguments.getString("url");
            }
        }
    }

    /**
     * Arguments survive fragment recreation, which is why onAttach reads them instead of fields
     * set here.
     */
    public static WebPageFragment newInstance(String url, boolean showProgress, boolean darkBackground) {
        WebPageFragment f = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("show_progress", showProgress);
        f.setArguments(args);
        return f;
    }

    private void loadUrlWithTimeout() {
        // With a null url neither the load nor the timeout starts.
        if (url != null) {
            webView.loadUrl(url);
            // Posted each time a view is created; onDestroyView removes it.
            handler.postDelayed(timeoutRunnable, 20000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createWebView();
        RelativeLayout root = new RelativeLayout(getActivity());
        // -1 is MATCH_PARENT, so the WebView fills the root.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        root.addView(webView, layoutParams);
        // The spinner is added after the WebView so it draws on top of it.
        maybeShowLoading(root);
        loadUrlWithTimeout();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView = null;
        hideLoading();
        // Cancels a pending timeout so it cannot run after the view is gone.
        handler.removeCallbacks(timeoutRunnable);
    }

    private void maybeShowLoading(RelativeLayout root) {
        if (showProgress) {
            showLoading(root);
        }
    }

    private void showLoading(RelativeLayout root) {
        // Only one spinner at a time; a second call while one exists does nothing.
        if (loadingView == null) {
            loadingView = LayoutInflater.from(getContext()).inflate(R.layout.content_loading, root, false);
            RelativeLayout.LayoutParams loadingViewLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
            // 13 is RelativeLayout.CENTER_IN_PARENT and -1 is RelativeLayout.TRUE, which centers
            // the spinner; the -2 above is WRAP_CONTENT.
            loadingViewLayoutParams.addRule(13, -1);
            root.addView(loadingView, loadingViewLayoutParams);
            View progress = loadingView.findViewById(R.id.progress);
            ((ImageView) progress).setImageLevel(8750);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.pass_loading_dialog_animation);
            animation.setInterpolator(new LinearInterpolator());
            progress.setAnimation(animation);
        }
    }

    private void hideLoading() {
        if (this.loadingView != null) {
            View view = getView();
            // Removal needs the fragment's root view; with no view, the spinner reference is kept.
            if (view != null && view instanceof ViewGroup) {
                ViewGroup root = (ViewGroup) view;
                View progress = this.loadingView.findViewById(R.id.progress);
                ((ImageView) progress).clearAnimation();
                // 8 is View.GONE.
                this.loadingView.setVisibility(8);
                root.removeView(this.loadingView);
                // Clearing the field lets a later showLoading build a new spinner and makes repeat
                // calls no-ops.
                this.loadingView = null;
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void createWebView() {
        webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        WebViewCacheConfig.configure(webView);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The download URL is opened with ACTION_VIEW instead of being fetched by the
                // WebView.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                WebPageFragment.this.startActivity(intent);
            }
        });
        webView.setWebChromeClient(progressClient);
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Hides at 90 percent rather than 100, so the spinner goes away before the last
            // resources finish.
            if (progress >= 90) {
                hideLoading();
            }
        }
    }
}
