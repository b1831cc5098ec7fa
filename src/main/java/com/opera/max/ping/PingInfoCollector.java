/*
 * Holds per-type ping counters, stored in a PrefsStore under each type's numeric code, and exposes
 * them to the startup ping. appendTo writes every entry except PlaceHolder into the JSON payload
 * as code string to count string. resetAll zeroes every entry, saving each one synchronously, and
 * then commits once. The singleton is created eagerly in a static initializer.
 */
package com.opera.max.ping;

import com.opera.max.util.PrefsStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PingInfoCollector {

    private static PingInfoCollector instance;

    private final List entries;
    private final PrefsStore store;

    /**
     * Each code serves as both the JSON key and the store key, so changing a code renames the
     * field in both places.
     */
    private static enum PingType {
        PlaceHolder(0x00),
        TrafficQueryPv(0x01),
        TrafficBuyPv(0x02),
        UsePassTraffic(0x03),
        SavingOn(0x04),
        SavingTogglePv(0x05),
        UILaunchPv(0x06),
        VpnReqPv(0x07),
        VpnApprovedPv(0x08),
        UpgradeReqPv(0x09),
        UpgradeSucPv(0x0A),
        CrashPv(0x0B),
        AppLaunchPv(0x0C),
        AppFgRunningTime(0x0D),
        AppRunningTime(0x0E),
        MasterNotiClickPv(0x0F),
        TotalWifiTraffic(0x10),
        TotalCellTraffic(0x11),
        TotalCellSaved(0x12),
        ApkDownloadReqPv(0x13);

        private int code;
        PingType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private static class PingInfoEntry {

        private PingType type;
        private long count;
        private PrefsStore store;

        public PingType getType() { return type; }
        public String getCountString() { return String.valueOf(count); }

        public void save(boolean async) {
            store.setLong(String.valueOf(type.getCode()), count, async);
        }
        public void reset(boolean async) {
            count = 0;
            save(async);
        }
    }

    public static PingInfoCollector getInstance() {
        return instance;
    }

    static {
        instance = new PingInfoCollector();
    }

    private PingInfoCollector() {
        entries = new ArrayList();
        store = new PrefsStore("ping_info_collector_info");
    }

    private void persist() {
        store.commitEdits();
    }

    /**
     * Package-private; StartupPing calls it from onSuccess so that counts already sent are not
     * sent again.
     */
    void resetAll() {
        for (Iterator it = entries.iterator(); it.hasNext();) {
            PingInfoEntry entry = (PingInfoEntry) it.next();
            entry.reset(false);
        }
        persist();
    }

    /**
     * Example: a SavingOn entry with count 3 adds the pair "4": "3" to the object.
     */
    void appendTo(JSONObject object) throws JSONException {
        for (Iterator it = entries.iterator(); it.hasNext();) {
            PingInfoEntry entry = (PingInfoEntry) it.next();
            if (entry.getType() == PingType.PlaceHolder) {
                continue;
            }
            object.put(String.valueOf(entry.getType().getCode()), entry.getCountString());
        }
    }
}
