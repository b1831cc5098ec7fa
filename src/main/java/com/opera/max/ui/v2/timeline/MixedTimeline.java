/*
 * Builds a timeline in which each group covers one calendar day, counting back from the requested
 * span, and fetches daily stats limited to the bearers of the current data mode. Each group owns a
 * CardDataBinder that feeds the summary card in its header. When a share or rate prompt is
 * pending, the current group gets a milestone card as its first segment. Becoming visible,
 * refreshing or changing the span asks ShareReminderTracker for its pending prompt, and a changed
 * prompt can force a rebuild. Taps on segments open app details, launch apps, switch tabs, share
 * or show the introduction, and background usage is whatever the listed app segments leave of the
 * day's totals.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.opera.max.ui.v2.AppDetailsActivity;
import com.opera.max.ui.v2.AvgSavingsActivity;
import com.opera.max.ui.v2.IntroductionActivity;
import com.opera.max.ui.v2.VisibilityContract.VisibilityAction;
import com.opera.max.ui.v2.cards.CardDataBinder;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.ui.v2.timeline.ShareReminderTracker.Reminder;
import com.opera.max.ui.v2.timeline.TimelineBuilder.AppSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.BrandingSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.InstallationSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.MilestoneKind;
import com.opera.max.ui.v2.timeline.TimelineBuilder.MilestoneSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.PlaceholderSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.Segment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.SegmentType;
import com.opera.max.ui.v2.timeline.TimelineBuilder.StateChangeSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.TimelineResult;
import com.opera.max.ui.v2.timeline.TimelineBuilder.UsageRecord;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.DataSizeFormatter.DisplayMode;
import com.opera.max.util.DataSizeFormatter.ValueUnit;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StatisticsTracker.EventName;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.TimeManager.TimeCallback;
import com.opera.max.web.WebMonitors.Notifier;
import com.opera.max.web.WebMonitors.TrafficFilter;
import com.opera.max.web.WebMonitors.TrafficRecord;
import com.opera.max.web.WebMonitors.TrafficSnapshotMonitor;
import com.opera.max.web.WebMonitors.TrafficTotals;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.List;
import java.util.Map;

public class MixedTimeline extends TimelineBase {

	/**
	 * True when Java assertions are disabled for this class. It decides whether the duration check
	 * in getTimeSpan runs and whether a non-share milestone kind gets the share listener or
	 * throws.
	 */
	static final boolean $assertionsDisabled$ = !MixedTimeline.class.desiredAssertionStatus();

	/**
	 * Lets a host switch pages; this class itself only ever sends PAGE_TAB_BLOCKED_APPS, from the
	 * roaming state-change row.
	 */
	public interface PageTabListener {
		public enum PageTab {
			PAGE_TAB_DAILY,
			PAGE_TAB_MONTHLY,
			PAGE_TAB_BLOCKED_APPS;
		}

		void onTabSelected(PageTab tab);
	}

	/**
	 * One day's group; its binder drives the summary card for that day's span and listens for
	 * display changes made on the card.
	 */
	private class GroupData extends TimelineBase.GroupData implements SummaryCard.DisplayPropsListener {
		private final CardDataBinder cardBinder;

		public GroupData() {
			this.cardBinder = new CardDataBinder();
			this.cardBinder.setPeriod(-3);
			this.cardBinder.setDataMode(MixedTimeline.this.getDataMode());
		}

		@Override
		public void startFetch(final TimeRange period, final TimeCallback callback) {
			super.startFetch(period, callback);
			// Binds the card to the same period the group fetches, so the card and the rows show
			// the same day.
			this.cardBinder.bindTimeSpan(period, null);
		}

		@Override
		public void setExpanded(final boolean expanded) {
			super.setExpanded(expanded);
			// The binder is active only while the group is expanded.
			this.cardBinder.setActive(expanded);
		}

		@Override
		public void clearStats() {
			super.clearStats();
			this.cardBinder.clearCard();
		}

		@Override
		protected TimelineResult buildResult(final Map mobileStats, final List wifiStats) {
			TimelineResult result = TimelineBuilder.buildTimeline(mobileStats, wifiStats, getDataMode());
			// Only the current group gets the prompt card, and only while a prompt is held in
			// selectedState.
			if (this.isCurrent() && MixedTimeline.this.selectedState != null) {
				insertSummaryCard(result, MixedTimeline.this.selectedState);
			}
			return result;
		}

		/**
		 * Picks the card's timestamp: the end extent of the first segment if there is one,
		 * otherwise the timeline origin when it is positive and falls inside this span, otherwise
		 * the span start, or 0 with no span. For example, with no segments and an origin of 0, the
		 * card takes the span start.
		 */
		private void insertSummaryCard(final TimelineResult result, final Reminder summary) {
			long timeStamp;
			if (!result.segments.isEmpty()) {
				timeStamp = ((Segment) result.segments.get(0)).getEndExtent();
			} else {
				final long timelineOrigin = MixedTimeline.this.getTimelineOrigin();
				if (timelineOrigin <= 0L || this.timeSpan == null || !this.timeSpan.contains(timelineOrigin)) {
					timeStamp = ((this.timeSpan != null)? this.timeSpan.getStart() : 0L);
				} else {
					timeStamp = timelineOrigin;
				}
			}
			// Index 0 puts the card before all other segments.
			result.segments.add(0, new MilestoneSegment(timeStamp, summary));
		}

		@Override
		protected boolean showsAvgSavings() {
			return true;
		}

		@Override
		public void setFormat(final DisplayMode displayMode, final ValueUnit unit) {
			// The binder gets the new props before super applies them to the group.
			this.cardBinder.applyDisplayProps(displayMode, unit);
			super.setFormat(displayMode, unit);
		}

		@Override
		public void onDisplayPropsChanged(final DisplayMode displayMode, final ValueUnit unit) {
			// Flags the change as coming from the card, then goes through setFormat so both the
			// binder and the group are updated.
			this.cardBinder.setDisplayChange(true);
			this.setFormat(displayMode, unit);
		}
	}

	private String todayLabel;
	private String yesterdayLabel;
	private PageTabListener tabController;
	/**
	 * The prompt last shown, compared with the tracker's pending prompt to detect a change; null
	 * when none.
	 */
	private Reminder selectedState;

	public MixedTimeline(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.setup(context);
	}

	public MixedTimeline(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.setup(context);
	}

	public MixedTimeline(final Context context) {
		super(context);
		this.setup(context);
	}

	private void setup(final Context context) {
		this.todayLabel = context.getString(R.string.v2_label_today);
		this.yesterdayLabel = context.getString(R.string.v2_label_yesterday);
	}

	/**
	 * Logs a display event only for share and rate-us kinds; other kinds log nothing.
	 */
	private void recordCardShown(final MilestoneKind kind) {
		if (kind.isShare()) {
			StatisticsTracker.logUiAction(this.getContext(), EventName.SHARE_CARD_DISPLAYED);
		} else if (kind.isRateUs()) {
			StatisticsTracker.logUiAction(this.getContext(), EventName.RATE_US_CARD_DISPLAYED);
		}
	}

	/**
	 * Returns true, stores the prompt and logs it only when the tracker's pending prompt differs
	 * from selectedState by Reminder.equal; otherwise it changes nothing and returns false.
	 */
	private boolean showGroups() {
		final Reminder newState = ShareReminderTracker.getInstance(this.getContext())
				.getPendingPrompt();
		if (Reminder.equal(this.selectedState, newState)) {
			return false;
		}
		this.selectedState = newState;
		if (this.selectedState != null) {
			this.recordCardShown(this.selectedState.variant);
		}
		return true;
	}

	@Override
	public void onVisibilityEvent(final VisibilityAction action) {
		// Short-circuiting means showGroups, and its logging, runs only on SHOW with an unfinished
		// span; forceRefresh is set before super handles the event.
		if (action == VisibilityAction.SHOW && isSpanStale(this.timeSpan) && this.showGroups()) {
			this.forceRefresh = true;
		}
		super.onVisibilityEvent(action);
	}

	@Override
	public void refreshTimeline() {
		// Here a new prompt updates selectedState but does not set forceRefresh.
		if (this.isVisible() && isSpanStale(this.timeSpan)) {
			this.showGroups();
		}
		super.refreshTimeline();
	}

	@Override
	public void setTimeSpan(TimeRange timeSpan, TimeCallback callback) {
		// Checks the incoming span, not the one currently held.
		if (this.isVisible() && isSpanStale(timeSpan)) {
			this.showGroups();
		}
		super.setTimeSpan(timeSpan, callback);
	}

	/**
	 * True for a null span or one whose end is still in the future. For example, today's span
	 * checked at noon gives true, while yesterday's span gives false.
	 */
	private static boolean isSpanStale(final TimeRange timeSpan) {
		return timeSpan == null || TimeRange.now() < timeSpan.getEnd();
	}

	public void setTabController(final PageTabListener l) {
		this.tabController = l;
	}

	@Override
	protected TimelineBase.GroupData createGroupData() {
		return new GroupData();
	}

	@Override
	protected OnClickListener getItemOnClickListener(final Segment item, final TimeRange range) {
		if (item != null) {
			if (item.isApp()) {
				final AppSegment appItem = (AppSegment)item;
				final int appId = appItem.getAppId();
				if (!ApplicationManager.isPlaceholderUid(appId)) {
					// Details open at the start of the group's range, or at 0 when no range is
					// given.
					final long period = ((range != null)? range.getStart() : 0L);
					return new OnClickListener() {
						@Override
						public void onClick(final View v) {
							AppDetailsActivity.start(MixedTimeline.this.getContext(), MixedTimeline.this.getDataMode(), appId, period, true);
						}
					};
				}
				if (!PlaceholderSegment.isPlaceholderId(appId)) {
				}
			} else if (item.isCoBranding()) {
				final BrandingSegment brandingItem = (BrandingSegment)item;
				final String pkg = brandingItem.getToBrand().getHeroCardAppPackage();
				// Only when the brand names a package and this segment does not leave the brand; a
				// tap launches the app, or opens its market page when no launch intent resolves.
				if (!StringUtils.isEmpty(pkg) && !brandingItem.isLeavingBrand()) {
					return new OnClickListener() {
						@Override
						public void onClick(final View v) {
							final Context context = MixedTimeline.this.getContext();
							final Intent intent = IntentUtils.getLaunchIntent(context, pkg);
							if (intent != null) {
								context.startActivity(intent);
							} else {
								IntentUtils.openMarket(context, pkg);
							}
						}
					};
				}
			} else if (item.isStateChange()) {
				final StateChangeSegment stateChangeItem = (StateChangeSegment)item;
				switch (stateChangeItem.getUsage()) {
				case ROAMING:
					// Roaming rows link to the blocked-apps tab unless the OEM flags disable it;
					// the controller is read at click time, so one set later is still used.
					if (!PreinstallHandler.getInstance(this.getContext()).getOemFlags().disableBlockedApps) {
						return new OnClickListener() {
							@Override
							public void onClick(final View v) {
								if (MixedTimeline.this.tabController != null) {
									MixedTimeline.this.tabController.onTabSelected(PageTabListener.PageTab.PAGE_TAB_BLOCKED_APPS);
								}
							}
						};
					}
					break;
				default:
					break;
				}
			} else {
				if (item.isMilestone()) {
					final MilestoneSegment milestoneItem = (MilestoneSegment)item;
					final MilestoneKind kind = milestoneItem.getKind();
					switch (kind) {
					case RATE_US:
						// Rate-us cards get a listener whose click does nothing.
						return new OnClickListener() {
							@Override
							public void onClick(final View v) {
								// DUMMY ACTION
							}
						};
					default: {
						// With assertions disabled, every non-rate milestone kind gets the share
						// listener; with them enabled, a kind that is not a share reaches the
						// AssertionError.
						if ($assertionsDisabled$ || kind.isShare()) {
							return new OnClickListener() {
								@Override
								public void onClick(final View v) {
									TimelineItemShare.share(v.getContext(), milestoneItem.getValue());
								}
							};
						}
						throw new AssertionError();
					}
					}
				} else if (item.isInstallation() && ((InstallationSegment)item).isPlaceholderApp()) {

					// A placeholder installation row opens the introduction.
					return new OnClickListener() {
						@Override
						public void onClick(final View v) {
							IntroductionActivity.launchIntroduction(MixedTimeline.this.getContext());
						}
					};
				} else if (item.isAvgSavings()) {
					return new OnClickListener() {
						@Override
						public void onClick(final View v) {
							AvgSavingsActivity.start(MixedTimeline.this.getContext(), true, false);
						}
					};
				}
			}
		}
		return null;
	}

	@Override
	protected OnLongClickListener getItemOnLongClickListener(final Segment item, final TimeRange timeRange) {
		if (item != null && item.isApp()) {
			final AppSegment appItem = (AppSegment)item;
			final int appId = appItem.getAppId();
			if (!ApplicationManager.isPlaceholderUid(appId)) {
				final long period = ((timeRange != null)? timeRange.getStart() : 0L);
				return new OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						final Context context = MixedTimeline.this.getContext();
						final ApplicationManager.AppEntry appEntry = ApplicationManager.getInstance(context).getEntry(appId);
						final PopupMenu popupMenu = new PopupMenu(context, v.findViewById(R.id.v2_timeline_item_app_name));
						if (appEntry != null && !appEntry.isGroup()) {
							final Intent intent = IntentUtils.getLaunchIntent(context, appEntry.getPackageName());
							if (intent != null) {
								popupMenu.getMenu().add(context.getString(R.string.v2_app_pass_open_app)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(final MenuItem item) {
										context.startActivity(intent);
										return true;
									}
								});
							}
						}
						popupMenu.getMenu().add(context.getString(R.string.v2_see_details)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(final MenuItem item) {
								AppDetailsActivity.start(context, MixedTimeline.this.getDataMode(), appId, period, true);
								return true;
							}
						});
						popupMenu.show();
						return true;
					}
				};
			}
			if (!PlaceholderSegment.isPlaceholderId(appId)) {
			}
		}
		return null;
	}

	@Override
	protected TimeRange getTimeSpan(final TimeRange duration, final int index) {
		TimeRange groupSpan = null;
		if (!$assertionsDisabled$ && duration == null) {
			throw new AssertionError();
		}
		if (duration != null) {
			groupSpan = new TimeRange(TimeRange.addDays(TimeRange.startOfDay(duration.getStart()), -index), 86400000L);
			final long origin = this.getTimelineOrigin();
			if (index > 0 && (origin <= 0L || groupSpan.getEnd() < origin)) {
				groupSpan = null;
			}
		}
		return groupSpan;
	}

	@Override
	protected TrafficSnapshotMonitor createStats(final TimeRange timeSpan, final Notifier notifier) {
		// Stats are filtered to the bearers of the current data mode.
		final TrafficFilter statsFilter = TrafficFilter.forBearers(this.getDataMode().getCarriers());
		final WebUsageManager webUsageManager = WebUsageManager.getInstance(this.getContext());
		return webUsageManager.fetchDailyStats(timeSpan, statsFilter, notifier);
	}

	@Override
	protected View getGroupHeaderView(final LayoutInflater inflater, final ViewGroup group, final GroupState state) {
		View headerView = null;
		switch (state) {
		case FETCHING:
			headerView = inflater.inflate(R.layout.v2_timeline_mixed_group_fetching, group, false);
			break;
		case HAS_DATA:
			headerView = inflater.inflate(R.layout.v2_timeline_mixed_group_header, group, false);
			break;
		case HAS_BACKGROUND_DATA_ONLY:
			headerView = inflater.inflate(R.layout.v2_timeline_mixed_group_background_data_only, group, false);
			break;
		default:
			headerView = inflater.inflate(R.layout.v2_timeline_mixed_group_no_data, group, false);
			break;
		}
		return headerView;
	}

	@Override
	protected void updateGroupHeaderView(final View view, final int index, final TimelineBase.GroupData group) {
		final GroupData mixedGroup = (GroupData)group;
		final GroupState state = group.getState();
		final TimeRange timeSpan = group.getTimeSpan();
		if (state == GroupState.HAS_DATA) {
			final SummaryCard summaryCard = (SummaryCard)view.findViewById(R.id.v2_card_summary);
			// Header views can be reused across groups, so the card is detached from every binder
			// before this group's binder takes it; otherwise two binders could write to one card.
			for (final TimelineBase.GroupData grp : (List<TimelineBase.GroupData>) this.groups) {
				((GroupData)grp).cardBinder.removeCard(summaryCard);
			}
			summaryCard.setDisplayProps(mixedGroup.getDisplayMode(), mixedGroup.getUnit());
			summaryCard.setListener(mixedGroup);
			// The feature hint shows only in the first group.
			summaryCard.setFeatureHintHidden(index > 0);
			mixedGroup.cardBinder.setCard(summaryCard);
			mixedGroup.cardBinder.setTimelineConnected(true);
		}
		if (state == GroupState.EMPTY || state == GroupState.HAS_BACKGROUND_DATA_ONLY) {
			// The label is Today, Yesterday, or a date; flags 24 are DateUtils FORMAT_SHOW_DATE
			// with FORMAT_NO_YEAR.
			final String headerDate = (TimeRange.isToday(timeSpan.getStart()) ? this.todayLabel
					: (TimeRange.isYesterday(timeSpan.getStart())) ? this.yesterdayLabel
					: DateUtils.formatDateTime(this.getContext(), timeSpan.getStart(), 24));
			((TextView)view.findViewById(R.id.v2_timeline_date)).setText(headerDate);
			final View divider = view.findViewById(R.id.v2_timeline_mixed_group_date);
			if (divider != null) {
				// The first group hides the date divider.
				divider.setVisibility((index == 0) ? View.GONE : View.VISIBLE);
			}
		}
	}

	@Override
	protected TimelineStamps.Granularity getFormat() {
		return TimelineStamps.Granularity.DAILY;
	}

	// Background usage is what remains of the totals after subtracting the usage of the listed app segments.
	@Override
	protected UsageRecord getAllBackgroundUsage(final List segments, final Map statsByKey) {
		// Sums every record into allTotals and into per-app totals keyed by app id; the first
		// record's key object for an app is itself stored, and later records for that app are
		// added into it.
		final TrafficTotals allTotals = TrafficTotals.zero();
		final SparseArray backgroundTotals = new SparseArray();
		for (final Object batch : statsByKey.values()) {
			for (final TrafficRecord r : (List<TrafficRecord>) batch) {
				allTotals.addTotals(r.key);
				final TrafficTotals existingTotals = (TrafficTotals)backgroundTotals.get(r.key.getAppId());
				if (existingTotals == null) {
					backgroundTotals.append(r.key.getAppId(), (Object)r.key);
				} else {
					existingTotals.addTotals(r.key);
				}
			}
		}
		// savingsTweak gathers, for each app segment, how far its tx excess differs from
		// DataSizeFormatter.ignoreSmallTraffic; appCount counts app segments.
		long savingsTweak = 0L;
		int appCount = 0;
		final TrafficTotals foregroundTotals = TrafficTotals.zero();
		for (final Segment segmentBase : (List<Segment>) segments) {
			if (segmentBase.getType() != SegmentType.APP_STACKED && segmentBase.getType() != SegmentType.APP_STANDALONE) {
				continue;
			}
			++appCount;
			final AppSegment appSegment = (AppSegment)segmentBase;
			final TrafficTotals appTotals = appSegment.getAllUsage();
			foregroundTotals.addTotals(appTotals);
			if (DataSizeFormatter.ignoreSmallTraffic(appTotals) != appTotals.getTxExcess()) {
				savingsTweak += appTotals.getTxExcess() - DataSizeFormatter.ignoreSmallTraffic(appTotals);
			}
			final TrafficTotals appBackground = (TrafficTotals)backgroundTotals.get(appSegment.getAppId());
			if (appBackground == null) {
				continue;
			}
			// The app's remaining background usage is its total minus its segment usage, with each
			// part clamped at 0. For example, rx of 500 against a segment's 300 leaves 200, while
			// a segment's 600 leaves 0.
			long rxBytes = appBackground.getRxBytes() - appTotals.getRxBytes();
			long txBytes = appBackground.getTxBytes() - appTotals.getTxBytes();
			long overheadBytes = appBackground.getOverheadBytes() - appTotals.getOverheadBytes();
			if (rxBytes < 0L) {
				rxBytes = 0L;
			}
			if (txBytes < 0L) {
				txBytes = 0L;
			}
			if (overheadBytes < 0L) {
				overheadBytes = 0L;
			}
			appBackground.set(rxBytes, txBytes, overheadBytes);
			if (!appBackground.isZero()) {
				continue;
			}
			// Apps with nothing left are dropped, so the array ends up holding apps with leftover
			// traffic plus apps that have no segment.
			backgroundTotals.remove(appSegment.getAppId());
		}
		// Rest is all traffic minus the summed app segments, with each part clamped at 0.
		long restRxBytes = allTotals.getRxBytes() - foregroundTotals.getRxBytes();
		long restTxBytes = allTotals.getTxBytes() - foregroundTotals.getTxBytes();
		long restOverheadBytes = allTotals.getOverheadBytes() - foregroundTotals.getOverheadBytes();
		if (restRxBytes < 0L) {
			restRxBytes = 0L;
		}
		if (restTxBytes < 0L) {
			restTxBytes = 0L;
		}
		if (restOverheadBytes < 0L) {
			restOverheadBytes = 0L;
		}
		final TrafficTotals totals = new TrafficTotals(restRxBytes, restTxBytes, restOverheadBytes);
		return new UsageRecord(allTotals, totals, savingsTweak, appCount, backgroundTotals);
	}
}
