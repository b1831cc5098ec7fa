/*
 * Turns one ad's JSON object into fields, taking the first content kind present in the order
 * material_meta, meta_group, html_snippet, and records that kind's key in type. getLocalPaths
 * reads type afterwards to list the cache paths of the images that content needs, so before a
 * successful parse it returns an empty list.
 */
package com.drarino.ad.client;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdInfo {
	static class AdGroupEntry {
		String materialType;
		String title;
		String media;
		String clickUrl;
	}

	String adSlotId;
	List impressionTracks;
	List clickTracks;

	String materialType;
	String title;
	String advertisement;
	String media;
	String clickUrl;
	String logo;
	List groupItems;
	String htmlSnippet;
	String type;
	String json;

	/**
	 * Returns true only when one of the three content kinds was found; adSlotId and both tracking
	 * lists are filled either way. Throws JSONException when ad is not a JSON object.
	 */
	boolean parse(String ad) throws JSONException {
		boolean ok = false;

		JSONObject e = new JSONObject(ad);
		this.adSlotId = e.optString("adslot_id");
		this.impressionTracks = parseTrackUrls(e.optJSONArray("impr_track"));
		this.clickTracks = parseTrackUrls(e.optJSONArray("clk_track"));
		this.json = ad;
		JSONObject meta = e.optJSONObject("material_meta");
		if (meta != null) {
			ok = true;
			this.materialType = meta.optString("material_type");
			this.title = meta.optString("title");
			this.advertisement = meta.optString("advertisement");
			this.media = meta.optString("media");
			this.clickUrl = meta.optString("clk_url");
			this.logo = meta.optString("logo");
			this.type = "material_meta";
		} else {
			JSONArray groupList = e.optJSONArray("meta_group");
			if (groupList != null && groupList.length() > 0) {
				ok = true;
				this.groupItems = new ArrayList(groupList.length());
				for (int j = 0; j < groupList.length(); ++j) {
					JSONObject m = groupList.optJSONObject(j);
					AdGroupEntry groupEntry = new AdGroupEntry();
					groupEntry.materialType = m.optString("material_type");
					groupEntry.title = m.optString("title");
					groupEntry.media = m.optString("media");
					groupEntry.clickUrl = m.optString("clk_url");

					this.groupItems.add(groupEntry);
				}
				this.type = "meta_group";
			} else {
				this.htmlSnippet = e.optString("html_snippet");
				if (!TextUtils.isEmpty(this.htmlSnippet)) {
					ok = true;
					this.type = "html_snippet";
				} else {
					// With no usable content the stored raw JSON is cleared, so a rejected ad
					// keeps none of it.
					this.json = "";
				}
			}
		}
		return ok;
	}

	/**
	 * A missing array gives an empty list, never null, and empty strings are skipped, so
	 * ["a","","b"] yields [a, b].
	 */
	private List parseTrackUrls(JSONArray trackArray) {
		List urls = new ArrayList();
		int j = 0;
		while (trackArray != null && j < trackArray.length()) {
			String url = trackArray.optString(j);
			if (!TextUtils.isEmpty(url)) {
				urls.add(url);
			}

			++j;
		}
		return urls;
	}

	/**
	 * For material_meta the list holds two entries, media then logo; for meta_group one per item
	 * in item order; for html_snippet or an unparsed object it is empty.
	 */
	List getLocalPaths() {
		List paths = new ArrayList();
		if ("material_meta".equals(this.type)) {
			paths.add(AdCache.getLocalPath(this.media));
			paths.add(AdCache.getLocalPath(this.logo));
		} else if ("meta_group".equals(this.type)) {
			for (int i = 0; i < this.groupItems.size(); ++i) {
				AdGroupEntry e = (AdGroupEntry) this.groupItems.get(i);
				paths.add(AdCache.getLocalPath(e.media));
			}
		}
		return paths;
	}
}
