/*
 * A fixed snapshot of one slot's usage result, whether a data plan is set, and the refresh reason.
 * TrafficManager posts it with INITIALIZE after it rebuilds the slots.
 */
package com.opera.max.core.e;

import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.plan.PackageTracker;

public class TrafficChangeEvent {
	/**
	 * Holds the constructor's dataPlanSet argument.
	 */
	public final boolean enabled;
	public final int slot;
	public final QueryResult query;
	public final PackageTracker.RefreshReason state;

	public TrafficChangeEvent(int slotId, QueryResult query, boolean dataPlanSet, PackageTracker.RefreshReason reason) {
		this.slot = slotId;
		this.query = query;
		this.enabled = dataPlanSet;
		this.state = reason;
	}
}
