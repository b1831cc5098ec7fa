/*
 * Mutable event carrying a slot's index, active flag and data flag; DualSimQcom rebuilds its
 * SmsManagers on each one it receives.
 */
package com.opera.max.core.dualsim;

public class SimSlotInfo {
    public int slotIndex;
    public boolean active;
    public boolean dataEnabled;

    public SimSlotInfo(int slotIndex, boolean active, boolean dataEnabled) {
        this.slotIndex = slotIndex;
        this.active = active;
        this.dataEnabled = dataEnabled;
    }
}
