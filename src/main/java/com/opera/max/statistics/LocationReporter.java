/*
 * Sends one statistics report that a server cluster is not available, tagged with the country and
 * province returned by a location lookup. scheduleReport, at most once per 12-hour window as
 * judged by RunInterval, posts a ReportTask on the main looper to run 15 minutes later. While
 * pending, the task listens for connectivity and settings changes, and it cancels itself if
 * TURBO_SERVICE_AVAILABLE turns true. When it runs with a connection, it reads the server host and
 * APN and fires an HTTP GET to the location URL. It then reports whichever comes first: the parsed
 * response, a failure, or a one-minute timeout.
 */
package com.opera.max.statistics;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.opera.max.profile.ServerUrls;
import com.opera.max.util.ApnUtils;
import com.opera.max.util.HttpClientProvider;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.RunInterval;
import com.opera.max.util.Statistics;
import com.opera.max.vpn.BoostProperties;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.ui.v2.Settings2;

import cz.msebera.android.httpclient.Header;

public class LocationReporter {

    private final Context context;
    /**
     * Set by the first report; every later report from this instance, including the timeout path,
     * is dropped.
     */
    private boolean reported = false;

    /**
     * Server host and APN saved by queryLbs so that the asynchronous callbacks can include them in
     * the report.
     */
    private String serverIp;
    private String region;

    public LocationReporter(Context context) {
        this.context = context;
    }

    /**
     * Makes the three statistics calls in order, at most once per instance. Country and province
     * are never empty here, because every caller substitutes "NONE".
     */
    private void reportLocation(String country, String province) {
        if (!reported) {
            Statistics.trackContextEvent(context, BoostProperties.getInstance().clientId);
            Statistics.reportClusterNotAvailable(serverIp, region, country, province);
            Statistics.trackContext(context);
            reported = true;
        }
    }

    /**
     * Stores the server and region first, since the report is sent from a callback after this
     * method returns. The returned handle is kept so the timeout can cancel the request.
     */
    private void queryLbs(String serverIp, String region) {
        this.region = region;
        this.serverIp = serverIp;
        final RequestHandle requestHandle = HttpClientProvider.getDefaultClient()
                .get(context, ServerUrls.getLocationUrl(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (statusCode == 200) {
                            // response body is "country|province"
                            String respStr = new String(responseBody).trim();
                            // Splits on a literal bar, escaped because split takes a regex. For
                            // example, "A|B" gives country "A" and province "B", while "A" alone
                            // leaves province null, and it becomes "NONE" below.
                            String[] tokens = respStr.split("\\|");
                            String country = null;
                            String province = null;
                            int tcount = tokens.length;
                            if (tcount > 0) {
                                country = tokens[0].trim();
                            }
                            if (tcount > 1) {
                                province = tokens[1].trim();
                            }
                            // A missing or blank part becomes "NONE", the same value that
                            // reportUnknown sends.
                            if (TextUtils.isEmpty(country)) {
                                country = "NONE";
                            }
                            if (TextUtils.isEmpty(province)) {
                                province = "NONE";
                            }
                            reportLocation(country, province);
                        } else {
                            // The client library calls onSuccess for any 2xx status, so a 2xx
                            // other than 200 is treated as an unknown location.
                            reportUnknown();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                            Throwable error) {
                        reportUnknown();
                    }
                });

        // 1分钟 超时
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a response was already reported, the timeout does nothing. Otherwise the
                // request is dropped and an unknown location is sent.
                if (!reported) {
                    requestHandle.cancel(true);
                    reportUnknown();
                }
            }
        }, 1 * 60 * 1000);
    }

    private void reportUnknown() {
        reportLocation("NONE", "NONE");
    }

    /**
     * When no server is set, no request is made and nothing is reported in this run.
     */
    private void queryWithVpnInfo() {
        if (BoostProperties.getInstance() != null
                && BoostProperties.getInstance().server != null) {
            queryLbs(BoostProperties.getInstance().server.getHost(), ApnUtils.getApn());
        }
    }

    /**
     * Each call that passes the interval check creates a separate task, posted for 15 minutes
     * later.
     */
    public void scheduleReport() {
        if (RunInterval.getInstance().isIntervalElapsed(
                "reportServiceNotAvailable", 12 * 3600 * 1000L)) {
            new ReportTask(Looper.getMainLooper()).postDelayed2(15 * 60 * 1000L);
        }
    }

    /**
     * Delayed task that registers itself as a listener when posted and unregisters when it runs or
     * is cancelled, so it is not left in either listener list.
     */
    private class ReportTask extends RepeatableTask implements Settings2.SettingsListener, ConnectivityMonitor.ConnectivityListener {

        public ReportTask(Looper looper) {
            super(looper);
        }

        @Override
        public void onBooleanChanged(Settings2.BooleanSetting setting, boolean value) {
            switch (setting) {
                case TURBO_SERVICE_AVAILABLE:
                    // The service became available before the delay ran out, so the pending report
                    // is cancelled.
                    if (value) {
                        cancel2();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIntChanged(Settings2.IntSetting setting, int value) {

        }

        @Override
        public void onStringChanged(String key) {

        }

        @Override
        public void onConnectivityChanged(NetworkInfo info) {
            if (!ConnectivityMonitor.getInstance(context).isConnected()) {
            }
        }

        @Override
        protected void execute2() {
            // The task has fired, so listeners are removed first. Without a connection, nothing is
            // queried and nothing is reported.
            unregister();
            if (ConnectivityMonitor.getInstance(context).isConnected()) {
                queryWithVpnInfo();
            }
        }

        @Override
        public void cancel2() {
            unregister();
            super.cancel2();
        }

        @Override
        public void post2() {
            // Registers after posting; cancel2 and execute2 undo this registration.
            super.post2();
            register();
        }

        @Override
        public void postDelayed2(long delay) {
            super.postDelayed2(delay);
            register();
        }

        private void register() {
            ConnectivityMonitor.getInstance(context).addListener(this);
            Settings2.getExistingInstance().addListener(this);
        }

        private void unregister() {
            ConnectivityMonitor.getInstance(context).removeListener(this);
            Settings2.getExistingInstance().removeListener(this);
        }
    }

}
