/*
 * Sends two one-time dual-SIM reports and records each in preferences so that neither repeats
 * after a restart. The first is a statistics event for the first injection result. The second is
 * an error description posted to a server, and the reply's status field decides whether it counts
 * as delivered. A singleton holds the flags, and reportInFlight stops a second post from starting
 * while one is pending. A failed or rejected post leaves the error report open for a later call.
 */
package com.opera.max.core.dualsim;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.opera.max.BoostApplication;
import com.opera.max.profile.ServerUrls;
import com.opera.max.util.HttpClientProvider;
import com.opera.max.util.PrefsStore;
import com.opera.max.util.Statistics;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

class DualSimReporter {

    /**
     * Becomes true only after the server accepts an error report. It is stored under "IR" and
     * loaded at construction.
     */
    private boolean irReported;
    /**
     * Set before the statistics event is sent, so a result is reported at most once even if
     * sending throws. It is stored under "CER".
     */
    private boolean collectedEventReported;
    private final PrefsStore prefs = new PrefsStore("_dual_sim_report");
    /**
     * True from the start of a post until its callback runs or setup throws. It is not persisted,
     * so it starts false after a restart.
     */
    private boolean reportInFlight;

    private static DualSimReporter instance;

    private DualSimReporter() {
        // Both flags default to false when the "_dual_sim_report" store has no value yet.
        collectedEventReported = prefs.getBoolean("CER", false);
        irReported = prefs.getBoolean("IR", false);
    }

    static DualSimReporter getInstance() {
        // Double-checked creation: the outer check skips the lock once the instance exists, and
        // the inner check stops two threads that both passed the outer check from creating two
        // instances.
        if (instance == null) {
            synchronized (DualSimReporter.class) {
                if (instance == null) {
                    instance = new DualSimReporter();
                }
            }
        }
        return instance;
    }

    void reportResult(ReflectiveDualSim.InjectionResult result, SimManager.SimPlatform simPlatform) {
        // Only the first result is ever reported; later calls do nothing, whatever the result or
        // platform.
        if (!collectedEventReported) {
            collectedEventReported = true;
            prefs.setBoolean("CER", collectedEventReported);
            Statistics.reportDualSimCheck(mapResult(result, simPlatform));
        }
    }

    void report(String errorDescription) {
        // Skipped once a report has been accepted, while one is pending, or when the description
        // is null or empty. For example, "bad slot" is sent as "DualSimReport: bad slot".
        if (!irReported && !reportInFlight && !TextUtils.isEmpty(errorDescription)) {
            postReport("DualSimReport: " + errorDescription);
        }
    }

    private void postReport(String json) {
        // Repeats the guard before claiming the in-flight flag, so this method never starts two
        // posts by itself.
        if (!reportInFlight) {
            reportInFlight = true;
            final AsyncHttpClient client = HttpClientProvider.createClient();
            // The value is in milliseconds, so 30 * 1000 gives 30 seconds.
            client.setTimeout(30 * 1000);
            try {
                // The body is the prefixed text from report, encoded as UTF-8 and sent with a JSON
                // content type.
                StringEntity entity = new StringEntity(json, "UTF-8");
                client.post(BoostApplication.getAppContext(),
                        getReportUrl(), entity, "application/json",
                        new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String response) {
                                // Any HTTP success clears the in-flight flag, but only a status of
                                // 0 marks the report as delivered and stores that.
                                reportInFlight = false;
                                if (isSuccessResponse(response)) {
                                    irReported = true;
                                    prefs.setBoolean("IR", irReported);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                                // Nothing is stored on failure, so a later report call may post
                                // again.
                                reportInFlight = false;
                            }
                        });
            }
            catch (Exception e) {
                // If building the entity or starting the post throws, the flag is cleared so that
                // the next call can try again.
                reportInFlight = false;
            }
        }
    }

    /**
     * The "dual_sim" key of ServerUrls' preferences can point the report at another server.
     */
    private static String getReportUrl() {
        // The URL is read on every post, so a changed preference applies to the next report.
        return BoostApplication.getAppContext()
                .getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("dual_sim", "http://stats.example/traffic/collect");
    }

    private boolean isSuccessResponse(String response) {
        boolean result = false;
        // A null or empty reply, text that is not a JSON object, or a missing status field gives
        // false. For example, {"status":0} gives true and {"status":1} gives false.
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonRes = new JSONObject(response);
                result = jsonRes.getInt("status") == 0 ;
            }
            catch (Exception e) { /* ignored */}
        }
        return result;
    }

    private static Statistics.StatTypes.InjectionResult mapResult(ReflectiveDualSim.InjectionResult result, SimManager.SimPlatform simPlatform) {
        // Each pair of platform and result picks its own statistics constant. For example, QCOML3
        // with DB_CHECK_FAILED gives QCOML3_CHECK_DB_FAIL. A platform with no case here returns
        // null.
        switch (simPlatform) {
            case QCOMC :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.QCOMC_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOMC_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOMC_CHECK_DB_FAIL;
                }
            case QCOMC2 :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.QCOMC2_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOMC2_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOMC2_CHECK_DB_FAIL;
                }
            case QCOMC3 :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.QCOMC3_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOMC3_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOMC3_CHECK_DB_FAIL;
                }
            case QCOMG :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.QCOMG_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOMG_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOMG_CHECK_DB_FAIL;
                }
            case QCOMLG :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.QCOMLG_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOMLG_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOMLG_CHECK_DB_FAIL;
                }
            case MTK :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.MTK_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.MTK_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.MTK_CHECK_DB_FAIL;
                }
            case QCOML :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.QCOML_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOML_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOML_CHECK_DB_FAIL;
                }
            case QCOML2 :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.QCOML2_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOML2_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOML2_CHECK_DB_FAIL;
                }
            case QCOML2A :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.QCOML2A_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOML2A_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOML2A_CHECK_DB_FAIL;
                }
            case QCOML3 :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.QCOML3_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOML3_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOML3_CHECK_DB_FAIL;
                }
            case QCOML4 :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.QCOML4_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOML4_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOML4_CHECK_DB_FAIL;
                }
            case QCOM :
                switch (result) {
                    case SUCCESS :
                        return Statistics.StatTypes.InjectionResult.QCOM_SUCCESS;
                    case INJECTION_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOM_INJECTION_FAIL;
                    case DB_CHECK_FAILED:
                        return Statistics.StatTypes.InjectionResult.QCOM_CHECK_DB_FAIL;
                }
        }
        return null;
    }
}
