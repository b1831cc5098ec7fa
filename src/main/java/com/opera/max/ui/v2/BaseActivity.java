/*
 * Base for the app's activities. It applies the locale on create and on resume. On every start it
 * logs a screen view named after the concrete class, with params and extras that subclasses may
 * supply, and reports a user interaction. It also offers a lazily made Handler.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;

import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.UsageStats2;
import com.opera.max.web.LocaleUtils;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("Registered")
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {
	private Handler handler;
	/**
	 * lowBit(1) is 1 & 1 = 1, so the tracking bit is set and onStart logs. TRACK_BIT is a
	 * constant, so its value is known here even though it is declared below.
	 */
	private final int flags = lowBit(TRACK_BIT);

	private static final int TRACK_BIT = 1 << 0;

	/**
	 * Made on first use; onDestroy removes every callback and message still pending on it.
	 */
	protected Handler getHandler() {
		if (handler == null)
			handler = new Handler();
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtils.applyLocale(this);
	}

	@Override
	protected void onDestroy() {
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if ((flags & TRACK_BIT) != 0)
			StatisticsTracker.logScreenView(this, getScreenName(), getAnalyticsParams(), getAnalyticsExtras());
		UsageStats2.getInstance().onUserInteraction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocaleUtils.applyLocale(this);
	}

	private String getScreenName() {
		return this.getClass().getSimpleName();
	}

	protected Map getAnalyticsParams() {
		return new HashMap();
	}

	protected Map getAnalyticsExtras() {
		return new HashMap();
	}

	private static int lowBit(int value) {
		return value & 1;
	}
}
