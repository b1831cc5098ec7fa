package com.opera.max.core.traffic_package.sms;

import android.text.TextUtils;

import com.opera.max.core.dualsim.SimManager;
import com.opera.max.core.traffic_package.QueryEngine;
import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.core.traffic_package.plan.OperatorInfo;
import com.opera.max.core.traffic_package.plan.OperatorUtils;
import com.opera.max.util.SmsSender;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries the data balance of one SIM by SMS: the slot's inquiry code goes to the operator's
 * number, and the operator's reply is read into the SUM item of a QueryResult (in KB). A reply
 * that does not come within SmsTrafficTracker's wait ends the query with NO_REPLY.
 */
public class SmsPackageQuery extends QueryEngine {
    public enum SmsQueryState implements QueryEngine.QueryState {
        IDLE,
        SENDING,
        WAITING_REPLY,
        DONE
    }

    /**
     * The ordinal is the id a tracker stores, so new values go at the end.
     */
    public enum SmsQueryError implements QueryEngine.QueryStatus {
        NO_ERROR,
        SIM_NOT_READY,
        NO_INQUIRY_CODE,
        SEND_FAILED,
        NO_REPLY,
        UNRECOGNIZED_REPLY;

        @Override
        public boolean isOK() {
            return this == NO_ERROR;
        }

        @Override
        public String getId() {
            return String.valueOf(ordinal());
        }

        @Override
        public String getErrorMessage() {
            return name();
        }

        @Override
        public boolean isApiOrderNotSupported() {
            return false;
        }
    }

    /** An amount with its unit, e.g. "723.50MB". */
    private static final Pattern AMOUNT = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(GB|MB|KB|G|M|K)",
            Pattern.CASE_INSENSITIVE);

    private SmsQueryState state = SmsQueryState.IDLE;
    private SmsTrafficTracker tracker;
    private String lastQueryId;
    private SmsQueryError lastError;

    public SmsPackageQuery(int simSlot) {
        super(simSlot);
    }

    /**
     * Reads the slot's stored operator info.
     */
    public void init() {
        getOperatorInfo().load();
    }

    /**
     * Drops a running query and the inquiry code, so the code is looked up again.
     */
    public void clearSimInfo() {
        reset();
        getOperatorInfo().setInquiryCode("", false);
    }

    /**
     * Finds the operator brand and its inquiry code for the SIM. The codes are nationwide, so the
     * province does not change them; with no brand given the operator's first brand is taken.
     * False when the operator is not known.
     */
    public boolean lookupBrands(String province, String operator, String brand,
            QueryEngine.BrandCallback callback) {
        List<String> brands = OperatorUtils.getBrandNames(operator);
        String code = getInquiryCode(operator);
        if (brands == null || code == null) {
            return false;
        }

        LookupResult result = new LookupResult(TextUtils.isEmpty(brand) ? brands.get(0) : brand);
        for (String name : brands) {
            result.addBrand(name, new LookupResult.BrandEntry(code));
        }
        callback.onQueryResult(simSlot, result, SmsQueryError.NO_ERROR);
        return true;
    }

    /**
     * Tells the listener how the query with the given id ended, when it is the last one run.
     */
    public void checkUuid(String queryId, QueryEngine.QueryCompletionListener listener) {
        if (queryId.equals(lastQueryId)) {
            listener.onQueryCompleted(queryId, lastError);
        }
    }

    @Override
    public void reset() {
        tracker = null;
        setState(SmsQueryState.IDLE);
    }

    @Override
    public void query(final QueryCallback callback) {
        if (state == SmsQueryState.SENDING || state == SmsQueryState.WAITING_REPLY) {
            return;
        }

        OperatorInfo info = getOperatorInfo();
        final String number = info.getPhoneNumber();
        String code = info.getInquiryCode();
        if (!SimManager.getInstance().isSlotActive(simSlot)) {
            finish(callback, null, SmsQueryError.SIM_NOT_READY);
            return;
        }
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(code)) {
            finish(callback, null, SmsQueryError.NO_INQUIRY_CODE);
            return;
        }

        setState(SmsQueryState.SENDING);
        // The reply is awaited from the start; only a failed send ends the query before it.
        final SmsTrafficTracker replyTracker = new SmsTrafficTracker(simSlot);
        tracker = replyTracker;
        replyTracker.setListener(new SmsTrafficTracker.Listener() {
            @Override
            public void onSmsMessage(boolean success, String sender, String message, long eventTimestamp) {
                if (tracker != replyTracker) {
                    return;
                }
                tracker = null;
                if (!success) {
                    finish(callback, null, SmsQueryError.NO_REPLY);
                } else {
                    QueryResult result = parseReply(message);
                    finish(callback, result, result != null ? SmsQueryError.NO_ERROR : SmsQueryError.UNRECOGNIZED_REPLY);
                }
            }
        });
        replyTracker.start(number);

        SmsSender.getInstance().sendSms(simSlot, number, code, new SmsSender.ResultCallback() {
            @Override
            public void onResult(int smsId, int result) {
                if (tracker != replyTracker) {
                    return;
                }
                // 0 is sent; 3 means no sent report came, which some phones never give, so the
                // reply is still awaited.
                if (result == 0 || result == 3) {
                    setState(SmsQueryState.WAITING_REPLY);
                } else {
                    tracker = null;
                    finish(callback, null, SmsQueryError.SEND_FAILED);
                }
            }
        });
    }

    private void finish(QueryCallback callback, QueryResult result, SmsQueryError error) {
        lastQueryId = result != null ? result.getQueryId() : null;
        lastError = error;
        setState(SmsQueryState.DONE);
        callback.onQueryFinished(simSlot, result, error);
    }

    private void setState(SmsQueryState newState) {
        if (state != newState) {
            state = newState;
            notifyStateChanged(newState);
        }
    }

    private OperatorInfo getOperatorInfo() {
        return TrafficManager.getInstance().getSlotId(simSlot);
    }

    /**
     * The text that asks each operator for the data balance.
     */
    private static String getInquiryCode(String operator) {
        String code = null;
        if ("中国移动".equals(operator) || "中国联通".equals(operator)) {
            code = "CXLL";
        } else if ("中国电信".equals(operator)) {
            code = "108";
        }
        return code;
    }

    /**
     * Reads the amounts of a reply, each labelled by the text before it: "剩" marks what is left,
     * "用" what is used, "共", "总" or "套餐" the total. Amounts of one kind are added up over the
     * packages of the reply, and a missing one is worked out from the other two. Null when the
     * reply holds none of them.
     */
    static QueryResult parseReply(String body) {
        int total = Integer.MIN_VALUE;
        int used = Integer.MIN_VALUE;
        int left = Integer.MIN_VALUE;
        Matcher matcher = AMOUNT.matcher(body);
        int labelStart = 0;
        while (matcher.find()) {
            String label = body.substring(labelStart, matcher.start());
            labelStart = matcher.end();
            int kb = toKb(matcher.group(1), matcher.group(2));
            if (label.contains("剩")) {
                left = add(left, kb);
            } else if (label.replace("通用", "").contains("用")) {
                used = add(used, kb);
            } else if (label.contains("共") || label.contains("总") || label.contains("套餐")) {
                total = add(total, kb);
            }
        }

        if (!QueryResult.isValid(total) && !QueryResult.isValid(used) && !QueryResult.isValid(left)) {
            return null;
        }
        if (QueryResult.isValid(total) && QueryResult.isValid(used) && !QueryResult.isValid(left)) {
            left = total - used;
        } else if (QueryResult.isValid(total) && QueryResult.isValid(left) && !QueryResult.isValid(used)) {
            used = total - left;
        } else if (QueryResult.isValid(used) && QueryResult.isValid(left) && !QueryResult.isValid(total)) {
            total = used + left;
        }

        QueryResult result = new QueryResult();
        result.setQueryId(UUID.randomUUID().toString());
        QueryResult.QuotaItem sum = result.getSumItem();
        sum.total = total;
        sum.used = used;
        sum.left = left;
        return result;
    }

    private static int add(int sum, int kb) {
        return QueryResult.isValid(sum) ? sum + kb : kb;
    }

    private static int toKb(String value, String unit) {
        double amount = Double.parseDouble(value);
        char scale = unit.toUpperCase(Locale.US).charAt(0);
        if (scale == 'G') {
            amount *= 1024 * 1024;
        } else if (scale == 'M') {
            amount *= 1024;
        }
        return (int) Math.round(amount);
    }
}
