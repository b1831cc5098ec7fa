/*
 * Recurring startup ping with backoff, built as a lazily created singleton that reads its saved
 * state from the "startupping" preferences when created. The payload is a JSON object of device
 * and build fields plus PingInfoCollector's counters, with act "1" until the first successful
 * ping. On success it clears firstLaunch, records the time, resets the counters and saves state,
 * then lets BackoffPingTask set the next ping a day ahead.
 */
package com.opera.max.ping;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;
import com.opera.max.profile.ServerUrls;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.PlatformCompat;
import com.opera.max.util.TimeRange;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupPing extends BackoffPingTask {

    private static StartupPing instance;

    private Context context;

    private boolean firstLaunch = true;
    private long lastPingTime = 0;

    private StartupPing() {
        initialize(BoostApplication.getAppContext());
    }

    /**
     * Created on the first call, using the application context.
     */
    public static StartupPing getInstance() {
        if (instance == null) {
            synchronized (StartupPing.class) {
                if (instance == null) {
                    instance = new StartupPing();
                }
            }
        }

        return instance;
    }

    /**
     * Runs once per instance; when a context is already set, it returns false and changes nothing.
     */
    private boolean initialize(Context context) {

        if (this.context != null)
            return false;

        this.context = context;

        PlatformCompat.getInstance().setEnabled(true);

        // read persisted ping state
        SharedPreferences prefs = this.context.getSharedPreferences("startupping",
                Context.MODE_PRIVATE);
        firstLaunch = prefs.getBoolean("firstLaunch", true);
        lastPingTime = prefs.getLong("lastPingTime", 0);
        // Restores the daily schedule only when the last success was today and less than 24 hours
        // ago. Example: last ping at 09:00, now 15:00, gives millis of 6 hours and a next ping at
        // 09:00 the following day. Otherwise nextPingTime stays 0 and the task is due at once.
        if (lastPingTime != 0 && TimeRange.isToday(lastPingTime)) {

            long millis = System.currentTimeMillis() - lastPingTime;
            if (millis < 24 * 60 * 60 * 1000 && millis > 0) {
                nextPingTime = lastPingTime + 24 * 60 * 60 * 1000;
            }
        }

        PlatformCompat.getInstance().setEnabled(false);

        return true;
    }

    @Override
    public String buildPayload() throws JSONException {
        JSONObject json = new JSONObject();

        // act is sent as the string "1" or "0", not as a number.
        json.put("data_version", "3.0")
                .put("act", firstLaunch ? Integer.toString(1) : Integer.toString(0))
                .put("f", DeviceInfo.getChannelAndVersion())
                .put("uid", DeviceInfo.getUniqueId())
                .put("platform", DeviceInfo.getPlatformVersion())
                .put("version", DeviceInfo.getVersionName())
                .put("branding", DeviceInfo.getBranding())
                .put("android_id", DeviceInfo.getAndroidId())
                .put("sid", DeviceInfo.getEncryptedDeviceKey())
                .put("width", DeviceInfo.getScreenWidth())
                .put("height", DeviceInfo.getScreenHeight())
                .put("model", DeviceInfo.getModel())
                .put("manufacturer", DeviceInfo.getManufacturer())
                .put("bBoard", DeviceInfo.getBoard())
                .put("bBootloader", DeviceInfo.getBootloader())
                .put("bBrand", DeviceInfo.getBrand())
                .put("bDevice", DeviceInfo.getDevice())
                .put("bDisplay", DeviceInfo.getDisplay())
                .put("bFingerprint", DeviceInfo.getFingerprint())
                .put("bHardware", DeviceInfo.getHardware())
                .put("bBuildid", DeviceInfo.getBuildId())
                .put("bProduct", DeviceInfo.getProduct())
                .put("bRadio", DeviceInfo.getRadioInfo())
                .put("bSerial", DeviceInfo.getSerial())
                .put("operator", DeviceInfo.getOperatorName());

        // Adds the collected counters, each under its numeric code as key.
        PingInfoCollector.getInstance().appendTo(json);

        // Kept in the inherited payload field as well as returned.
        payload = json.toString();
        return payload;
    }

    @Override
    public String getUrl() {
        return ServerUrls.getStartupPingUrl();
    }

    private void saveState() { // save ping state to SharedPreferences
        SharedPreferences.Editor editor = context.getSharedPreferences("startupping", Context.MODE_PRIVATE).edit();
        editor.putBoolean("firstLaunch", firstLaunch);
        editor.putLong("lastPingTime", lastPingTime);
        // apply writes the preferences in the background without reporting failure.
        editor.apply();
    }

    /**
     * Counters are reset only after an HTTP 200 response, so a failed ping sends them again.
     * super.onSuccess runs last and sets nextPingTime 24 hours after its own reading of the clock.
     */
    @Override
    public void onSuccess() {
        firstLaunch = false;
        lastPingTime = System.currentTimeMillis();

        // reset ping collection info
        PingInfoCollector.getInstance().resetAll();
        saveState();
        super.onSuccess();
    }
}
