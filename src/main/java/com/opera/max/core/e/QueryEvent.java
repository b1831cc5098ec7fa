/*
 * Wraps the tracker that TrafficManager.bindQuery has just created and posts it on the event bus.
 */
package com.opera.max.core.e;

import com.opera.max.core.traffic_package.plan.PackageTracker;

public class QueryEvent {
	public final PackageTracker query;

	public QueryEvent(PackageTracker query) {
		this.query = query;
	}
}
