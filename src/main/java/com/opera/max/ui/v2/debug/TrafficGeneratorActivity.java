/*
 * Screen that shows TrafficGeneratorFragment below a toolbar, with slide animations on entry and
 * exit. It also holds the AppDetailsListener through which an AppDetailsDialog reaches that
 * fragment.
 */
package com.opera.max.ui.v2.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.opera.max.ui.v2.UiUtils;
import com.drarino.safedata.R;

public class TrafficGeneratorActivity extends AppCompatActivity {

	/**
	 * Set by TrafficGeneratorFragment in onCreate and read by AppDetailsDialog when OK is pressed;
	 * it is null until it is set.
	 */
	private AppDetailsDialog.AppDetailsListener detailsListener;

	public static void start(Activity activity) {
		Intent intent = new Intent(activity, TrafficGeneratorActivity.class);
		activity.startActivity(intent);
		UiUtils.animateSlideForward(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v2_activity_toolbar);

		TrafficGeneratorFragment contentFragment = new TrafficGeneratorFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.v2_activity_toolbar_content, contentFragment).commit();

		UiUtils.setupToolbar(this, (Toolbar)findViewById(R.id.v2_toolbar));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home button closes the screen, and the override of finish adds the
		// slide-back animation.
		if (item != null && item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		UiUtils.animateSlideBack(this);
	}

	public void setDetailsListener(AppDetailsDialog.AppDetailsListener listener) {
		detailsListener = listener;
	}

	public AppDetailsDialog.AppDetailsListener getDetailsListener() {
		return detailsListener;
	}
}
