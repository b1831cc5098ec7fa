/*
 * Parses a JSON configuration into fields that start with built-in values: the refresh interval,
 * alive-ping limits, directed apps and hosts, an A/B test list, and nested settings for ads,
 * showoff, ad blocking, reminders and an upgrade card. parse first reads the top-level keys and
 * the ab_tests array. It then calls chooseAbTest to pick which top-level object holds the
 * remaining settings: a user assigned to a test reads "name_A" or "name_B", and everyone else
 * reads "default". Every nested value falls back to its current field value when its key is
 * absent, so fields keep their built-in or earlier parsed values.
 */
package com.opera.max.vpn;

import android.os.Parcel;
import android.text.TextUtils;

import com.opera.max.ads.AdManager;
import com.opera.max.core.UserSettings;
import com.opera.max.profile.RefreshInterval;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnConfig extends RefreshInterval {

    /**
     * Replaced by alive_ping_interval when that key is present; otherwise keeps its value across
     * parses.
     */
    public long alivePingInterval = 360;

    public int alivePingMaxEvents = 1000;

    /**
     * Strings from the directedApps array; null until parse runs, and the getter turns that null
     * into an empty list.
     */
    private Collection directedApps;

    private Collection directedHosts;

    /**
     * Read from max_cards inside the chosen test object, not from the top level.
     */
    private int maxCards = 6;

    /**
     * config example:
     * <p/>
     * "ab_tests": [
     * {
     * "name": "show_off_popup_only",
     * "ratio": 1.0,
     * "version_code": "> 1710"
     * },
     * {
     * "name": "push_ads",
     * "ratio": 0.5,
     * "version_code": ""
     * //blank version code match all
     * }
     * ]
     */
    public ArrayList abTests = new ArrayList();

    public AdsConfig ads = new AdsConfig();

    public ShowoffConfig showoff = new ShowoffConfig();

    public AdbConfig adb = new AdbConfig();

    public Reminder reminder = new Reminder();

    public UpgradeCard upgradeCard = new UpgradeCard();

    /**
     * Returns a fresh empty list before the first parse, so callers never receive null.
     */
    public Collection getDirectedHosts() {
        return directedHosts != null ? directedHosts : new ArrayList();
    }

    public int getMaxCards() {
        return maxCards;
    }

    public Collection getDirectedApps() {
        return directedApps != null ? directedApps : new ArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * One ad network's priority, ids and type bit mask; parse can overwrite each of them from the
     * network's JSON object.
     */
    public static class AdNetwork {
        public int priority;
        public String appId;
        public String placementId;
        public int type;

        public AdNetwork(int priority, String appId, String placementId, int type) {
            this.priority = priority;
            this.appId = appId;
            this.placementId = placementId;
            this.type = type;
        }

        /**
         * type is a bit mask: 0x2 banner, 0x4 interstitial, 0x8 native. For example, the default
         * 5 (0x4|0x1) supports only interstitial among these three.
         */
        public boolean supportsBanner() {
            return (type & 0x2) != 0;
        }

        public boolean supportsInterstitial() {
            return (type & 0x4) != 0;
        }

        public boolean supportsNative() {
            return (type & 0x8) != 0;
        }
    }

    public static class AdsConfig {
        public int mode = AdManager.MODE_ACTIVE;
        public int cardMaxCount = 2;
        public int showStrategy = 2;
        /**
         * Default types are 5, 1, 1 and 3. Under the masks above, 1 sets none of banner,
         * interstitial or native, and 3 sets banner only.
         */
        public AdNetwork guangdiantong = new AdNetwork(0, "GDT_APP_ID", "GDT_NATIVE_ID", 5);
        public AdNetwork qihu360 = new AdNetwork(0, "QIHOO_APP_ID", "QIHOO_NATIVE_ID", 1);
        public AdNetwork liebao = new AdNetwork(4, "LIEBAO_APP_ID", "LIEBAO_NATIVE_ID", 1);
        public AdNetwork drarino = new AdNetwork(3, "", "BXB_NATIVE_ID", 3);
    }

    /**
     * One entry of the ab_tests array: ratio is the chance of joining, and versionCode is an
     * optional condition on the app version.
     */
    public static class AbTest {
        public String testName;
        public double ratio;
        public String versionCode;


        public AbTest(String testName, double ratio, String versionCode) {
            this.testName = testName;
            this.ratio = ratio;
            // trim would throw on null, but parse always passes a string because optString falls
            // back to "".
            this.versionCode = versionCode.trim();
        }

        /**
         * An empty condition matches every version. A leading '>', '<' or '=' picks the
         * comparison, and a bare number means equality. Example: "> 1710" matches a device code of
         * 1711, while "1710" matches only 1710. A non-numeric remainder, or any other failure,
         * returns false.
         */
        boolean matchesVersion() {
            if (TextUtils.isEmpty(versionCode)) {
                return true;
            }
            try {
                int deviceVersionCode = DeviceInfo.getVersionCode();
                char condition = versionCode.charAt(0);
                String config;

                if ((condition == '>') || (condition == '<') || (condition == '=')) {
                    config = versionCode.substring(1).trim();
                } else {
                    condition = '=';
                    config = versionCode;

                }
                int configCode = Integer.parseInt(config);
                switch (condition) {
                    case '>': {
                        return deviceVersionCode > configCode;
                    }
                    case '<': {
                        return deviceVersionCode < configCode;
                    }
                    case '=': {
                        return deviceVersionCode == configCode;
                    }
                }
                return false;
            } catch (Exception ignore) {
                return false;
            }
        }
    }

    public static class AdbConfig {
        public String cfgUrl = "http://config.example/adb/adb.cfg";
        public int dbUpdatePeriod = 24;
        /**
         * parse replaces entries only when adb_health_intervals has the same length, three, so
         * this array never changes size.
         */
        public int[] healthIntervals = {6, 12, 18};
    }

    public static class ShowoffConfig {
        public int life = 3;
        public int saveThreshold = 50;
        public int saveInterval = 30;
        public int adbThreshold = 1;
        public int adbInterval = 2;
    }

    /**
     * Per-event reminder settings; each event has a priority and a trigger period, filled by parse
     * from keys prefixed with ev_.
     */
    public static class Reminder {
        public int maxTrigger = 1;
        public BigDataUsageEvent bigDataUsage = new BigDataUsageEvent();
        public NewInstallAppEvent newInstallApp = new NewInstallAppEvent();
        public LessDataEvent lessData = new LessDataEvent();
        public PkgDataNotFreshEvent pkgDataNotFresh = new PkgDataNotFreshEvent();
        public PkgDataNotEnoughEvent pkgDataNotEnough = new PkgDataNotEnoughEvent();
        public PkgDataOverrunEvent pkgDataOverrun = new PkgDataOverrunEvent();
        public AdRequestFoundEvent adRequestFound = new AdRequestFoundEvent();
        public AdDbUpdateEvent adDbUpdate = new AdDbUpdateEvent();

        public static class BigDataUsageEvent {
            public int priority = 80;
            public int threshold = 20;
            public int triggerPeriod = 3;
        }

        public static class NewInstallAppEvent {
            public int priority = 85;
            public int triggerPeriod = 3;
        }

        public static class LessDataEvent {
            public int priority = 75;
            public float lessRatio = 0.3f;
            public int lessValue = 100;
            public int triggerPeriod = 3;
            public int thisMonthMaxCount = 2;
        }

        public static class PkgDataNotFreshEvent {
            public int priority = 40;
            public int triggerPeriod = 7;
            public int freshDays = 3;
        }

        public static class PkgDataNotEnoughEvent {
            public int priority = 95;
            public float lessRatio = 0.15f;
            public int lessValue = 50;
            public int triggerPeriod = 3;
            public int thisMonthMaxCount = 2;
        }

        public static class PkgDataOverrunEvent {
            public int priority = 96;
            public int overrunValue = 20;
            public int triggerPeriod = 3;
            public int thisMonthMaxCount = 2;
        }

        public static class AdRequestFoundEvent {
            public int priority = 35;
            public int triggerPeriod = 3;
        }

        public static class AdDbUpdateEvent {
            public int priority = 30;
            public int triggerPeriod = 3;
        }
    }

    public static class UpgradeCard {
        public boolean enabled = false;
        public String title = "";
        public String message = "";
    }

    /**
     * Appends a comma after each element, so ["a","b"] becomes "a,b,"; each element is cast to
     * String, so the list must hold only strings.
     */
    private String joinWithComma(List list) {
        StringBuilder sb = new StringBuilder();
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            sb.append(((String) iterator.next()) + ",");
        }
        return sb.toString();
    }

    /**
     * Decides which top-level JSON object the rest of parse reads. A stored id is kept while its
     * test name, minus the suffix, is still in abTests; otherwise it is cleared. Each test the
     * user has not yet been offered, and whose version matches, is then recorded in the join info.
     * The user joins it with probability ratio and gets name_A or name_B with equal chance. When
     * no test is joined, the result is "default".
     */
    private String chooseAbTest() {
        String abTestId = UserSettings.getInstance().getAbTestId();
        if (!TextUtils.isEmpty(abTestId)) {
            // the stored id carries a two-character "_A"/"_B" suffix
            String testName = abTestId.substring(0, abTestId.length() - 2);
            Iterator it = abTests.iterator();
            while (it.hasNext()) {
                if (((AbTest) it.next()).testName.equals(testName)) {
                    return abTestId;
                }
            }
            UserSettings.getInstance().setAbTestId("");
        }
        if (abTests.size() > 0) {
            List split = StringUtils.split(UserSettings.getInstance().getAbTestJoinInfo(), ',', false);
            for (AbTest abTest : (ArrayList<AbTest>) abTests) {
                if (split.indexOf(abTest.testName) == -1) {
                    if (abTest.matchesVersion()) {
                        split.add(abTest.testName);
                        // Saved before the random draw, so a test is offered only once: losing the
                        // draw still records it, and the loop moves on to the next test.
                        UserSettings.getInstance().setAbTestJoinInfo(joinWithComma(split));
                        // With ratio 0.5 about half of eligible users join; with ratio 0, the
                        // value parse uses when the key is missing, nobody joins.
                        if (Math.random() < abTest.ratio) {
                            String str = Math.random() < 0.5d ? "_A" : "_B";
                            abTestId = abTest.testName + str;
                            UserSettings.getInstance().setAbTestId(abTestId);
                            return abTestId;
                        }
                    }
                }
            }
        }
        return "default";
    }

    /**
     * Requires the object named by chooseAbTest to exist: without it, setObj is null, the first
     * optInt throws, and the method returns false. Any JSON error also returns false, and fields
     * assigned before the failure keep their new values.
     */
    @Override
    protected boolean parse(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            // interval is in minutes, default 1440; for example 60 becomes 60 * 60 * 1000 =
            // 3600000 ms.
            setIntervalMillis(jsonObject.optLong("interval", 1440L) * 60L * 1000L);
            alivePingInterval = jsonObject.optLong("alive_ping_interval", alivePingInterval);
            alivePingMaxEvents = jsonObject.optInt("alive_ping_max_events_count", alivePingMaxEvents);

            directedApps = getStringCollection(jsonObject, "directedApps");
            directedHosts = getStringCollection(jsonObject, "directedHosts");
            JSONArray jsonArray = jsonObject.optJSONArray("ab_tests");
            // Cleared before refilling, so tests removed from the config disappear; entries
            // without a name are skipped.
            abTests.clear();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The cast throws if an element is not an object, which fails the whole parse.
                    JSONObject tmp = (JSONObject) jsonArray.get(i);
                    if (tmp != null) {
                        String name = tmp.optString("name");

                        if (name.length() > 0) {
                            abTests.add(new AbTest(name, tmp.optDouble("ratio", 0), tmp.optString("version_code", "")));
                        }
                    }
                }
            }

            // From here on, values come from the chosen object, so chooseAbTest must run after
            // abTests has been rebuilt.
            JSONObject setObj = jsonObject.optJSONObject(chooseAbTest());
            maxCards = setObj.optInt("max_cards", maxCards);

            JSONObject adsObj = setObj.optJSONObject("ads");

            if (adsObj != null) {
                // Each opt call passes the current value as its fallback, so an absent key leaves
                // the earlier value in place.
                ads.mode = adsObj.optInt("adt", ads.mode);
                ads.cardMaxCount = adsObj.optInt("card_max_count", ads.cardMaxCount);
                ads.showStrategy = adsObj.optInt("show_strategy", ads.showStrategy);

                // All four network objects share one layout: priority, app_id, native_id and
                // types.
                JSONObject network = adsObj.optJSONObject("gdt");
                if (network != null) {
                    ads.guangdiantong.priority = network.optInt("priority", ads.guangdiantong.priority);
                    ads.guangdiantong.appId = network.optString("app_id", ads.guangdiantong.appId);
                    ads.guangdiantong.placementId = network.optString("native_id", ads.guangdiantong.placementId);
                    ads.guangdiantong.type = network.optInt("types", ads.guangdiantong.type);
                }
                network = adsObj.optJSONObject("qihoo");
                if (network != null) {
                    ads.qihu360.priority = network.optInt("priority", ads.qihu360.priority);
                    ads.qihu360.appId = network.optString("app_id", ads.qihu360.appId);
                    ads.qihu360.placementId = network.optString("native_id", ads.qihu360.placementId);
                    ads.qihu360.type = network.optInt("types", ads.qihu360.type);
                }
                network = adsObj.optJSONObject("liebao");
                if (network != null) {
                    ads.liebao.priority = network.optInt("priority", ads.liebao.priority);
                    ads.liebao.appId = network.optString("app_id", ads.liebao.appId);
                    ads.liebao.placementId = network.optString("native_id", ads.liebao.placementId);
                    ads.liebao.type = network.optInt("types", ads.liebao.type);
                }
                network = adsObj.optJSONObject("bxb");
                if (network != null) {
                    ads.drarino.priority = network.optInt("priority", ads.drarino.priority);
                    ads.drarino.appId = network.optString("app_id", ads.drarino.appId);
                    ads.drarino.placementId = network.optString("native_id", ads.drarino.placementId);
                    ads.drarino.type = network.optInt("types", ads.drarino.type);
                }
            }
            JSONObject showoffObj = setObj.optJSONObject("showoff");
            if (showoffObj != null) {
                showoff.life = showoffObj.optInt("life", showoff.life);
                showoff.saveThreshold = showoffObj.optInt("save_threshold", showoff.saveThreshold);
                showoff.saveInterval = showoffObj.optInt("save_interval", showoff.saveInterval);
                showoff.adbThreshold = showoffObj.optInt("adb_threshold", showoff.adbThreshold);
                showoff.adbInterval = showoffObj.optInt("adb_interval", showoff.adbInterval);
            }
            JSONObject adbObj = setObj.optJSONObject("adb");
            if (adbObj != null) {
                adb.cfgUrl = adbObj.optString("cfg", adb.cfgUrl);
                adb.dbUpdatePeriod = adbObj.optInt("db_update_period", adb.dbUpdatePeriod);

                JSONArray intervals = adbObj.optJSONArray("adb_health_intervals");
                // A non-numeric entry keeps its old value, because optInt falls back to the
                // current slot.
                if (intervals != null && intervals.length() == adb.healthIntervals.length) {
                    for (int i = 0; i < adb.healthIntervals.length; i++) {
                        adb.healthIntervals[i] = intervals.optInt(i,adb.healthIntervals[i]);
                    }
                }
            }
            JSONObject reminderObj = setObj.optJSONObject("reminder");
            if (reminderObj != null) {
                reminder.maxTrigger = reminderObj.optInt("max_trigger", reminder.maxTrigger);

                JSONObject tmpObj = reminderObj.optJSONObject("ev_big_data_usage");
                if (tmpObj != null) {
                    reminder.bigDataUsage.priority = tmpObj.optInt("priority", reminder.bigDataUsage.priority);
                    reminder.bigDataUsage.threshold = tmpObj.optInt("threshold", reminder.bigDataUsage.threshold);
                    reminder.bigDataUsage.triggerPeriod = tmpObj.optInt("trigger_period", reminder.bigDataUsage.triggerPeriod);
                }

                tmpObj = reminderObj.optJSONObject("ev_new_install_app");
                if (tmpObj != null) {
                    reminder.newInstallApp.priority = tmpObj.optInt("priority", reminder.newInstallApp.priority);
                    reminder.newInstallApp.triggerPeriod = tmpObj.optInt("trigger_period", reminder.newInstallApp.triggerPeriod);
                }

                tmpObj = reminderObj.optJSONObject("ev_less_data");
                if (tmpObj != null) {
                    reminder.lessData.priority = tmpObj.optInt("priority", reminder.lessData.priority);
                    // optDouble returns a double, which is narrowed to float for the field.
                    reminder.lessData.lessRatio = (float) tmpObj.optDouble("less_ratio", reminder.lessData.lessRatio);
                    reminder.lessData.lessValue = tmpObj.optInt("less_value", reminder.lessData.lessValue);
                    reminder.lessData.triggerPeriod = tmpObj.optInt("trigger_period", reminder.lessData.triggerPeriod);
                    reminder.lessData.thisMonthMaxCount = tmpObj.optInt("this_month_max_count", reminder.lessData.thisMonthMaxCount);
                }

                tmpObj = reminderObj.optJSONObject("ev_pkg_data_not_fresh");
                if (tmpObj != null) {
                    reminder.pkgDataNotFresh.priority = tmpObj.optInt("priority", reminder.pkgDataNotFresh.priority);
                    reminder.pkgDataNotFresh.triggerPeriod = tmpObj.optInt("trigger_period", reminder.pkgDataNotFresh.triggerPeriod);
                    reminder.pkgDataNotFresh.freshDays = tmpObj.optInt("fresh_days", reminder.pkgDataNotFresh.freshDays);
                }

                tmpObj = reminderObj.optJSONObject("ev_pkg_data_not_enough");
                if (tmpObj != null) {
                    reminder.pkgDataNotEnough.priority = tmpObj.optInt("priority", reminder.pkgDataNotEnough.priority);
                    reminder.pkgDataNotEnough.lessRatio = (float) tmpObj.optDouble("less_ratio", reminder.pkgDataNotEnough.lessRatio);
                    reminder.pkgDataNotEnough.lessValue = tmpObj.optInt("less_value", reminder.pkgDataNotEnough.lessValue);
                    reminder.pkgDataNotEnough.triggerPeriod = tmpObj.optInt("trigger_period", reminder.pkgDataNotEnough.triggerPeriod);
                    reminder.pkgDataNotEnough.thisMonthMaxCount = tmpObj.optInt("this_month_max_count", reminder.pkgDataNotEnough.thisMonthMaxCount);
                }

                tmpObj = reminderObj.optJSONObject("ev_pkg_data_overrun");
                if (tmpObj != null) {
                    reminder.pkgDataOverrun.priority = tmpObj.optInt("priority", reminder.pkgDataOverrun.priority);
                    reminder.pkgDataOverrun.overrunValue = tmpObj.optInt("overrun_value", reminder.pkgDataOverrun.overrunValue);
                    reminder.pkgDataOverrun.triggerPeriod = tmpObj.optInt("trigger_period", reminder.pkgDataOverrun.triggerPeriod);
                    reminder.pkgDataOverrun.thisMonthMaxCount = tmpObj.optInt("this_month_max_count", reminder.pkgDataOverrun.thisMonthMaxCount);
                }

                tmpObj = reminderObj.optJSONObject("ev_ad_request_found");
                if (tmpObj != null) {
                    reminder.adRequestFound.priority = tmpObj.optInt("priority", reminder.adRequestFound.priority);
                    reminder.adRequestFound.triggerPeriod = tmpObj.optInt("trigger_period", reminder.adRequestFound.triggerPeriod);
                }

                tmpObj = reminderObj.optJSONObject("ev_ad_db_update");
                if (tmpObj != null) {
                    reminder.adDbUpdate.priority = tmpObj.optInt("priority", reminder.adDbUpdate.priority);
                    reminder.adDbUpdate.triggerPeriod = tmpObj.optInt("trigger_period", reminder.adDbUpdate.triggerPeriod);
                }
            }

            JSONObject upgradeObj = setObj.optJSONObject("upgrade_card");
            if (upgradeObj != null) {
                // The JSON key is enable, not enabled.
                upgradeCard.enabled = upgradeObj.optBoolean("enable", upgradeCard.enabled);
                upgradeCard.title = upgradeObj.optString("title", upgradeCard.title);
                upgradeCard.message = upgradeObj.optString("message", upgradeCard.message);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing or non-array key gives an empty list, never null.
     */
    private Collection getStringCollection(JSONObject jsonObject, String name) {
        JSONArray jsonArray = jsonObject.optJSONArray(name);
        return jsonArray != null ? toStringCollection(jsonArray) : new ArrayList();
    }

    /**
     * Stops at the first element on which getString throws and keeps the strings gathered so far.
     */
    private Collection toStringCollection(JSONArray jsonArray) {
        Collection collection = new ArrayList();
        try {
            for (int i = 0, n = jsonArray.length(); i < n; i++) {
                collection.add(jsonArray.getString(i));
            }
        } catch (JSONException ignored) {
        }
        return collection;
    }
}
