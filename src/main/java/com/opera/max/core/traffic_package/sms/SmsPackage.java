/*
 * Tracks one SIM slot's SMS-based package query by binding a PackageTracker to that slot's SMS_
 * storage keys, the SmsPackageQuery engine and the slot's OperatorInfo. The constructor registers
 * a state callback, so each engine state change updates queryState and posts a SlotStateEvent
 * carrying whether a query is busy. Getters and on...Changed hooks read and write OperatorInfo
 * fields, and isSupported requires three of them to be non-empty. Stored results, flags and the
 * last error are read from QueryStorage or the base class, while handleResult, verify, unsupported
 * and refresh delegate to the engine.
 */
package com.opera.max.core.traffic_package.sms;

import android.text.TextUtils;

import com.opera.max.core.e.SlotStateEvent;
import com.opera.max.core.traffic_package.QueryEngine;
import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.QueryStorage;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.core.traffic_package.plan.OperatorInfo;
import com.opera.max.core.traffic_package.plan.PackageTracker;
import com.opera.max.core.traffic_package.sms.SmsPackageQuery.SmsQueryError;
import com.opera.max.core.traffic_package.sms.SmsPackageQuery.SmsQueryState;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.EventBus;

public class SmsPackage extends PackageTracker {
    /**
     * Engine taken from the base class after the request is submitted; the cast throws
     * ClassCastException unless the SMS query type yields an SmsPackageQuery.
     */
    private final SmsPackageQuery smsQuery;
    /**
     * Last state reported by the engine callback; it starts IDLE, so isQuerying is false until the
     * first change arrives.
     */
    private SmsPackageQuery.SmsQueryState queryState = SmsPackageQuery.SmsQueryState.IDLE;
    private final OperatorInfo settings;

    @Override
    public QueryEngine.QueryStatus queryAccountInfo() {
        return reload();
    }

    public SmsPackage(int simSlot) {
        super(simSlot,
                "SMS_PU",
                "SMS_ERROR",
                "SMS_TS_SUM",
                "SMS_TS_IDLE",
                "SMS_HQ",
                "SMS_HQS",
                QueryEngine.QueryType.SMS, null);
        // Runs on every engine state change; the cast requires the engine to report SmsQueryState
        // values, and the posted event carries the busy flag computed from the new state.
        submitRequest(new QueryEngine.QueryRequest() {
            @Override
            public void onStateChanged(QueryEngine.QueryState state) {
                queryState = (SmsQueryState) state;
                EventBus.post(new SlotStateEvent(SmsPackage.this.simSlot, loadSumTotal()));
            }
        });
        smsQuery = (SmsPackageQuery) getQueryEngine();
        settings = TrafficManager.getInstance().getSlotId(this.simSlot);
    }

    @Override
    public String getPlanName() {
        // Plan name lives in the OperatorInfo province field, which onPlanChanged writes.
        return settings.getProvince();
    }

    @Override
    public void onPlanChanged(String planName) {
        settings.setProvince(planName, true);
    }

    @Override
    public String getIccid() {
        return settings.getOperatorName();
    }

    @Override
    public String getOperatorCode() {
        return settings.getOperatorBrand();
    }

    @Override
    public void onOperatorChanged(String code) {
        settings.setOperatorBrand(code, true);
    }

    @Override
    public void onAccountChanged(String account) {
        settings.setOperatorName(account, true);
    }

    public void setSimOperator(String phoneNumber) {
        settings.setPhoneNumber(phoneNumber, true);
    }

    @Override
    public String getDisplayName() {
        return settings.getInquiryCode();
    }

    @Override
    public void onBrandChanged(String code) {
        settings.setInquiryCode(code, true);
    }

    @Override
    public boolean isSupported() {
        // True only when plan name, operator name (returned by getIccid) and operator brand are
        // all non-empty; the inquiry code is not checked.
        return !TextUtils.isEmpty(getPlanName())
                && !TextUtils.isEmpty(getIccid())
                && !TextUtils.isEmpty(getOperatorCode());
    }

    @Override
    protected boolean isQueryRunning() {
        return !isSupported();
    }

    @Override
    protected QueryEngine.QueryStatus getQueryResult() {
        return SmsQueryError.NO_ERROR;
    }

    @Override
    public QueryEngine.QueryStatus queryAccount() {
        return SmsQueryError.SIM_NOT_READY;
    }

    @Override
    public void handleResult(String message, QueryEngine.QueryCompletionListener listener) {
        // A message failing isUsableName is dropped, and the listener is not called from here in
        // that case.
        if (isUsableName(message)) {
            smsQuery.checkUuid(message, listener);
        }
    }

    @Override
    public boolean isQuerying() {
        return loadSumTotal();
    }

    private boolean loadSumTotal() {
        // True for every state except IDLE and DONE.
        return queryState != SmsQueryState.IDLE && queryState != SmsQueryState.DONE;
    }

    public SmsQueryError reload() {
        // The stored value is an SmsQueryError ordinal: null means nothing was stored and maps to
        // NO_ERROR, a stored 2 returns values()[2], and a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        Integer errCode = loadStoredId();
        return errCode == null ? SmsQueryError.NO_ERROR : SmsQueryError.values()[errCode];
    }

    @Override
    protected QueryResult loadUsage() {
        QueryResult result = QueryStorage.loadQuery(simSlot, packageKey);
        // Never returns null: an absent entry yields a fresh QueryResult.
        return result == null ? new QueryResult() : result;
    }

    @Override
    protected boolean loadTotalFlag() {
        // Both flags default to false when their key was never written.
        return QueryStorage.loadBoolean(simSlot, totalKey, false);
    }

    @Override
    protected boolean loadIdleFlag() {
        return QueryStorage.loadBoolean(simSlot, idleKey, false);
    }

    @Override
    public boolean verify(String packageId, String brandName, String address, QueryEngine.BrandCallback callback) {
        return smsQuery.lookupBrands(packageId, brandName, address, callback);
    }

    @Override
    public void unsupported() {
        smsQuery.clearSimInfo();
    }

    @Override
    public void refresh() {
        // The base refresh runs before the engine is re-initialised.
        super.refresh();
        smsQuery.init();
    }

    @Override
    public boolean isDataPlanSet() {
        boolean rtn = true;
        // Only the CMCC, CU and CT cases keep true; any other carrier value returns false.
        switch (DeviceInfo.getCarrierBySim(simSlot)) {
            case CMCC:
            case CU:
            case CT:
                break;
            default:
                rtn = false;
                break;
        }
        return rtn;
    }
}
