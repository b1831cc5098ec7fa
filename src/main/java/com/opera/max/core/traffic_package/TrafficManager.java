/*
 * Keeps one SlotHolder per SIM slot, holding that slot's PackageTracker, its TrafficListeners and
 * an active flag. The singleton builds the holders, binds an SMS tracker to each slot, and
 * registers on the EventBus. Trackers report usage back through onUsageChanged, which fans out to
 * the slot's listeners. If the raw status reports that API order is unsupported, it first rebinds
 * the slot to a fresh tracker. A slot event that is active or data-enabled rebuilds every slot and
 * posts a TrafficChangeEvent for the active one.
 */
package com.opera.max.core.traffic_package;

import android.text.TextUtils;

import com.opera.max.core.dualsim.SimManager;
import com.opera.max.core.dualsim.SimSlotInfo;
import com.opera.max.core.e.QueryEvent;
import com.opera.max.core.e.TrafficChangeEvent;
import com.opera.max.core.traffic_package.plan.OperatorInfo;
import com.opera.max.core.traffic_package.plan.OperatorUtils;
import com.opera.max.core.traffic_package.plan.PackageTracker;
import com.opera.max.util.AreaCodeLookup;
import com.opera.max.util.EventBus;
import com.opera.max.web.WebUsageManager;

import java.util.LinkedList;
import java.util.List;

public class TrafficManager implements PackageTracker.UsageListener {
	private final SlotHolder[] holders;
	private static TrafficManager instance;
	/**
	 * Set only after initSlots finishes. Being volatile, a thread that sees true also sees the
	 * fully built instance.
	 */
	private static volatile boolean ready;

	public static TrafficManager getInstance() {
		if (!ready) {
			synchronized (TrafficManager.class) {
				if (instance == null) {
					instance = new TrafficManager();
					instance.initSlots();
					ready = true;
				}
			}
		}

		return instance;
	}

	public interface TrafficListener {
		public void onTrafficChanged(int slot, QueryResult usage, QueryEngine.QueryStatus raw, PackageTracker.RefreshReason state);
	}

	/**
	 * Slot numbers index the holders array directly, so the ids from SimManager.getSlots() must
	 * run 0..n-1.
	 */
	public OperatorInfo getSlotId(int slot) {
		return holders[slot].slotId;
	}

	public void addListener(int slot, TrafficListener listener) {
		List<TrafficListener> listeners = holders[slot].listeners;
		// The constructor always supplies a list, and adding a listener twice is ignored.
		if (listeners != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(int slot, TrafficListener listener) {
		List<TrafficListener> listeners = holders[slot].listeners;
		if (listeners != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	private void notifyListeners(int slot, QueryResult usage, QueryEngine.QueryStatus raw, PackageTracker.RefreshReason state) {
		// copy to avoid ConcurrentModificationException
		List<TrafficListener> listeners = new LinkedList<TrafficListener>();
		listeners.addAll(holders[slot].listeners);

		for (TrafficListener listener : listeners) {
			listener.onTrafficChanged(slot, usage, raw, state);
		}
	}

	/**
	 * Ignored while the tracker is querying, so in that case the flag stays unchanged and no new
	 * query starts.
	 */
	public void setActive(int slot, boolean b) {
		if (!holders[slot].query.isQuerying()) {
			holders[slot].active = b;
			holders[slot].query.query();
		}
	}

	private static class SlotHolder {
		private final OperatorInfo slotId;
		private final List<TrafficListener> listeners;
		private PackageTracker query;
		private boolean active;

		SlotHolder(OperatorInfo slotId, List<TrafficListener> listeners) {
			this.slotId = slotId;
			this.listeners = listeners;
		}
	}

	private TrafficManager() {
		SimManager simManager = SimManager.getInstance();
		int[] slotIds = simManager.getSlots();
		int slotCount = slotIds.length;
		holders = new SlotHolder[slotCount];
		for (int i = 0; i < slotCount; ++i) {
			holders[i] = new SlotHolder(new OperatorInfo(slotIds[i]),
					new LinkedList<TrafficListener>());
		}

		EventBus.register(this);
	}

	private void bindQuery(int slotId, QueryEngine.QueryType queryType) {
		// Detaches the old tracker so that its late results no longer reach onUsageChanged.
		if (holders[slotId].query != null) {
			holders[slotId].query.setUsageListener(null);
			holders[slotId].query = null;
		}

		PackageTracker newQuery = PackageTracker.createTracker(slotId, queryType);
		holders[slotId].query = newQuery;
		// Subscribers learn of the new tracker before its first refresh.
		EventBus.post(new QueryEvent(holders[slotId].query));
		holders[slotId].query.refresh();
		holders[slotId].query.setUsageListener(this);
		// Only the active slot's tracker is fed by the plan manager.
		if (SimManager.getInstance().isSlotActive(slotId)) {
			WebUsageManager.getCurrentInstance().getPlanManager().setUsageListener(holders[slotId].query);
		}
	}

	private void initSlots() {
		int[] slotIds = SimManager.getInstance().getSlots();
		for (int slotId : slotIds) {
			resetSlot(slotId);
		}
	}

	private void resetSlot(int slotId) {
		QueryEngine.QueryType queryType = defaultQueryType();
		bindQuery(slotId, queryType);
	}

	private QueryEngine.QueryType defaultQueryType() {
		return QueryEngine.QueryType.SMS;
	}

	public void onEventMainThread(SimSlotInfo slotInfo) {
		// Events for slots that are neither active nor data-enabled are ignored. Otherwise every
		// slot gets a fresh tracker, not only the one in the event.
		if (slotInfo.active || slotInfo.dataEnabled) {
			initSlots();
			int activeSlot = SimManager.getInstance().getActiveSlot();
			PackageTracker query = holders[activeSlot].query;
			PackageTracker.RefreshReason state = PackageTracker.RefreshReason.INITIALIZE;
			EventBus.post(new TrafficChangeEvent(activeSlot, query.getUsage(), query.isDataPlanSet(), state));
			WebUsageManager.getCurrentInstance().getPlanManager().setUsageListener(query);
		}
	}

	public PackageTracker getQuery(int slot) {
		return holders[slot].query;
	}

	/**
	 * When API order is not supported, fall back to the SMS query.
	 */
	@Override
	public void onUsageChanged(int slot, QueryResult usage, QueryEngine.QueryStatus raw, PackageTracker.RefreshReason state) {
		// use raw status to determine if API order is not supported
		boolean apiOrderNotSupported = raw.isApiOrderNotSupported();

		// The slot is rebound before listeners run, so a listener calling getQuery(slot) sees the
		// new tracker.
		if (apiOrderNotSupported) {
			resetSlot(slot);
		}

		notifyListeners(slot, usage, raw, state);

		// Clears the flag and starts a query on the replacement tracker, unless that tracker is
		// already querying.
		if (apiOrderNotSupported && holders[slot].active) {
			setActive(slot, false);
		}
	}

	/**
	 * Does nothing once the tracker is verified; otherwise it pushes the location and operator
	 * name, then starts verification, whose callback sets the operator and brand.
	 */
	public void refreshQuery(int slot) {
		PackageTracker query = holders[slot].query;
		if (!query.isSupported()) {
			String code = AreaCodeLookup.getLocation(slot);
			query.onPlanChanged(code);
			String subid = OperatorUtils.getOperatorNameBySim(slot);
			query.onAccountChanged(subid);
			// The callback captures the location and operator name as sent, so it can later detect
			// that they have changed.
			query.verify(code, subid, null, new QueryCallback(code, subid));
		}
	}

	private static class QueryCallback implements QueryEngine.BrandCallback {
		private final String code;
		private final String subid;

		QueryCallback(String code, String subid) {
			this.code = code;
			this.subid = subid;
		}

		@Override
		public void onQueryResult(int slot, QueryEngine.LookupResult result, QueryEngine.QueryStatus qr) {
			// Looks up the slot's current tracker, which may have replaced the one verify was
			// called on.
			PackageTracker query = TrafficManager.getInstance().getQuery(slot);

			if (qr.isOK() && result != null) {
				String resultOp = result.operator;

				if (!TextUtils.isEmpty(resultOp)) {
					String currCode = query.getPlanName();
					String currSubid = query.getIccid();
					String cachedOp = query.getOperatorCode();

					// Applies the result only if the tracker still holds the same location and
					// operator name and no operator is cached yet, so a stale or repeated lookup
					// leaves the tracker unchanged.
					if (currCode.equals(code) && currSubid.equals(subid) && TextUtils.isEmpty(cachedOp)) {
						query.onOperatorChanged(resultOp);
						QueryEngine.LookupResult.BrandEntry brand = result.getBrand(resultOp);

						if (brand != null) {
							String name = brand.name;
							if (!TextUtils.isEmpty(name)) {
								query.onBrandChanged(name);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True only when the tracker has both a non-empty plan name and a non-empty ICCID.
	 */
	public boolean isConfigured(int slot) {
		PackageTracker query = holders[slot].query;

		return !TextUtils.isEmpty(query.getPlanName()) &&
			!TextUtils.isEmpty(query.getIccid());
	}
}
