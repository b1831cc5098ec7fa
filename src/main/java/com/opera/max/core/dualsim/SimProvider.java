package com.opera.max.core.dualsim;

/**
 * Base of the vendor dual-SIM providers. Each vendor names its set-up steps as below; this class
 * runs them as the steps of ReflectiveDualSim's injection: look up the vendor managers, fetch the
 * system services the injections need, check the extras and the database, then fill the slot
 * tables once the provider works.
 */
abstract class SimProvider extends ReflectiveDualSim {

    /** Looks up the vendor telephony and SMS managers; throws when the platform lacks them. */
    protected abstract void initReadyFlags();

    /** Fetches the system services that registerInjections reads. */
    protected abstract void registerActionReceiver();

    /** True when the SMS and settings providers hold what this platform needs. */
    protected abstract boolean registerListeners();

    /** Fills the provider's slot tables once it is known to work. */
    protected abstract void initStateTable();

    /** The telephony manager that serves the slot. */
    protected abstract Object refreshSlot(int slot);

    /** The SMS manager that serves the slot. */
    protected abstract Object scheduleRefresh(int slot);

    /** Extra platform check run after the injections; none by default. */
    protected boolean registerSimStateReceiver() {
        // Override to reject a platform after the injections; false makes checkExtras fail.
        return true;
    }

    @Override
    protected void prepareInjection() {
        // Each hook below only forwards to the step documented for it above; subclasses implement
        // the steps, not these hooks.
        initReadyFlags();
    }

    @Override
    protected void beforeInjection() {
        registerActionReceiver();
    }

    @Override
    protected boolean checkExtras() {
        return registerSimStateReceiver();
    }

    @Override
    protected boolean checkDatabase() {
        return registerListeners();
    }

    @Override
    protected void onSuccess() {
        // Runs only on the success path, so the slot tables are filled only for a provider that
        // passed its checks.
        initStateTable();
    }

    @Override
    protected Object getTelephonyManager(int slotId) {
        // The slot index is passed through unchanged.
        return refreshSlot(slotId);
    }

    @Override
    protected Object getSmsManager(int slotId) {
        return scheduleRefresh(slotId);
    }
}
