package com.drarino.ad.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestConfig {
	/**
	 * Both defaults are 60000 and apply to every new config.
	 */
	private static int defaultConnectTimeout = 60000;
	private static int defaultReadTimeout = 60000;

	private Map extras;
	private String requestIdKey = "drarino.ad.requestid_1";
	private String slotId;
	private int connectTimeout = defaultConnectTimeout;
	private int readTimeout = defaultReadTimeout;

	private List adSlots = new ArrayList();
	private final Context context;

	public RequestConfig(Context context) {
		// Keeps only the application context, so the config does not hold on to the caller's
		// context.
		this.context = context.getApplicationContext();
	}

	public RequestConfig addSlot(String id) {
		this.adSlots.add(id);
		return this;
	}

	public RequestConfig putExtra(String name, String val) {
		if (this.extras == null) {
			this.extras = new HashMap();
		}
		this.extras.put(name, val);

		return this;
	}

	public AdLoader build() {
		return new AdClientImpl(this);
	}

	public String getRequestIdKey() {
		return this.requestIdKey;
	}

	public String getSlotId() {
		return this.slotId;
	}

	public int getConnectTimeout() {
		return this.connectTimeout;
	}

	public int getReadTimeout() {
		return this.readTimeout;
	}

	public Context getContext() {
		return this.context;
	}

	public List getSlots() {
		return this.adSlots;
	}

	/**
	 * null until the first putExtra call.
	 */
	public Map getExtras() {
		return this.extras;
	}
}
