/*
 * Fetches a province name from a web service and keeps it in memory and in preferences. A query
 * starts on a connectivity change with an available network and sends one request. Failures are
 * retried, and on success or final failure the current province goes to the listener and the
 * connectivity listener is removed. The querying flag keeps a single request chain in flight.
 */
package com.opera.max.util;

import android.net.NetworkInfo;
import android.text.TextUtils;

import com.loopj.android.http.TextHttpResponseHandler;
import com.opera.max.BoostApplication;
import com.opera.max.web.ConnectivityMonitor;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocator {
	
	private static GeoLocator instance;

	public static GeoLocator getInstance() {
		if (instance == null)
			instance = new GeoLocator();
		return instance;
	}
	
	private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
		@Override
		public void onConnectivityChanged(NetworkInfo networkInfo) {
			// Null network info or an unavailable network starts nothing.
			if (networkInfo != null && networkInfo.isAvailable())
				startQuery();
		}
	};
	
	private final PrefsStore prefs;
	private OnProvinceListener listener;
	private String province;
	
	private boolean querying;
	private int retryCount;
	
	
	private GeoLocator() {
		prefs = new PrefsStore("geoloc");
		province = prefs.getString("province", "");
	}
	
	private void startQuery() {
		if (!querying) {
			querying = true;
			sendRequest();
		}
	}
	
	/**
	 * Counts failed attempts; with maxRetries 3, failures one to three resend and the fourth
	 * finishes, so at most four requests go out.
	 */
	private void retryOrFinish(int maxRetries) {
		retryCount++;
		if (retryCount > maxRetries)
			finishQuery();
		else
			sendRequest();
	}
	
	private void finishQuery() {
		ConnectivityMonitor.getInstance(BoostApplication.getAppContext()).removeListener(connectivityListener);
		querying = false;
		// Resetting here gives the next query a full retry budget.
		retryCount = 0;
		if (listener != null)
			listener.onProvinceResult(province);
	}
	
	private void sendRequest() {
		HttpClientProvider.getDefaultClient().get("http://geo.example/query/geo", new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
				retryOrFinish(3);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				try {
					JSONObject json = new JSONObject(response);
					int code = json.getInt("code");
					// A nonzero code or a JSON error sets province to null in memory while the
					// stored value stays, so getProvince returns null until the next query.
					province = code == 0 ? json.getString("p") : null;
					if (!TextUtils.isEmpty(province))
						prefs.setString("province", province);
				} catch (JSONException ignored) {
					province = null;
				}
				finishQuery();
			}
		});
		
		
	}
	
		
	public String getProvince() {
		return province;
	}
	
	
	public interface OnProvinceListener {
		void onProvinceResult(String province);
	}
}
