/*
 * Hosts a single web page fragment with an optional toolbar title. The start overloads put the
 * URL, title, progress and JavaScript options into the intent under ExtraKey names. onCreate reads
 * them back into fields, and createFragment passes url, showProgress and enableJs to
 * WebPageFragment.
 */
package com.opera.max.ui.v6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.opera.max.ui.v2.UiUtils;
import com.drarino.safedata.R;

public class WebActivity extends SingleFragmentActivity {
    /**
     * Extras are keyed by each constant's name, e.g. "URL".
     */
    private enum ExtraKey {
        URL,
        TITLE,
        SHOW_PROGRESS,
        OPEN_TYPE,
        ENABLE_JS
    }

    private String url;
    private String title;
    private boolean showProgress;
    private String openType;
    private boolean enableJs;

    /**
     * Defaults showProgress to true and, through the next overload, enableJs to false.
     */
    public static void start(Context context, String url, String title) {
        WebActivity.start(context, url, title, true);
    }

    public static void start(Context context, String url, String title, boolean showProgress) {
        WebActivity.start(context, url, title, showProgress, false);
    }

    public static void start(Context context, String url, String title, boolean showProgress, boolean enableJs) {
        Intent starter = new Intent(context, WebActivity.class);
        // Lets the activity start from a non-Activity context such as the application.
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.putExtra(ExtraKey.URL.name(), url);
        starter.putExtra(ExtraKey.TITLE.name(), title);
        starter.putExtra(ExtraKey.SHOW_PROGRESS.name(), showProgress);
        starter.putExtra(ExtraKey.ENABLE_JS.name(), enableJs);
        context.startActivity(starter);
        if (context instanceof Activity) {
            UiUtils.animateSlideForward(((Activity) context));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // Read before super.onCreate, so the fields are ready for createFragment.
        this.url = intent.getStringExtra(ExtraKey.URL.name());
        this.title = intent.getStringExtra(ExtraKey.TITLE.name());
        // A missing extra gives false here, unlike the true default of the shortest start
        // overload.
        this.showProgress = intent.getBooleanExtra(ExtraKey.SHOW_PROGRESS.name(), false);
        this.openType = intent.getStringExtra(ExtraKey.OPEN_TYPE.name());
        this.enableJs = intent.getBooleanExtra(ExtraKey.ENABLE_JS.name(), false);

        super.onCreate(savedInstanceState);

        // Without a title the toolbar is not set up and getSupportActionBar is not used.
        if (title != null) {
            UiUtils.setupToolbar(this, (Toolbar) findViewById(R.id.v2_toolbar));
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item != null) {
            switch (item.getItemId()) {
                // The toolbar's up button closes the activity with the slide-back animation from
                // finish.
                case android.R.id.home:
                    finish();
                    consumed = true;
                    break;
            }
        }

        if (!consumed) {
            // Items not handled here go to the superclass.
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public android.support.v4.app.Fragment createFragment(Bundle savedInstanceState) {
        return WebPageFragment.newInstance(url, showProgress, enableJs);
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.animateSlideBack(this);
    }
}
