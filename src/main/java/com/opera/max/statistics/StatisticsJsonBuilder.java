/*
 * Builds the JSON text of a statistics upload. The top-level object holds format version 1, the
 * current and previous timestamps, the past failure count and the caller's event list. It also
 * holds four nested objects describing identifiers, device hardware, the app build, and the system
 * carrier and locale. Each section is filled by its own helper and catches JSONException itself,
 * so a failing put leaves that object with only the fields set before it.
 */
package com.opera.max.statistics;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StatisticsJsonBuilder {

    /**
     * events is wrapped by JSONArray's collection constructor, so its elements are placed in list
     * order. The result is the serialized string and is never null, even if a put fails.
     */
    public static String buildReport(long curTimestamp, long preTimestamp, int historyFailTimes, List events) {

        JSONObject reportJson = new JSONObject();
        try {
            reportJson.put("version", 1);
            reportJson.put("cur_timestamp", curTimestamp);
            reportJson.put("pre_timestamp", preTimestamp);
            reportJson.put("IDs", buildIds());
            reportJson.put("device", buildDevice());
            reportJson.put("product", buildProduct());
            reportJson.put("system", buildSystem());
            // Count of earlier failed uploads, as supplied by the caller.
            reportJson.put("history_fail_times", historyFailTimes);
            JSONArray eventJsonArray = new JSONArray(events);
            reportJson.put("events", eventJsonArray);

        } catch (JSONException e) {
        }
        return reportJson.toString();
    }

    /**
     * Device and subscriber identifiers read from DeviceInfo, one key each.
     */
    private static JSONObject buildIds() {
        JSONObject result = new JSONObject();
        try {
            result.put("uid", com.opera.max.util.DeviceInfo.getUniqueId());
            result.put("android_id", com.opera.max.util.DeviceInfo.getAndroidId());
            result.put("imei", com.opera.max.util.DeviceInfo.getImei());
            result.put("imsi", com.opera.max.util.DeviceInfo.getImsi());
            result.put("mac", com.opera.max.util.DeviceInfo.getMacAddress());
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Storage and memory sizes plus the screen size, with the resolution nested as an object
     * holding x and y.
     */
    private static JSONObject buildDevice() {
        JSONObject result = new JSONObject();
        try {
            result.put("model", com.opera.max.util.DeviceInfo.getModel());
            result.put("total_storage", com.opera.max.util.DeviceInfo.getTotalStorage());
            result.put("available_storage", com.opera.max.util.DeviceInfo.getAvailableStorage());
            result.put("ram_size", com.opera.max.util.DeviceInfo.getTotalMemory());
            JSONObject resolutionJson = new JSONObject();
            resolutionJson.put("x", com.opera.max.util.DeviceInfo.getScreenWidth());
            resolutionJson.put("y", com.opera.max.util.DeviceInfo.getScreenHeight());
            result.put("resolution", resolutionJson);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Build and install details, plus the A/B test id taken from UserSettings.
     */
    private static JSONObject buildProduct() {
        JSONObject result = new JSONObject();
        try {
            result.put("channel_id", com.opera.max.util.DeviceInfo.getChannel());
            result.put("branding", com.opera.max.util.DeviceInfo.getBranding());
            result.put("install_time", com.opera.max.util.DeviceInfo.getInstallTime());
            result.put("version_name", com.opera.max.util.DeviceInfo.getVersionName());
            result.put("version_code", com.opera.max.util.DeviceInfo.getVersionCode());
            result.put("ab_id", com.opera.max.core.UserSettings.getInstance().getAbTestId());
        } catch (JSONException e) {
        }
        return result;
    }

    private static JSONObject buildSystem() {
        JSONObject result = new JSONObject();
        try {
            String mcc = com.opera.max.util.DeviceInfo.getSimMccMnc();
            String mnc = com.opera.max.util.DeviceInfo.getSimMnc();
            result.put("mcc", mcc);
            result.put("mnc", mnc);

            // The carrier value is converted with toString before it is stored under the key
            // "operator".
            String carrier = com.opera.max.util.DeviceInfo.getCarrier().toString();
            result.put("operator", carrier);

            String ap = com.opera.max.util.DeviceInfo.getApnExtraInfo();
            result.put("ap", ap);

            // Country and locale come from the default Locale, not the SIM, so they follow the
            // device's language settings.
            String country_code = Locale.getDefault().getCountry();
            result.put("country_code", country_code);

            result.put("android_sdk", com.opera.max.util.DeviceInfo.getPlatformVersion());
            result.put("locale", Locale.getDefault().toString());
        } catch (JSONException e) {
        }
        return result;
    }
}
