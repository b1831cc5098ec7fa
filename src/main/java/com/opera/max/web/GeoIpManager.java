/*
 * Pings the server's /ping path from an AsyncTask driven by a Handler until it answers 200, then
 * stops and turns off the PERIODIC_GEOIP_CHECK_ENABLED setting. A 503 books the next ping a day
 * later; any other code, or a failed request, retries after an hour.
 */
package com.opera.max.web;

import android.os.AsyncTask;
import android.os.Handler;

import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.Logger;
import com.opera.max.util.ServerRequests;

public class GeoIpManager {
    private static GeoIpManager instance;

    /**
     * Bound to the looper of the thread that first calls getInstance.
     */
    private Handler handler = new Handler();
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            new GeoIpCheckTask().execute();
        }
    };
    /**
     * Keeps start from scheduling twice; only disableGeoIp clears it.
     */
    private boolean checkScheduled;

    private GeoIpManager() {}

    public static GeoIpManager getInstance() {
        if (instance == null) {
            instance = new GeoIpManager();
        }

        return instance;
    }

    public void start() {
        if (!checkScheduled) {
            checkScheduled = true;
            // Posted with no delay, so the first task starts on the handler's thread once the
            // current message is done.
            handler.postDelayed(checkRunnable, 0);
        }
    }

    public void stop() {
        // A stop before any start does nothing, so the setting is written only after start has
        // run.
        if (checkScheduled) {
            disableGeoIp();
        }
    }

    private void disableGeoIp() {
        handler.removeCallbacks(checkRunnable);
        checkScheduled = false;
        Settings2.getExistingInstance().setBooleanSetting(Settings2.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED, false);
    }

    private void scheduleNext(boolean isError) {
        if (isError)
            handler.postDelayed(checkRunnable, 3600000L);
        else
            handler.postDelayed(checkRunnable, 86400000L);
    }

    private class GeoIpCheckTask extends AsyncTask<Void, Void, Integer> {

        protected Integer doInBackground(Void... params) {
            return checkStatus(params);
        }

        protected void onPostExecute(Integer statusCode) {
            handleStatus(statusCode);
        }

        protected Integer checkStatus(Void... params) {
            // Stays 0 on exception, and handleStatus routes 0 to the one-hour retry.
            int statusCode = 0;
            try {
                statusCode = ServerRequests.newRequest("/ping").send().getResponse().getResponseCode();
            }
            catch (Exception e)  {
                Logger.error("MAX-GeoIpManager", e.getMessage());
            }
            return statusCode;
        }

        protected void handleStatus(Integer statusCode) {
            switch (statusCode) {
                case 200:
                    disableGeoIp();
                    break;
                case 503:
                    scheduleNext(false);
                    break;
                default:
                    // failed, retry later
                    scheduleNext(true);
                    break;
            }
        }

    }
}
