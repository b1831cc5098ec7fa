/*
 * Tracks a version string and the last-seen checksums of two sync channels. Each setter returns
 * whether it changed anything, and all access is synchronized on the instance.
 */
package com.opera.max.vpn;

import com.opera.max.util.TurboClient;

public class ChannelChecksums {

    private String version;
    private int[] checksums;

    public ChannelChecksums() {
        this.version = "";
        checksums = new int[]{0, 0};
    }

    public synchronized String getVersion() {
        return version;
    }

    public synchronized int[] getChecksums() {
        return checksums;
    }

    public synchronized boolean setVersion(String version) {
        if (version != null && !this.version.equals(version)) {
            this.version = version;
            return true;
        }
        return false;
    }

    /**
     * Reads the traffic-routing and active-passes checksums into slots 0 and 1. On a change it
     * replaces the array rather than mutating it, so an array returned earlier by getChecksums
     * keeps its old values.
     */
    public synchronized boolean refreshChecksums() {
        int checksum0 = TurboClient.DCChannelState.get(TurboClient.DCChannelId
                .TRAFFIC_ROUTING_SYNC).checksum;
        int checksum1 = TurboClient.DCChannelState.get(TurboClient.DCChannelId
                .ACTIVE_PASSES_SYNC).checksum;
        if (checksums[0] != checksum0 || checksums[1] != checksum1) {
            checksums = new int[]{checksum0, checksum1};
            return true;
        }
        return false;
    }
}
