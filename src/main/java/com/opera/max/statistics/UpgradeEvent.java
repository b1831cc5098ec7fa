/*
 * Statistics event for one step of the app upgrade flow. It carries the old, current and new
 * version codes, and the network type captured when the event is created.
 */
package com.opera.max.statistics;

import com.opera.max.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeEvent extends StatisticEvent {

    static private String eventName = "upgrade";

    /**
     * Steps 1 to 7 in upgrade order; only code is serialized.
     */
    public enum UpgradeStep {
        CHECKING(1),
        HAVE_NEW_VERSION(2),
        ASK_FOR_DOWNLOAD(3),
        START_DOWNLOAD(4),
        DOWNLOAD_FINISH(5),
        ASK_FOR_INSTALL(6),
        UPGRADE_SUCCESS(7);

        int code;

        UpgradeStep(int code) {
            this.code = code;
        }
    };

    /**
     * Values written as network_type: 0 disconnected, 1 wifi, 2 mobile.
     */
    public enum NetworkType {
        DISCONNECT(0),
        WIFI(1),
        MOBILE(2);

        int code;

        NetworkType(int code) {
            this.code = code;
        }
    }

    private NetworkType networkType;
    private int oldVerCode;
    private int curVerCode;
    private int newVerCode;
    private UpgradeStep upgradeStep;

    public UpgradeEvent(int oldVerCode, int curVerCode, int newVerCode, UpgradeStep upgradeStep) {
        super(eventName);
        this.oldVerCode = oldVerCode;
        this.curVerCode = curVerCode;
        this.newVerCode = newVerCode;
        this.upgradeStep = upgradeStep;

        // The network type is sampled in the constructor, so it reflects the moment the event was
        // made, not when it is sent. Each of the three DeviceInfo states maps to one NetworkType.
        DeviceInfo.ConnectionState connectionState = DeviceInfo.getNetworkType();
        if (connectionState == DeviceInfo.ConnectionState.DISCONNECTED) {
            networkType = NetworkType.DISCONNECT;
        } else if (connectionState == DeviceInfo.ConnectionState.WIFI) {
            networkType = NetworkType.WIFI;
        } else if (connectionState == DeviceInfo.ConnectionState.NOT_WIFI) {
            networkType = NetworkType.MOBILE;
        }

    }

    /**
     * Appends the three version codes, network_type and step to the base object; a JSONException
     * yields null.
     */
    @Override
    public JSONObject toJson() {
        JSONObject result = null;
        try {
            result = super.toJson();

            result.put("old_ver_code", oldVerCode);
            result.put("cur_ver_code", curVerCode);
            result.put("new_ver_code", newVerCode);
            result.put("network_type", networkType.code);
            result.put("step", upgradeStep.code);
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }


}
