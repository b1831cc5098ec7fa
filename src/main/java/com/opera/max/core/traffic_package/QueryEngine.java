package com.opera.max.core.traffic_package;

import com.opera.max.core.traffic_package.sms.SmsPackageQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the data-plan queries of one SIM slot: a query ends in a QueryResult and a QueryStatus
 * given to its QueryCallback, and every change of the engine's state goes to the submitted
 * requests.
 */
public abstract class QueryEngine {
    public enum QueryType {
        /**
         * The only type, so create can ignore the type and the host.
         */
        SMS
    }

    /**
     * Where an engine sends its queries; the SMS engine needs none.
     */
    public interface QueryHost {
    }

    /**
     * One step of a running query; each engine has its own steps.
     */
    public interface QueryState {
    }

    /**
     * How a query ended.
     */
    public interface QueryStatus {
        boolean isOK();

        /** Stored with the tracker and read back as the engine's own status. */
        String getId();

        String getErrorMessage();

        /** True when the operator's ordering API refused the query, so SMS must be used. */
        boolean isApiOrderNotSupported();
    }

    public interface QueryCallback {
        void onQueryFinished(int simSlot, QueryResult queryResult, QueryStatus status);
    }

    /**
     * Follows the engine's state.
     */
    public interface QueryRequest {
        void onStateChanged(QueryState state);
    }

    public interface QueryCompletionListener {
        void onQueryCompleted(String queryId, QueryStatus status);
    }

    public interface BrandCallback {
        void onQueryResult(int simSlot, LookupResult result, QueryStatus status);
    }

    /**
     * The operator brand found for a SIM and, per brand, the entry that names its inquiry code.
     */
    public static class LookupResult {
        public final String operator;
        /**
         * Adding a brand again replaces its entry; getBrand gives null for a brand never added.
         */
        private final Map<String, BrandEntry> brands = new HashMap<String, BrandEntry>();

        public LookupResult(String operator) {
            this.operator = operator;
        }

        public void addBrand(String brand, BrandEntry entry) {
            brands.put(brand, entry);
        }

        public BrandEntry getBrand(String brand) {
            return brands.get(brand);
        }

        public static class BrandEntry {
            public final String name;

            public BrandEntry(String name) {
                this.name = name;
            }
        }
    }

    /**
     * The slot passed back to QueryCallback and BrandCallback.
     */
    protected final int simSlot;
    /**
     * Requests are kept for the engine's lifetime; there is no way to remove one.
     */
    private final List<QueryRequest> requests = new ArrayList<QueryRequest>();

    protected QueryEngine(int simSlot) {
        this.simSlot = simSlot;
    }

    /**
     * SMS is the only query type, so the host is not needed.
     */
    public static QueryEngine create(int simSlot, QueryType queryType, QueryHost queryHost) {
        // Neither queryType nor queryHost is read; every engine is an SmsPackageQuery for the
        // slot.
        return new SmsPackageQuery(simSlot);
    }

    public void submit(QueryRequest request) {
        // A request already submitted, by equals, is not added again, so it is told once per
        // change.
        if (!requests.contains(request)) {
            requests.add(request);
        }
    }

    protected void notifyStateChanged(QueryState state) {
        // Iterates a copy, so a request can submit another while being notified without a
        // ConcurrentModificationException.
        for (QueryRequest request : new ArrayList<QueryRequest>(requests)) {
            request.onStateChanged(state);
        }
    }

    /**
     * Drops a running query; its callback is not called.
     */
    public abstract void reset();

    public abstract void query(QueryCallback callback);
}
