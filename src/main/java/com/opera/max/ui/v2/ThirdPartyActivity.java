/*
 * Shows the bundled third-party license page from the app's assets in a WebView, under a toolbar.
 * start launches the screen and plays a slide-forward transition when the caller is an Activity,
 * and every exit through finish plays the slide-back transition.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.drarino.safedata.R;

public class ThirdPartyActivity extends BaseActivity {
    private WebView licenseView;

    public static void start(Context context) {
        Intent intent = new Intent(context, ThirdPartyActivity.class);
        context.startActivity(intent);
        // Only an Activity caller gets the transition animation.
        if (context instanceof Activity)
            UiUtils.animateSlideForward((Activity) context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_third_party);
        licenseView = (WebView) findViewById(R.id.webview);
        licenseView.loadUrl("file:///android_asset/licenses/licenses.html");
        final Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        UiUtils.setupToolbar(this, toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the screen through finish, so the slide-back animation
        // plays.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every close of this screen goes through here, so the slide-back animation plays for both
        // the back and the up paths.
        UiUtils.animateSlideBack(this);
    }
}
