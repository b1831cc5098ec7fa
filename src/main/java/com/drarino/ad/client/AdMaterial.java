/*
 * Holds one ad ready for display, built from a parsed AdInfo plus decoded bitmaps in one of three
 * forms: a single material with image and logo, a group of MaterialItem entries, or an HTML
 * snippet. applyMacro puts a request id into the click and tracking URLs, building new lists and
 * item copies instead of editing the originals. Callers then check isReady, show the content, and
 * call reportImpression and handleClick, which send the stored tracking URLs through
 * ConnectionFactory.
 */
package com.drarino.ad.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AdMaterial {
	public enum AdType {
		MATERAIL_META, GROUP_META, HTML_META
	}

	public static class MaterialItem {
		private final String materialType;
		private final String title;
		private final Bitmap image;
		private String clickUrl;

		/**
		 * Copy constructor used by replaceMacrosInItems, so the substitution changes a new item
		 * rather than one held in the source list.
		 */
		MaterialItem(MaterialItem item) {
			this.materialType = item.materialType;
			this.title = item.title;
			this.image = item.image;
			this.clickUrl = item.clickUrl;
		}

		MaterialItem(AdInfo.AdGroupEntry entry, Bitmap image) {
			this.materialType = entry.materialType;
			this.title = entry.title;
			this.clickUrl = entry.clickUrl;
			this.image = image;
		}

		/**
		 * Edits this item's click URL in place and returns it; an empty or null requestId leaves
		 * the URL unchanged.
		 */
		MaterialItem replaceMacro(String requestId) {
			if (!TextUtils.isEmpty(requestId)) {
				this.clickUrl = AdMaterial.replaceMacro(this.clickUrl, requestId);
			}
			return this;
		}

		public String getClickUrl() {
			return clickUrl;
		}

		public Bitmap getBitmap() {
			return image;
		}

		public boolean hasImage() {
			return image != null;
		}
	}

	private final AdType type;
	private final String adSlotId;

	private String materialType;
	private String title;
	private String advertisement;
	private Bitmap image;
	private String clickUrl;

	private List clickTracks;
	private List impressionTracks;

	private Bitmap logo;

	private List groupItems;

	private String htmlSnippet;

	/**
	 * Null or empty input comes back as is; otherwise a new list is built and the caller's list
	 * stays untouched.
	 */
	static List replaceMacros(List urls, String requestId) {
		if (urls == null || urls.isEmpty()) {
			return urls;
		}
		List replaced = new ArrayList(urls.size());
		for (Iterator it = urls.iterator(); it.hasNext();) {
			replaced.add(ConnectionFactory.replaceMacro((String) it.next(), requestId));
		}
		return replaced;
	}

	static List replaceMacrosInItems(List items, String requestId) {
		if (items == null || items.isEmpty()) {
			return items;
		}
		List replaced = new ArrayList(items.size());
		for (Iterator it = items.iterator(); it.hasNext();) {
			replaced.add(new MaterialItem((MaterialItem) it.next()).replaceMacro(requestId));
		}
		return replaced;
	}

	static String replaceMacro(String url, String requestId) {
		return !TextUtils.isEmpty(url) ? ConnectionFactory.replaceMacro(url, requestId) : url;
	}

	AdMaterial(AdInfo info, Bitmap media, Bitmap logo) {
		this.adSlotId = info.adSlotId;
		this.impressionTracks = info.impressionTracks;
		this.clickTracks = info.clickTracks;

		this.type = AdType.MATERAIL_META;
		this.materialType = info.materialType;
		this.title = info.title;
		this.advertisement = info.advertisement;
		this.clickUrl = info.clickUrl;
		this.image = media;
		this.logo = logo;
	}

	AdMaterial(AdInfo info, List items) {
		this.adSlotId = info.adSlotId;
		this.impressionTracks = info.impressionTracks;
		this.clickTracks = info.clickTracks;

		this.type = AdType.GROUP_META;
		this.groupItems = items;
	}

	AdMaterial(AdInfo info) {
		this.adSlotId = info.adSlotId;
		this.impressionTracks = info.impressionTracks;
		this.clickTracks = info.clickTracks;

		this.type = AdType.HTML_META;
		this.htmlSnippet = info.htmlSnippet;
	}

	/**
	 * Mutates this object and returns it for chaining; an empty reqId changes nothing. List fields
	 * are replaced by fresh lists, so the AdInfo this was built from keeps its original URLs.
	 */
	AdMaterial applyMacro(String reqId) {
		if (!TextUtils.isEmpty(reqId)) {
			this.clickUrl = replaceMacro(this.clickUrl, reqId);
			this.impressionTracks = replaceMacros(this.impressionTracks, reqId);
			this.clickTracks = replaceMacros(this.clickTracks, reqId);
			this.groupItems = replaceMacrosInItems(this.groupItems, reqId);
		}

		return this;
	}

	public void reportImpression(Context context) {
		ConnectionFactory.sendTracks(context, this.impressionTracks);
	}

	public void trackClicks(Context context) {
		ConnectionFactory.sendTracks(context, this.clickTracks);
	}

	/**
	 * Opens the click URL with an ACTION_VIEW intent from the view's context and only then sends
	 * the click tracks; with no click URL neither happens.
	 */
	public void handleClick(View view) {

		String url = getClickUrl();
		if (!TextUtils.isEmpty(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));

			Context context = view.getContext();
			context.startActivity(intent);

			trackClicks(context);
		}
	}

	public String getTitle() {
		return this.title;
	}

	public String getDescription() {
		return this.advertisement;
	}

	/**
	 * A group uses its first item's URL, so a click on a group always opens item zero's link.
	 */
	public String getClickUrl() {
		return isGroup() ? ((MaterialItem) groupItems.get(0)).getClickUrl() : this.clickUrl;
	}

	public Bitmap getImageBitmap() {
		return this.image;
	}

	public Bitmap getIconBitmap() {
		return this.logo;
	}

	public List getItems() {
		return this.groupItems;
	}

	public boolean isBanner() {
		return "BANNER".equalsIgnoreCase(this.materialType);
	}

	public boolean isNews() {
		return "NEWS_FEED".equalsIgnoreCase(this.materialType);
	}

	public boolean isImage() {
		return "IMAGE_FEED".equalsIgnoreCase(this.materialType);
	}

	/**
	 * A group is recognised by its items, not by materialType, which the group and HTML
	 * constructors leave null.
	 */
	public boolean isGroup() {
		return this.groupItems != null && !this.groupItems.isEmpty();
	}

	/**
	 * Banner and news materials need the image, image feeds need image and logo, and a group needs
	 * every item to have an image. An HTML material has neither a material type nor items, so it
	 * reaches the last branch and is never ready.
	 */
	public boolean isReady() {
		boolean b = true;
		if (isBanner())
			b = this.image != null;
		else if (isImage())
			b = this.logo != null && this.image != null;
		else if (isNews())
			b = this.image != null;
		else if (isGroup())
			for (Iterator it = this.groupItems.iterator(); it.hasNext();) {
				if (!((MaterialItem) it.next()).hasImage())
					return false;
			}
		else {
			b = false;
		}
		return b;
	}
}
