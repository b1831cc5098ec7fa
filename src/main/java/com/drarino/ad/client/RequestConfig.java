/*
 * Collects the settings for an ad request, namely server URL, slot ids, extra headers and
 * timeouts, through chained setters; build then passes the config to AdClientImpl, which reads it
 * back through the getters.
 */
package com.drarino.ad.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestConfig {
	/**
	 * Both timeouts start at 60000.
	 */
	private static int defaultConnectTimeout = 60000;
	private static int defaultReadTimeout = 60000;

	private Map extras;
	private String requestIdKey = "drarino.ad.requestid_1";
	private String slotId;
	private String url;
	private int connectTimeout = defaultConnectTimeout;
	private int readTimeout = defaultReadTimeout;

	private List adSlots = new ArrayList();
	private final Context context;

	public RequestConfig(Context context) {
		// Only the application context is kept, so a config held by a loader does not pin the
		// caller's Activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * The ad server's address; ads are requested from it by POST.
	 */
	public RequestConfig setUrl(String url) {
		this.url = url;
		return this;
	}

	/**
	 * Ids keep their insertion order and duplicates are not filtered.
	 */
	public RequestConfig addSlot(String id) {
		this.adSlots.add(id);
		return this;
	}

	/**
	 * The map is created on first use, and adding a name again replaces its earlier value.
	 */
	public RequestConfig addHeader(String name, String val) {
		if (this.extras == null) {
			this.extras = new HashMap();
		}
		this.extras.put(name, val);

		return this;
	}

	public AdLoader build() {
		return new AdClientImpl(this);
	}

	/**
	 * Returns the fixed key string, not an id generated per request.
	 */
	public String getRequestId() {
		return this.requestIdKey;
	}

	public String getSlotId() {
		return this.slotId;
	}

	public String getUrl() {
		return this.url;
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

	public List getSlotIds() {
		return this.adSlots;
	}

	/**
	 * null until the first addHeader call.
	 */
	public Map getExtraHeaders() {
		return this.extras;
	}
}
