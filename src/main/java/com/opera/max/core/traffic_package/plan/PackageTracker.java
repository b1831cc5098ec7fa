/*
 * Holds one SIM slot's current QueryResult, along with the flags, timestamps and user-entered
 * totals tied to it, and keeps all of them in QueryStorage under keys passed in by the subclass.
 * The constructor builds a QueryEngine and calls reload() to read the stored state. query() then
 * either hands the engine queryCallback or, on the second slot, calls queryAccount() directly;
 * queryCallback stores accepted results, stamps update times, posts a TrafficChangeEvent and calls
 * the UsageListener. Between queries, onUsage charges background traffic to the same usage object,
 * and setUserUsage overwrites it with manual values, each posting its own RefreshReason.
 */
package com.opera.max.core.traffic_package.plan;

import android.text.TextUtils;

import com.opera.max.core.UserSettings;
import com.opera.max.core.dualsim.SimManager;
import com.opera.max.core.e.EventMarker;
import com.opera.max.core.e.TrafficChangeEvent;
import com.opera.max.core.traffic_package.QueryEngine;
import com.opera.max.core.traffic_package.QueryEngine.QueryCallback;
import com.opera.max.core.traffic_package.QueryEngine.QueryHost;
import com.opera.max.core.traffic_package.QueryEngine.QueryStatus;
import com.opera.max.core.traffic_package.QueryEngine.QueryType;
import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.QueryResult.ItemType;
import com.opera.max.core.traffic_package.QueryResult.QuotaItem;
import com.opera.max.core.traffic_package.QueryStorage;
import com.opera.max.core.traffic_package.sms.SmsPackage;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.TrafficQueryEvent;
import com.opera.max.util.EventBus;
import com.opera.max.util.Statistics;
import com.opera.max.util.ThreadUtil;
import com.opera.max.util.TimeOfDay;
import com.opera.max.web.TrafficAdjuster;

/**
 * Tracks data-plan usage for one SIM slot: loads the stored usage, refreshes it from operator
 * queries or user input, and subtracts background traffic. Fields are changed on the UI thread in
 * onUsage.
 */
public abstract class PackageTracker implements TrafficAdjuster.UsageListener {
	public static interface StatsCallback {
		void onPackageStats(int simSlot, String key, String value, long timestamp);
	}

	public static interface UsageListener {
		void onUsageChanged(int simSlot, QueryResult usageItems, QueryStatus failure, RefreshReason reason);
	}

	/**
	 * The total-usage flag and package id are saved whatever the outcome, usage and timestamps
	 * change only on success, and the listener, event recorder and statistics hear about every
	 * outcome.
	 */
	private final QueryCallback queryCallback = new QueryCallback() {
		@Override
        public void onQueryFinished(int simSlot, QueryResult queryResult, QueryStatus failure) {
			onQueryStarted();

			// After the first finished query of any outcome, isUsageSet() and hasAnyUsage() report
			// true, including after a later reload.
			if(!totalUsageSet) {
				totalUsageSet = true;
				QueryStorage.saveBoolean(simSlot, totalKey, true);
			}

			// the most recent package id is stored even on failure
			QueryStorage.saveString(simSlot, idKey, failure.getId());

			if (failure.isOK()) {
				// A result that fails isUsageConsistent is dropped and the stored usage kept, but
				// the rest of the success path, timestamps included, still runs.
				if (isUsageConsistent(queryResult)) {
					onUsageUpdated(queryResult);
					usage = queryResult.copy();
					saveUsage(simSlot);
				}

				// The EventMarker is posted only after the first successful query; the saved flag
				// keeps it from being posted again after a reload.
				if (!idleUsageSet) {
					EventBus.post(new EventMarker());
					idleUsageSet = true;
					QueryStorage.saveBoolean(simSlot, idleKey, true);
				}

				EventBus.post(new TrafficChangeEvent(simSlot, usage, isDataPlanSet(),RefreshReason.PKG_QUERY));

				// Both the sum and idle timestamps get the current time, even when the result was
				// dropped as inconsistent.
				QueryStorage.saveLong(simSlot, sumTimestampKey, System.currentTimeMillis());
				QueryStorage.saveLong(simSlot, idleTimestampKey, System.currentTimeMillis());

				onQuerySuccess();
			}

			notifyListener(failure, RefreshReason.PKG_QUERY);

			// Stays FAILED unless the query succeeded and the sum item has a limit. A limit
			// together with an available total counts as full success, and a limit alone counts as
			// remaining-only.
			TrafficQueryEvent.Result eventResult = TrafficQueryEvent.Result.FAILED;
			if (failure.isOK()) {
				QueryResult.QuotaItem item = queryResult.getSumItem();
				if (item.isAvailable() && item.hasLimit()) {
					eventResult = TrafficQueryEvent.Result.SUCCESS_WITH_TOTAL_AND_REMAINING_DATA;
				} else if (item.hasLimit()) {
					eventResult = TrafficQueryEvent.Result.SUCCESS_WITH_ONLY_REMAINING_DATA;
				}
			}

			// A failed query, and the second-slot path, come with no result.
			DrarinoStatsReporter.getInstance().recordEvent(new TrafficQueryEvent(getIccid(), getPlanName(), queryResult != null ? queryResult.getQueryId() : null, getDisplayName(), eventResult));

			if (failure.isOK()) {
				Statistics.reportPackageQueryOk(describeUsage(queryResult));
			} else {
				Statistics.reportPackageQueryErr(failure.getErrorMessage());
			}
		};
	};

	/**
	 * The constant names are the strings that describeUsage hands to the package-query statistics.
	 */
	private enum UsageStatus {
		NO_USAGE_FOUND,
		TOTAL_USAGE_ONLY,
		USED_USAGE_ONLY,
		IDEL_USAGE_ONLY,
		LEFT_USAGE_FOUND
	}

	/**
	 * Picks the first match in this order: a valid sum left, a positive sum total, a non-negative
	 * sum used, then any idle value. A sum item with total 2048 and left 500 gives
	 * LEFT_USAGE_FOUND.
	 */
	private static String describeUsage(QueryResult queryResult) {
		UsageStatus usageStatus = UsageStatus.NO_USAGE_FOUND;
		if (queryResult != null && queryResult.getSumItem() != null) {
			QueryResult.QuotaItem sumQuota = queryResult.getSumItem();

			if (QueryResult.isValid(sumQuota.left)) {
				usageStatus = UsageStatus.LEFT_USAGE_FOUND;
			} else if (QueryResult.isPositive(sumQuota.total)) {
				usageStatus = UsageStatus.TOTAL_USAGE_ONLY;
			} else if (QueryResult.isNonNegative(sumQuota.used)) {
				usageStatus = UsageStatus.USED_USAGE_ONLY;
			} else if (queryResult.getIdleItem() != null) {
				QueryResult.QuotaItem idleQuota = queryResult.getIdleItem();
				if (QueryResult.isPositive(idleQuota.total)
						|| QueryResult.isNonNegative(idleQuota.used)
						|| QueryResult.isValid(idleQuota.left)) {
						usageStatus = UsageStatus.IDEL_USAGE_ONLY;
					}
			}
		}

		return usageStatus.name();
	}

    /**
     * Never null after reload(), because loadUsage puts an empty QueryResult in place of a missing
     * one; events and listeners receive this same object, and onUsage changes it in place.
     */
    private QueryResult usage;

    protected boolean totalUsageSet;
    protected boolean idleUsageSet;

    /**
     * Totals entered by the user, Integer.MIN_VALUE until a positive one is saved; getUsageValue
     * returns them.
     */
    private int sumTotalUsage;
    private int idleTotalUsage;

	/**
	 * Bytes short of a whole 1024 that carry from one onUsage call to the next; reload() resets
	 * this to zero.
	 */
	private long pendingBytes = 0;

	protected final int simSlot;
	protected final String packageKey;

	private final String idKey;
	private final String sumTimestampKey;
	private final String idleTimestampKey;
	protected final String totalKey;
	protected final String idleKey;
	private final QueryEngine queryEngine;

	/**
	 * Query id given to manually set usage; isUsableName rejects it in any letter case, so
	 * hasValidPackage() is false after setUserUsage.
	 */
	private static String MANUAL_MARK = "usage set manually";
	private UsageListener usageListener;

	protected PackageTracker(
			int simSlot,
			String pkgKey, String idKey,
			String sumTimestampKey, String idleTimestampKey,
			String totalKey, String idleKey,
			QueryType queryType, QueryHost queryHost) {
		this.simSlot = simSlot;
		this.packageKey = pkgKey;
		this.idKey = idKey;
		this.sumTimestampKey = sumTimestampKey;
		this.idleTimestampKey = idleTimestampKey;
		this.totalKey = totalKey;
		this.idleKey = idleKey;

		// Must come before reload(), which calls queryEngine.reset(). reload() also calls the
		// overridable loadUsage, loadTotalFlag and loadIdleFlag, and these run before any subclass
		// constructor body, so overrides cannot use subclass fields.
		this.queryEngine = QueryEngine.create(simSlot, queryType, queryHost);

		reload();
	}

	protected QueryEngine getQueryEngine() {
		return queryEngine;
	}
	private void notifyListener(QueryStatus failure, RefreshReason refreshReason) {
		if (usageListener != null) {
			usageListener.onUsageChanged(simSlot, usage, failure, refreshReason);
		}
	}

	public static PackageTracker createTracker(int simSlot, QueryType queryType) {
		return new SmsPackage(simSlot);
	}

	private void saveUsage(int simSlot) {
		QueryStorage.saveQuery(simSlot, packageKey, usage);
	}

	public boolean hasValidPackage() {
		QueryResult queryResult = getUsage();
		return queryResult == null ? false : isUsableName(queryResult.getQueryId());
	}

	public void onPlanChanged(String plan) {
	}

	public void onOperatorChanged(String operator) {
	}

	public void onBrandChanged(String brand) {
	}

	public String getDisplayName() {
		return null;
	}

	public void unsupported() {
		assert false;
	}

	public abstract boolean isQuerying();

	public boolean verify(String operatorName, String plan, String brand, QueryEngine.BrandCallback callback) {
		return false;
	}

	public void handleResult(String data, QueryEngine.QueryCompletionListener listener) {
		assert false;
	}

	public void onAccountChanged(String account) {
	}

	public boolean isSupported() {
		assert false;
		return true;
	}

	protected void submitRequest(QueryEngine.QueryRequest queryRequest) {
		queryEngine.submit(queryRequest);
	}

	protected abstract QueryStatus getQueryResult();

	/**
	 * Replaces all in-memory state with the stored state and resets the engine, so bytes still
	 * pending are lost.
	 */
	private void reload() {
		usage = loadUsage();

		totalUsageSet = loadTotalFlag();
		idleUsageSet = loadIdleFlag();

		pendingBytes = 0;

		queryEngine.reset();

        {
            sumTotalUsage = loadSumTotal();
            idleTotalUsage = loadIdleTotal();
        }
	}

	protected QueryResult loadUsage() {
		QueryResult queryResult = QueryStorage.loadQuery(simSlot, packageKey);
		return queryResult == null ? new QueryResult() : queryResult;
	}

	protected boolean loadTotalFlag() {
		return QueryStorage.loadBoolean(simSlot, totalKey, false);
	}

	protected boolean loadIdleFlag() {
		return QueryStorage.loadBoolean(simSlot, idleKey, false);
	}

    private int loadSumTotal() {
        return QueryStorage.loadInt(simSlot, S_USER_INPUT_SUM_TOTAL_USAGE, Integer.MIN_VALUE);
    }
    private int loadIdleTotal() {
        return QueryStorage.loadInt(simSlot, S_USER_INPUT_IDLE_TOTAL_USAGE, Integer.MIN_VALUE);
    }

    /**
     * Only positive totals overwrite the field and storage; zero or MIN_VALUE keeps the previous
     * user total.
     */
    private void saveUserInput(int sumTotal, int idleTotal) {
        if (QueryResult.isPositive(sumTotal)) {
            sumTotalUsage = sumTotal;
            QueryStorage.saveInt(simSlot, S_USER_INPUT_SUM_TOTAL_USAGE, sumTotalUsage);
        }

        if (QueryResult.isPositive(idleTotal)) {
            idleTotalUsage = idleTotal;
            QueryStorage.saveInt(simSlot, S_USER_INPUT_IDLE_TOTAL_USAGE, idleTotalUsage);
        }
    }

	/**
	 * Posts an AUTO_REFRESH event but does not call the UsageListener.
	 */
	public void refresh() {
		reload();
		EventBus.post(new TrafficChangeEvent(simSlot, usage, isDataPlanSet(), RefreshReason.AUTO_REFRESH));
	}

	/**
	 * Runs the charge on the UI thread, and only when the sum item or a visible idle item holds
	 * data.
	 */
	@Override
	public void onUsage(final long bytes) {
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (hasTotalUsage() || hasLeftUsage()) {
					// remainders below 1024 are carried over to the next update
					long reportedBytes = pendingBytes + bytes;
					// For example, 500 pending bytes plus 3000 new bytes give 3500, so 3 units are
					// charged and 428 bytes carry over.
					long kbits = reportedBytes / 1024L;
					pendingBytes = reportedBytes % 1024;

					// inside the idle period the idle quota is consumed first
					UserSettings settings = UserSettings.getInstance();
					if (hasLeftUsage() && TimeOfDay.isInRange(settings.getIdleTrafficStart(), settings.getIdleTrafficEnd())) {
						QuotaItem idleQuota = usage.getIdleItem();

						// Only a known, non-negative idle left is drained: with left 2 and 3
						// units, left becomes 0, used is set to the idle total, and 1 unit moves
						// on to the sum item.
						if (idleQuota.left >= 0) {
							if (idleQuota.left >= kbits) {
								idleQuota.left -= kbits;
								idleQuota.used += kbits;
								kbits = 0;
							} else {
								kbits -= idleQuota.left;
								idleQuota.left = 0;
								idleQuota.used = idleQuota.total;
							}
						}
					}

					if (kbits > 0) {
						QuotaItem sumQuota = usage.getSumItem();

						// Used grows only when it is already non-negative, and left shrinks only
						// when it is not MIN_VALUE, so left can fall below zero once the quota is
						// spent.
						if (sumQuota.used >= 0) {
							sumQuota.used += kbits;
						}

						if (sumQuota.left != Integer.MIN_VALUE) {
							sumQuota.left -= kbits;
						}
					}

					saveUsage(simSlot);
					EventBus.post(new TrafficChangeEvent(simSlot, usage, isDataPlanSet(), RefreshReason.BG_UPDATE));
					// The listener gets the subclass's current query status, not the result of a
					// new query.
					notifyListener(getQueryResult(), RefreshReason.BG_UPDATE);
				}
			}
		});
	}

	public void setUsageListener(UsageListener usageTracker) {
		this.usageListener = usageTracker;
	}

	/**
	 * Does nothing while isQueryRunning() is true. On the second slot, queryAccount() runs on the
	 * calling thread and its status goes straight to the callback; on other slots the engine is
	 * handed queryCallback.
	 */
	public void query() {
		if (!isQueryRunning()) {
		    onBeforeQuery();
            boolean useOld = SimManager.isSecondSlot(SimManager.getInstance().getSlotForSimId(simSlot));
			if (useOld) {
				queryCallback.onQueryFinished(simSlot, null, queryAccount());
			} else {
				queryEngine.query(queryCallback);
			}
		}
	}

	public abstract QueryStatus queryAccountInfo();
	public abstract QueryStatus queryAccount();

	public abstract String getPlanName();

	public abstract String getOperatorCode();

	public abstract String getIccid();

	protected boolean isUsableName(String name) {
		return !TextUtils.isEmpty(name) && !name.equalsIgnoreCase(MANUAL_MARK);
	}

	protected abstract boolean isQueryRunning();

	protected void onBeforeQuery() {

	}

	protected void onQuerySuccess() {
	}

	protected void onQueryStarted() {
	}

	protected void onUsageUpdated(QueryResult queryResult) {
	}

	protected Integer loadStoredId() {
		return QueryStorage.loadInteger(simSlot, idKey);
	}

	/**
	 * Returns -1 when no time was stored or the filter is neither sum nor idle.
	 */
	public long getLastUpdateTime(ItemType filter) {
		long timestamp = -1;

		if (filter.isSum()) {
			timestamp = QueryStorage.loadLong(simSlot, sumTimestampKey, -1);
		} else if (filter.isIdle()) {
			timestamp = QueryStorage.loadLong(simSlot, idleTimestampKey, -1);
		}

		return timestamp;
	}

	public long getLatestUpdateTime() {
		return Math.max(getLastUpdateTime(ItemType.SUM), getLastUpdateTime(ItemType.IDLE));
	}

	public boolean isUsageSet() {
		return totalUsageSet;
	}

	/**
	 * True once any query has finished or once either part has a stored update time.
	 */
	public boolean hasAnyUsage() {
		return totalUsageSet || getLastUpdateTime(ItemType.SUM) != -1 || getLastUpdateTime(ItemType.IDLE) != -1;
	}

	public QueryResult getUsage() {
		return usage;
	}

	public abstract boolean isDataPlanSet();

	/**
	 * Returns the saved user-entered total for the type, not the queried amount, or
	 * Integer.MIN_VALUE when there is none.
	 */
	public int getUsageValue(ItemType itemType) {
	    int value = Integer.MIN_VALUE;

        if (itemType.isSum()) {
            value = sumTotalUsage;
        } else if (itemType.isIdle()) {
            value = idleTotalUsage;
        }

        return value;
    }

    /**
     * Accepts anything unless the sum item already has data and a set left of 0 or less. In that
     * case the new sum item must exist and have a left that is neither 0 nor MIN_VALUE. With
     * stored left 0, a new left of 500 passes, while a new left of 0 or a missing left is
     * rejected.
     */
    private boolean isUsageConsistent(QueryResult queryResult) {
        boolean consistent = true;

        boolean hadUsage = hasTotalUsage();
        if (hadUsage) {
            boolean zeroUsage = false;
            int left = usage.getSumItem().left;
            if (left != Integer.MIN_VALUE && left <= 0) {
                zeroUsage = true;
            }

            if (zeroUsage) {
                QuotaItem item = queryResult.getSumItem();
                consistent = item != null && item.left != 0 && item.left != Integer.MIN_VALUE;
            }
        }

        return consistent;
    }

    public boolean hasTotalUsage() {
        boolean hasUsage = false;

        if (usage != null) {
            QuotaItem sumItem = usage.getSumItem();
            if (sumItem != null) {
                hasUsage = sumItem.isAvailable() ||
                        sumItem.hasUsed() ||
                        sumItem.hasLimit();
            }
        }

        return hasUsage;
    }

    /**
     * Looks only at the idle item, and only when that item is visible; a hidden idle item counts
     * as having no data.
     */
    public boolean hasLeftUsage() {
        boolean hasUsage = false;

        if (usage != null) {
            QuotaItem idleItem = usage.getIdleItem();
            if (idleItem != null && idleItem.visible) {
                hasUsage = idleItem.isAvailable() ||
                        idleItem.hasUsed() ||
                        idleItem.hasLimit();
            }
        }

        return hasUsage;
    }

	/**
	 * Marks usage as manual, adds the sum item (always visible) and the idle item, and saves them
	 * along with any positive totals. It then posts a USER_INPUT event and stamps update times
	 * only for the parts the user changed, before notifying the listener. Returns the shared usage
	 * object.
	 */
	public QueryResult setUserUsage(boolean sumUpdatedByUser,
                                  int sumTotal, int sumUsed, int sumLeft,
                                  boolean idleUpdatedByUser,
                                  int idleTotal, int idleUsed, int idleLeft,
                                  boolean idleVisible) {
		usage.setQueryId(MANUAL_MARK);
		usage.addItem(new QuotaItem("", sumTotal, sumUsed, sumLeft, 0, ItemType.SUM, true, null));
		usage.addItem(new QuotaItem("", idleTotal, idleUsed, idleLeft, 0, ItemType.IDLE, idleVisible, null));

		saveUsage(simSlot);
        saveUserInput(sumTotal, idleTotal);

		EventBus.post(new TrafficChangeEvent(simSlot, usage, isDataPlanSet(), RefreshReason.USER_INPUT));

		if (sumUpdatedByUser) {
			QueryStorage.saveLong(simSlot, sumTimestampKey, System.currentTimeMillis());
		}
		if (idleUpdatedByUser) {
			QueryStorage.saveLong(simSlot, idleTimestampKey, System.currentTimeMillis());
		}

		notifyListener(getQueryResult(), RefreshReason.USER_INPUT);

		return usage;
	}

	/**
	 * These keys are not combined with packageKey, so every tracker on the same slot shares the
	 * saved user totals.
	 */
	private static final String S_USER_INPUT_SUM_TOTAL_USAGE = "USER_INPUT_SUM_TOTAL_USAGE";

	private static final String S_USER_INPUT_IDLE_TOTAL_USAGE = "USER_INPUT_IDLE_TOTAL_USAGE";


	/**
	 * Sent with each TrafficChangeEvent and listener call to say what caused the change.
	 */
	public enum RefreshReason {
		INITIALIZE,
		PKG_QUERY,
		USER_INPUT,
		AUTO_REFRESH,
		/** usage that tracked passively in background */
		BG_UPDATE;

		public boolean isPkgQuery() {
			return this == PKG_QUERY;
		}
		public boolean isBgUpdate() {
			return this == BG_UPDATE;
		}
	}
}
