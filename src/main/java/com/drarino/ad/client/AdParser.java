/*
 * Parses a server response into AdInfo objects: only an error_code of 0 yields ads, a missing code
 * counts as -1 and gives an empty list, and ads whose content parse rejects are dropped.
 */
package com.drarino.ad.client;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdParser {
	static List parseAds(String response) throws JSONException {
		List ads = new ArrayList();

		JSONObject json = new JSONObject(response);
		json.optString("request_id");
		int errcode = json.optInt("error_code", -1);
		if (errcode == 0) {
			JSONArray adArray = json.optJSONArray("ads");
			for (int j = 0; adArray != null && j < adArray.length(); ++j) {
				JSONObject a = adArray.optJSONObject(j);
				AdInfo ad = new AdInfo();
				if (ad.parse(a.toString())) {
					ads.add(ad);
				}
			}
		}
		return ads;
	}
}
