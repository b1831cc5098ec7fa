/*
 * Chooses one dual-SIM provider at first use and forwards its instance queries to it. The
 * constructor builds an ordered candidate list, keeps the first whose initialize() returns true,
 * swaps in the final single-SIM entry if that provider reports isFlagSet, drops the list and
 * starts the chosen provider. Static helpers compare slot and SIM ids against shared constants.
 * Several public method names differ from the provider calls they forward to, so read each body
 * rather than trusting the name.
 */
package com.opera.max.core.dualsim;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.opera.max.core.cursor.CursorHelper;

import java.util.LinkedList;
import java.util.List;

public class SimManager {
    /**
     * SLOT_NONE and SLOT_UNKNOWN share -1, so isSlotUnknown also matches SLOT_NONE; SIM_ID_NONE
     * (-1000) marks an invalid SIM id.
     */
    public static int SLOT_FIRST = 0;
    public static int SLOT_SECOND = 1;
    public static int SLOT_NONE = -1;
    public static int SIM_ID_NONE = -1000;
    public static int SLOT_UNKNOWN = -1;
    public static int DEFAULT_SLOT = 0;
    public static int SLOT_SINGLE = 0;
    private static SimManager instance;
    private BaseSimManager provider;
    /**
     * Candidate providers in priority order; discarded once selectProvider has picked one.
     */
    private List providers = new LinkedList();

    private SimManager() {
        // Order matters: a provider must be chosen before start() is called on it.
        createProviders();
        selectProvider();
        provider.start();
    }

    private void createProviders() {
        // Earlier entries win, so MtkSimProvider is tried first and SingleSimManager, added last,
        // is the fallback.
        providers.add(new MtkSimProvider());
        providers.add(new DualSimQcomLG());
        providers.add(new SubIdDualSim());
        providers.add(new SiminfoDualSim());
        providers.add(new SiminfoSlotDualSim());
        providers.add(new CarrierDualSim());
        providers.add(new DualSimQcom());
        providers.add(new DualSimQcomL2());
        providers.add(new DualSimQcomL2A());
        providers.add(new DualSimQcomL3());
        providers.add(new DualSimQcomL4());
        providers.add(new SingleSimManager());
    }

    private void selectProvider() {
        for (BaseSimManager manager : (List<BaseSimManager>) providers) {
            // initialize() decides whether a candidate fits this device; the first success gets
            // onReset and ends the search.
            if (manager.initialize()) {
                provider = manager;
                provider.onReset();
                break;
            }
        }

        // Fall back to the last (single SIM) provider
        if (provider.isFlagSet()) {
            provider = (BaseSimManager) providers.get(providers.size() - 1);
        }

        providers.clear();
        providers = null;
    }

    public static SimManager getInstance() {
        // Lazy creation with a second check under the class lock, so concurrent first calls build
        // only one instance.
        if (instance == null) {
            synchronized (SimManager.class) {
                if (instance == null) {
                    instance = new SimManager();
                }
            }
        }
        return instance;
    }

    public static boolean isFirstSlot(int slotId) {
        return slotId == SLOT_FIRST;
    }

    public static boolean isSecondSlot(int slotId) {
        return slotId == 1;
    }

    public static boolean isSlotFive(int slotId) {
        return slotId == 5;
    }

    public static boolean isSlotUnknown(int slotId) {
        return slotId == SLOT_UNKNOWN;
    }

    public static boolean isSimIdInvalid(long simId) {
        return simId == SIM_ID_NONE;
    }

    public int getActiveSlot() {
        // getSimCount actually returns provider.getActiveSlot(). Example: if that is -1 and
        // getDefaultSlot gives 1, the result is 1; if both are -1, DEFAULT_SLOT (0) is returned.
        int activeSlots = getInstance().getSimCount();
        if (isSlotUnknown(activeSlots)) {
            activeSlots = getInstance().getDefaultSlot();
        }

        return isSlotUnknown(activeSlots) ? SimManager.DEFAULT_SLOT : activeSlots;
    }

    public int[] getSlots() {
        return provider.getSlotIds();
    }

    public int[] getSimInfos() {
        return provider.getStateTable().getActiveSlots();
    }

    public int getSimCount() {
        // Forwards to the provider's getActiveSlot, which is a slot value, not a count.
        return provider.getActiveSlot();
    }

    public int getSimStateValue() {
        return provider.getPreferredSlot();
    }

    public boolean isSimReady() {
        return provider.hasSingleSlot();
    }

    public int getSlotForSimId(int simId) {
        return provider.getSimStateCode(simId);
    }

    public String getSlotName(int slotId) {
        return provider.getOperatorName(slotId);
    }

    public String getSimName(int simId) {
        return provider.getSerialNumber(simId);
    }

    public void sendMessage(int slotId, String destination, String message, String sentAction, PendingIntent sentPending, PendingIntent deliveredPending) {
        provider.sendSms(slotId, destination, message, sentAction, sentPending, deliveredPending);
    }

    public boolean isSlotActive(int slotId) {
        return provider.isSimReady(slotId);
    }

    public int resolveSlot(Object simId) {
        return provider.parseSlot(simId);
    }

    public int getDefaultSlot() {
        return provider.getDefaultSlot();
    }

    public CursorHelper.ColumnSpec getSimIdMapping() {
        return provider.getSmsColumnSpec();
    }

    public int getSlotFromIntent(Intent intent) {
        return provider.getSlotFromIntent(intent);
    }

    public boolean isMultiSimSupported() {
        // Returns the provider's requiresRefresh result, which MtkSimProvider fixes at true.
        return provider.requiresRefresh();
    }

    public boolean isDualSimDevice() {
        return provider.isSmsCapable();
    }

    public void setDataEnabled(boolean enabled) {
        // Passes the flag to provider.saveFlag; MtkSimProvider ignores it.
        provider.saveFlag(enabled);
    }

    public void logDebug(String message) {
        // Reports only when the provider has a non-empty owner name; for owner X and message m the
        // report reads "X extra: m".
        if (provider != null && !TextUtils.isEmpty(provider.getOwnerName())) {
            String toLog = provider.getOwnerName();
            if (!TextUtils.isEmpty(message)) {
                toLog += " extra: " + message;
            }

            DualSimReporter.getInstance().report(toLog);
        }
    }

    /**
     * Platform tags that providers return from getDefaultState, such as MTK from MtkSimProvider.
     */
    public enum SimPlatform {
        DEFAULT,
        MTK,
        QCOM,
        QCOMC,
        QCOMC2,
        QCOMC3,
        QCOMG,
        QCOMLG,
        QCOML,
        QCOML2,
        QCOML2A,
        QCOML3,
        QCOML4
    }
}
