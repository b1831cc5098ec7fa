/*
 * Shows per-app data usage as a vertical list of rows, each with an app icon, a name, a
 * three-segment strip chart and left and right value texts. Callers set the network mode, which
 * picks the strip colours and the adapter mode, give an icon cache, and push rows through
 * setItems. The inner adapter lists the usage rows first and can append zero-usage rows for listed
 * apps that are absent from them. It scales the strips against maxima taken from the usage rows
 * and binds each row through a holder that remembers its last shown texts and style. Row clicks
 * and long clicks go to optional listeners.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.ui.v2.custom.RecyclerViewWithHeader;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineStamps;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;
import com.opera.max.web.IconCacheHolder;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppsUsageCardList extends RecyclerViewWithHeader implements VisibilityContract {

	/**
	 * Segment colours for the percent layout: mode colour, green, then the empty remainder. They
	 * stay null until setDataMode runs, and applyStyle passes them to the strips, so the mode must
	 * be set before rows bind.
	 */
	private int[] stripColors;
	/**
	 * Segment colours for the foreground/background layout: mode colour, its extra-dark variant,
	 * then the empty remainder.
	 */
	private int[] stripColorsDark;

	private String othersLabel;
	/**
	 * Formatted zero percent. A side whose percentage text equals it is hidden, as if its usage
	 * were zero.
	 */
	private String zeroText;
	/**
	 * Pixel width handed to DataSizeFormatter.styleSmallSize when styling value texts.
	 */
	private int bytesSuffixWidth;

	private static final NameComparator NAME_COMPARATOR = new NameComparator();

	/**
	 * Orders app entries by label with String.compareTo, so the order is case-sensitive. It is
	 * used only to sort the appended zero-usage rows.
	 */
	private static class NameComparator implements Comparator<ApplicationManager.AppEntry> {
		public int compareNames(ApplicationManager.AppEntry lhs, ApplicationManager.AppEntry rhs) {
			return lhs.getLabel().compareTo(rhs.getLabel());
		}

		@Override
		public int compare(ApplicationManager.AppEntry lhs, ApplicationManager.AppEntry rhs) {
			return compareNames(lhs, rhs);
		}
	}

	public AppsUsageCardList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AppsUsageCardList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AppsUsageCardList(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Runs from every constructor. It loads labels and sizes, installs a vertical layout manager,
	 * and installs the CardAdapter that getArrayAdapter later casts back.
	 */
	private void init(Context context) {
		Resources resources = context.getResources();
		othersLabel = resources.getString(R.string.v2_label_app_name_others);
		zeroText = StringUtils.formatPercent(0);

		bytesSuffixWidth = context.getResources().getDimensionPixelSize(R.dimen.v2_size_card_apps_usage_bytes_suffix);

		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		setLayoutManager(layoutManager);

		setAdapter(new CardAdapter());

		// Converts 2 dp to pixels and truncates. At density 3.0 that gives 6 px, at density 1.5 it
		// gives 3 px.
		int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		addItemDecoration(new SpacingDecoration(spacing));
	}

	private boolean isMobileMode() {
		return getArrayAdapter().isMobile();
	}

	/**
	 * The adapter mode is updated first because isMobileMode reads it when the colours below are
	 * chosen. For mobile, both arrays start with blue; otherwise they start with teal.
	 */
	public void setDataMode(TimelineDataMode mode) {
		Resources resources = getResources();
		getArrayAdapter().setMode(mode);

		stripColors = new int[]{
				resources.getColor(isMobileMode() ? R.color.v2_material_blue_primary : R.color.v2_material_teal_primary),
				resources.getColor(R.color.v2_material_green_primary),
				resources.getColor(R.color.v2_card_apps_usage_item_strip_empty)};
		stripColorsDark = new int[]{
				resources.getColor(isMobileMode() ? R.color.v2_material_blue_primary : R.color.v2_material_teal_primary),
				resources.getColor(isMobileMode() ? R.color.v2_material_blue_primary_extra_dark : R.color.v2_material_teal_primary_extra_dark),
				resources.getColor(R.color.v2_card_apps_usage_item_strip_empty)};
	}

	public void setIconsCache(IconCache iconCache) {
		getArrayAdapter().setIconCache(iconCache);
	}

	/**
	 * Only REMOVE is acted on; every other event is ignored.
	 */
	@Override
	public void onVisibilityEvent(VisibilityAction event) {
		switch (event) {
			case REMOVE:
				getArrayAdapter().getIconCache().releaseCache();
				break;
		}
	}

	/**
	 * items must not be null, since the adapter reads its size. Waking the scroll bars makes them
	 * appear briefly after the content changes.
	 */
	public void setItems(List items, boolean hasUnused, boolean invalidateScrollBar, DataSizeFormatter.DisplayMode displayMode, DataSizeFormatter.ValueUnit valueUnit) {
		getArrayAdapter().setItems(items, hasUnused, displayMode, valueUnit);
		if (invalidateScrollBar) {
			awakenScrollBars();
		}
	}

	/**
	 * The cast holds only while the adapter installed in init is still the list's adapter.
	 */
	public CardAdapter getArrayAdapter() {
		return (CardAdapter) getAdapter();
	}

	public void clearData() {
		getArrayAdapter().clearItems();
	}

	public void setOnItemClickListener(AppsUsageCardList.OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public void setOnItemLongClickListener(AppsUsageCardList.OnItemLongClickListener listener) {
		this.onItemLongClickListener = listener;
	}

	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;

	public interface OnItemClickListener {
		public void onItemClick(AppsUsageCard.AppUsage appUsage);
	}

	public interface OnItemLongClickListener {
		public boolean onItemLongClick(AppsUsageCard.AppUsage appUsage, View view);
	}

	/**
	 * A click with no listener set is dropped.
	 */
	private void notifyItemClicked(AppsUsageCard.AppUsage appUsage) {
		if (onItemClickListener != null) {
			onItemClickListener.onItemClick(appUsage);
		}
	}

	/**
	 * With no listener the long click returns false, so it is not consumed.
	 */
	private boolean notifyItemLongClicked(AppsUsageCard.AppUsage appUsage, View v) {
		if (onItemLongClickListener == null) {
			return false;
		}

		return onItemLongClickListener.onItemLongClick(appUsage, v);
	}

	/**
	 * Rows are usageItems in order, followed by unusedItems. Each view type is a layout resource
	 * id, so onCreateViewHolder inflates it directly.
	 */
	private class CardAdapter extends RecyclerView.Adapter {

		/**
		 * Wraps the IconCache given through setIconCache. setItems resizes it to the number of
		 * usage rows.
		 */
		public final IconCacheHolder iconCache = new IconCacheHolder(16);
		private final ApplicationManager appManager = ApplicationManager.getInstance(getContext());
		private final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * Both lists hold AppsUsageCard.AppUsage and are null before setItems and after
		 * clearItems.
		 */
		private List usageItems;
		private List unusedItems;

		private DataSizeFormatter.DisplayMode displayMode;
		private DataSizeFormatter.ValueUnit valueUnit;
		private TimelineDataMode timelineMode;
		/**
		 * Largest getTotal among the usage rows. In percent mode each row's third segment fills
		 * the rest up to it.
		 */
		private long maxTotal;
		/**
		 * Largest getRxWithOverhead among the usage rows. It is the reference for the remainder
		 * segment in foreground/background mode.
		 */
		private long maxSecondary;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return newCardViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((AppsUsageCardList.CardViewHolder) holder, position);
		}

		@Override
		public int getItemCount() {
			return (usageItems != null ? usageItems.size() : 0)
					+ (unusedItems != null ? unusedItems.size() : 0);
		}

		/**
		 * Positions below the usage count index usageItems, and the rest index unusedItems. For
		 * example, with 3 usage and 5 unused rows, position 4 maps to unusedItems.get(1).
		 */
		public AppsUsageCard.AppUsage getItem(int position) {
			AppsUsageCard.AppUsage item;
			if (position < usageItems.size()) {
				item = (AppsUsageCard.AppUsage) usageItems.get(position);
			} else {
				item = (AppsUsageCard.AppUsage) unusedItems.get(position - usageItems.size());
			}
			return item;
		}

		/**
		 * Rows with uid -3 use the more-apps layouts. The final row gets a _last variant, so with
		 * 4 rows only position 3 does.
		 */
		@Override
		public int getItemViewType(int position) {
			final boolean lastItem = position + 1 == getItemCount();
			final AppsUsageCard.AppUsage item = getItem(position);

			if (item.getUid() == -3) {
				return lastItem ? R.layout.v2_card_apps_usage_item_more_apps_last : R.layout.v2_card_apps_usage_item_more_apps;
			}

			return lastItem ? R.layout.v2_card_apps_usage_item_last : R.layout.v2_card_apps_usage_item;
		}

		/**
		 * The listeners read the holder's current item when clicked rather than one captured here,
		 * because recycled holders are rebound to other rows.
		 */
		public CardViewHolder newCardViewHolder(ViewGroup parent, int viewType) {
			final View view = inflater.inflate(viewType, parent, false);
			final CardViewHolder holder = new CardViewHolder(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final AppsUsageCard.AppUsage item = holder.getItem();
					notifyItemClicked(item);
				}
			});


			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final AppsUsageCard.AppUsage item = holder.getItem();
					return notifyItemLongClicked(item, v);
				}
			});

			return holder;
		}

		/**
		 * Holders whose layout lacks the left text stop here before setItem. Their item stays
		 * null, and that null is what the click listeners pass on.
		 */
		public void bindItem(AppsUsageCardList.CardViewHolder holder, int position) {
			final AppsUsageCard.AppUsage item = getItem(position);

			if (holder.viewsMissing)
				return;

			// The first bind forces styling. Later binds restyle only when the display mode has
			// changed since the holder's last style.
			if (!holder.bound) {
				applyStyle(holder, true);
				holder.bound = true;
			} else {
				applyStyle(holder, false);
			}

			holder.setItem(item);

			bindUsage(holder, item);

			final int uid = item.getUid();
			// Placeholder uids get the default icon and a fixed label; real uids are looked up. If
			// the lookup returns null, the icon and name are left as they were.
			if (ApplicationManager.isPlaceholderUid(uid)) {
				bindIcon(holder, uid);
				bindName(holder, uid);
			} else {
				final ApplicationManager.AppEntry app = appManager.getEntry(uid);
				assert (app != null);
				if (app != null) {
					bindAppIcon(holder, app);
					bindAppName(holder, app);
				}
			}
		}

		private void bindIcon(CardViewHolder holder, int uid) {
			holder.icon.setImageDrawable(iconCache.getIconCache(getContext()).getDefaultIcon());
		}

		private void bindName(CardViewHolder holder, int uid) {
			// Uid -4 stands for all other apps.
			if (uid == -4) {
				holder.nameView.setText(othersLabel);
			} else {
				holder.nameView.setText(ApplicationManager.placeholderLabel(uid));
			}
		}

		private void bindAppIcon(CardViewHolder holder, ApplicationManager.AppEntry app) {
			holder.icon.setImageDrawable(iconCache.getIconCache(getContext()).getIcon(app.getUid()));
		}

		private void bindAppName(CardViewHolder holder, ApplicationManager.AppEntry app) {
			holder.nameView.setText(app.getLabel());
		}

		/**
		 * usageItems is stored before buildUnusedItems so those apps are excluded. Maxima come
		 * from the usage rows only, so zero-usage rows never change the scaling.
		 * notifyDataSetChanged comes last so rebinding sees all the new state.
		 */
		public void setItems(List items, boolean hasUnused, DataSizeFormatter.DisplayMode mode, DataSizeFormatter.ValueUnit unit) {
			this.usageItems = items;
			iconCache.getIconCache(getContext()).resizeCache(items.size());
			this.unusedItems = hasUnused ? buildUnusedItems(usageItems) : null;
			this.displayMode = mode;
			this.valueUnit = unit;
			computeMaxima(items);
			notifyDataSetChanged();
		}

		/**
		 * Zero-usage rows show the no-data view and skip the strips and values. Other rows bind by
		 * display mode.
		 */
		private void bindUsage(AppsUsageCardList.CardViewHolder holder, AppsUsageCard.AppUsage item) {
			if (item.isZero()) {
				holder.setEmptyState(true);
			} else {
				holder.setEmptyState(false);

				if (displayMode.isFgAndBg()) {
					bindUsageValues(holder, item);
				} else {
					bindPercentValues(holder, item);
				}
			}
		}

		/**
		 * Picks strip colours, side icons and right text colour for foreground/background versus
		 * percent layout, and for mobile versus Wi-Fi.
		 */
		private void applyStyle(AppsUsageCardList.CardViewHolder holder, boolean force) {
			if (holder.lastMode != displayMode || force) {
				holder.lastMode = displayMode;
				boolean mobile = isMobile();
				Resources resources = getResources();
				if (holder.lastMode.isFgAndBg()) {
					holder.strips.initStrips(stripColorsDark);
					int leftDraw = mobile ? R.drawable.v2_foreground_usage_mobile_16 : R.drawable.v2_foreground_usage_wifi_16;
					TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.leftText, leftDraw, 0, 0, 0);
					int rightDraw = mobile ? R.drawable.v2_background_usage_mobile_16 : R.drawable.v2_background_usage_wifi_16;
					TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.rightText, rightDraw, 0, 0, 0);
					int color = mobile ? resources.getColor(R.color.v2_material_blue_primary_extra_dark) : resources.getColor(R.color.v2_material_teal_primary_extra_dark);
					holder.rightText.setTextColor(color);
				} else {
					holder.strips.initStrips(stripColors);
					int leftDraw = mobile ? R.drawable.v2_mobile_data_small : R.drawable.v2_wifi_data_small;
					TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.leftText, leftDraw, 0, 0, 0);
					TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.rightText, R.drawable.v2_savings_small, 0, 0, 0);
					holder.rightText.setTextColor(resources.getColor(R.color.v2_material_green_primary));
				}
			}

		}

		/**
		 * Segments are foreground, background, and maxSecondary minus this row's rx with overhead.
		 * For example, with a maximum of 1000 and this row at 400, the remainder is 600.
		 */
		private void bindUsageValues(AppsUsageCardList.CardViewHolder holder, AppsUsageCard.AppUsage item) {
			holder.strips.setStripValue(0, item.foregroundUsage);
			holder.strips.setStripValue(1, item.backgroundUsage);
			holder.strips.setStripValue(2, maxSecondary - item.getRxWithOverhead());
			// Both sides are formatted against the larger of the two values, so they share a unit.
			long maximum = Math.max(item.foregroundUsage, item.backgroundUsage);

			Pair<String, String> pairText = null;
			String leftText;
			String rightText;
			// In percent units both sides come from one getValuePair call. A side shows only when
			// its usage is positive and its text is not the zero percent string.
			if (valueUnit.isPercents()) {
				pairText = DataSizeFormatter.getValuePair(item.foregroundUsage, item.backgroundUsage);
			}

			if (item.foregroundUsage > 0 && (pairText == null || !StringUtils.equalsNullSafe(zeroText, pairText.first))) {
				holder.leftText.setVisibility(View.VISIBLE);

				if (valueUnit.isPercents()) {
					leftText = pairText.first;
				} else {
					leftText = DataSizeFormatter.formatBytesMax(item.foregroundUsage, maximum);
				}

				// Restyling is skipped when the text matches what this holder last showed.
				if (!StringUtils.equalsNullSafe(holder.lastLeftText, leftText)) {
					// When styleSmallSize returns null, the plain string is set instead.
					CharSequence text = DataSizeFormatter.styleSmallSize(valueUnit.isBytes(), leftText, bytesSuffixWidth);
					if (text != null) {
						holder.leftText.setText(text, TextView.BufferType.SPANNABLE);
					} else {
						holder.leftText.setText(leftText);
					}
					holder.lastLeftText = leftText;
				}
			} else {
				// INVISIBLE keeps the left slot's width, while the right side below uses GONE.
				holder.leftText.setVisibility(View.INVISIBLE);
			}

			if (item.backgroundUsage > 0 && (pairText == null || !StringUtils.equalsNullSafe(zeroText, pairText.second))) {
				holder.rightText.setVisibility(View.VISIBLE);
				holder.infoIcon.setVisibility(View.GONE);
				if (valueUnit.isPercents()) {
					rightText = pairText.second;
				} else {
					rightText = DataSizeFormatter.formatBytesMax(item.backgroundUsage, maximum);
				}

				if (!StringUtils.equalsNullSafe(holder.lastRightText, rightText)) {
					CharSequence text = DataSizeFormatter.styleSmallSize(valueUnit.isBytes(), rightText, bytesSuffixWidth);
					if (text != null) {
						holder.rightText.setText(text, TextView.BufferType.SPANNABLE);
					} else {
						holder.rightText.setText(rightText);
					}
					holder.lastRightText = rightText;
				}
			} else {
				holder.rightText.setVisibility(View.GONE);

				// With no background value shown, an app blocked on the current network gets a
				// non-clickable background-off icon. infoIconRes avoids resetting the same
				// drawable.
				if (ApplicationManager.getInstance(getContext()).isBlockedFor(item.getUid(), isMobile())) {
					holder.infoIcon.setVisibility(View.VISIBLE);
					if (R.drawable.v2_background_off_16 != holder.infoIconRes) {
						holder.infoIcon.setClickable(false);
						TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.infoIcon, 0, 0, R.drawable.v2_background_off_16, 0);
						holder.infoIconRes = R.drawable.v2_background_off_16;
					}
				} else {
					holder.infoIcon.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Segments are rx with overhead, tx excess, and maxTotal minus this row's total. For
		 * example, with maxTotal 2000 and a total of 1500, the remainder is 500.
		 */
		private void bindPercentValues(AppsUsageCardList.CardViewHolder holder, AppsUsageCard.AppUsage item) {
			holder.strips.setStripValue(0, item.getRxWithOverhead());
			holder.strips.setStripValue(1, item.getTxExcess());
			holder.strips.setStripValue(2, maxTotal - item.getTotal());
			holder.leftText.setVisibility(View.VISIBLE);

			String leftText = DataSizeFormatter.formatBytesWithUnit(item.getRxWithOverhead());
			if (!StringUtils.equalsNullSafe(holder.lastLeftText, leftText)) {
				CharSequence text = DataSizeFormatter.styleSmallSize(true, leftText, bytesSuffixWidth);
				if (text != null) {
					holder.leftText.setText(text, TextView.BufferType.SPANNABLE);
				} else {
					holder.leftText.setText(leftText);
				}
				holder.lastLeftText = leftText;
			}

			String txt = null;
			// In byte units, the right text is formatted only when ignoreSmallTraffic leaves a
			// positive amount. Otherwise the unit must be percents, and a positive tx percent is
			// shown.
			switch (valueUnit) {
				case BYTES:
					long totalBytes = DataSizeFormatter.ignoreSmallTraffic(item);
					if (totalBytes > 0) {
						TimelineStamps timelineStamps = TimelineStamps.getInstance(getContext());
						txt = timelineStamps.formatSecondary(item, maxTotal);
					}
					break;

				default:
					assert valueUnit == DataSizeFormatter.ValueUnit.PERCENTS;
					int percent = item.getTxPercent();
					if (percent > 0) {
						txt = StringUtils.formatPercent(percent);
					}
					break;
			}

			String percentText = null;
			// A null result here means there is no right value, and the info icon is shown
			// instead.
			String txtSuffixRemoved = UiUtils.withApproxPrefix(item.getUid(), txt);
			if (txtSuffixRemoved != null) {
				percentText = txtSuffixRemoved;
			}

			if (percentText != null) {
				holder.infoIcon.setVisibility(View.GONE);
				holder.rightText.setVisibility(View.VISIBLE);

				if (!StringUtils.equalsNullSafe(holder.lastRightText, percentText)) {
					CharSequence text = DataSizeFormatter.styleSmallSize(valueUnit.isBytes(), percentText, bytesSuffixWidth);
					if (text != null) {
						holder.rightText.setText(text, TextView.BufferType.SPANNABLE);
					} else {
						holder.rightText.setText(percentText);
					}
					holder.lastRightText = percentText;
				}
			} else {
				// Flagged apps get the savings-off icon and other apps get the info icon, both
				// clickable. The second segment is zeroed so no excess is drawn.
				holder.rightText.setVisibility(View.GONE);
				holder.infoIcon.setVisibility(View.VISIBLE);

				int res;
				if (ApplicationManager.getInstance(getContext()).isFlagged(item.getUid())) {
					res = R.drawable.v2_savings_off_16;
				} else {
					res = R.drawable.v2_icon_info;
				}

				if (res != holder.infoIconRes) {
					holder.infoIcon.setClickable(true);
					TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.infoIcon, 0, 0, res, 0);
					holder.infoIconRes = res;
				}
				holder.strips.setStripValue(1, 0f);
			}
		}

		/**
		 * For example, with usage uids {10010} and listed apps with uids 10010 and 10020, only
		 * 10020 gets a zero-usage row. Rows are sorted by app label.
		 */
		private List buildUnusedItems(List usageItems) {
			// Build unused items if an item was not in the usage items.
			Set<Integer> usedIds = new HashSet<>();

			for (Object o : usageItems) {
				AppsUsageCard.AppUsage usage = (AppsUsageCard.AppUsage) o;
				usedIds.add(usage.getUid());
			}

			List<ApplicationManager.AppEntry> filteredEntries = new ArrayList<>();

			final Set<ApplicationManager.AppEntry> entries = appManager.getPackagesByFlags(0);

			for (ApplicationManager.AppEntry entry : entries) {
				if (entry.isListed() && !usedIds.contains(entry.getUid()))
					filteredEntries.add(entry);
			}

			Collections.sort(filteredEntries, NAME_COMPARATOR);

			List unusedItems = new ArrayList(filteredEntries.size());
			for (ApplicationManager.AppEntry entry : filteredEntries) {
				unusedItems.add(new AppsUsageCard.AppUsage(entry.getUid(), 0, 0, 0, 0, 0));
			}

			return unusedItems;
		}

		/**
		 * Starts from zero, so an empty list leaves both maxima at 0.
		 */
		private void computeMaxima(List items) {
			maxTotal = 0;
			maxSecondary = 0;
			for (Object o : items) {
				AppsUsageCard.AppUsage item = (AppsUsageCard.AppUsage) o;
				maxTotal = Math.max(item.getTotal(), maxTotal);
				maxSecondary = Math.max(item.getRxWithOverhead(), maxSecondary);
			}
		}

		public boolean isMobile() {
			return timelineMode == TimelineDataMode.Mobile;
		}

		/**
		 * Rebinds every row so mode-dependent icons and colours refresh.
		 */
		public void setMode(TimelineDataMode mode) {
			this.timelineMode = mode;
			notifyDataSetChanged();
		}

		public void setIconCache(IconCache iconCache) {
			this.iconCache.setIconCache(iconCache);
		}

		public IconCacheHolder getIconCache() {
			return iconCache;
		}

		/**
		 * The change is signalled here, so the view drops its current rows.
		 */
		public void clearItems() {
			this.unusedItems = null;
			this.usageItems = null;
			notifyDataSetChanged();
		}
	}

	/**
	 * Adds the same bottom gap under every row, including the last.
	 */
	private class SpacingDecoration extends RecyclerView.ItemDecoration {

		private final int bottomSpacing;

		public SpacingDecoration(int bottomSpacing) {
			this.bottomSpacing = bottomSpacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.bottom = bottomSpacing;
		}
	}

	/**
	 * Caches the row's views along with the last texts, icon and mode shown, so binding can skip
	 * unchanged updates.
	 */
	private class CardViewHolder extends RecyclerView.ViewHolder {
		public final TextView leftText;
		public final TextView rightText;
		public final TextView infoIcon;
		public final StripChart strips;
		public final View noDataView;
		public final ImageView icon;
		public final TextView nameView;

		public boolean bound;
		public String lastLeftText;
		public String lastRightText;
		/**
		 * Starts as the info icon, so a first bind needing that icon does not set the drawable or
		 * clickability and keeps what the layout inflated.
		 */
		public int infoIconRes = R.drawable.v2_icon_info;

		public DataSizeFormatter.DisplayMode lastMode;
		private final boolean viewsMissing;
		private AppsUsageCard.AppUsage item;

		public CardViewHolder(View root) {
			super(root);
			leftText = (TextView) root.findViewById(R.id.v2_card_apps_usage_item_left_text);
			if (leftText != null) {
				// The colour comes from the mode at creation time; holders created earlier keep
				// theirs.
				leftText.setTextColor(getResources().getColor(isMobileMode() ? R.color.v2_material_blue_primary : R.color.v2_material_teal_primary));
			}
			rightText = (TextView) root.findViewById(R.id.v2_card_apps_usage_item_right_text);
			infoIcon = (TextView) root.findViewById(R.id.v2_card_apps_usage_item_info_icon);
			strips = (StripChart) root.findViewById(R.id.v2_card_apps_usage_item_strips);
			noDataView = root.findViewById(R.id.v2_card_apps_usage_item_no_data_used);
			icon = (ImageView) root.findViewById(R.id.v2_card_apps_usage_item_image);
			nameView = (TextView) root.findViewById(R.id.v2_card_apps_usage_item_name);
			bound = false;

			// Only the left text decides this, and every other view is used only when it is
			// present.
			viewsMissing = (leftText == null);
			if (!viewsMissing) {
				NoSavingsInfoHelper.attachClickListener(infoIcon);
			}
		}

		/**
		 * Empty hides the strips and both values and shows the no-data view. Non-empty shows the
		 * strips and leaves the value visibility to the bind methods.
		 */
		public void setEmptyState(boolean emptyState) {
			if (!viewsMissing) {
				strips.setVisibility(emptyState ? View.GONE : View.VISIBLE);
				if (emptyState) {
					leftText.setVisibility(View.INVISIBLE);
					rightText.setVisibility(View.GONE);
					infoIcon.setVisibility(View.GONE);
				}
				noDataView.setVisibility(emptyState ? View.VISIBLE : View.GONE);
			}
		}

		public AppsUsageCard.AppUsage getItem() {
			return item;
		}

		public void setItem(AppsUsageCard.AppUsage item) {
			this.item = item;
		}
	}

}
