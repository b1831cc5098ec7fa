package android.telephony;

/**
 * Test stand-in for the multi-SIM telephony manager that dual-SIM ROMs add to the platform (the
 * stock SDK that Robolectric serves has none): two ready SIMs, per-slot getters as those ROMs
 * name them.
 */
public class MSimTelephonyManager {
    private static final MSimTelephonyManager DEFAULT = new MSimTelephonyManager();

    public static MSimTelephonyManager getDefault() {
        return DEFAULT;
    }

    /**
     * Always true, so callers take their dual-SIM path.
     */
    public boolean isMultiSimEnabled() {
        return true;
    }

    public int getSimState(int slot) {
        return TelephonyManager.SIM_STATE_READY;
    }

    public int getCurrentPhoneType(int slot) {
        return TelephonyManager.PHONE_TYPE_GSM;
    }

    public String getSimOperator(int slot) {
        return "46000";
    }

    public String getSubscriberId(int slot) {
        // The slot is appended, so each slot has its own id. For example, slot 1 gives
        // "460001234567891".
        return "46000123456789" + slot;
    }

    public String getSimSerialNumber(int slot) {
        // Per-slot serial, built the same way as the subscriber id.
        return "8986000201123456789" + slot;
    }

    public int getCallState(int slot) {
        return TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * The data activity and state take no slot, so both SIMs report the same values.
     */
    public int getDataActivity() {
        return TelephonyManager.DATA_ACTIVITY_NONE;
    }

    public int getDataState() {
        return TelephonyManager.DATA_CONNECTED;
    }

    public String getDeviceId(int slot) {
        return "86000000000000" + slot;
    }

    public String getLine1Number(int slot) {
        return "";
    }

    public String getNetworkOperator(int slot) {
        return "46000";
    }

    public String getNetworkOperatorName(int slot) {
        return "CMCC";
    }

    public int getNetworkType(int slot) {
        return TelephonyManager.NETWORK_TYPE_LTE;
    }

    public String getSimOperatorName(int slot) {
        return "CMCC";
    }

    public String getVoiceMailAlphaTag(int slot) {
        return "";
    }

    public String getVoiceMailNumber(int slot) {
        return "";
    }

    public boolean hasIccCard(int slot) {
        return true;
    }

    public boolean isNetworkRoaming(int slot) {
        return false;
    }

    /**
     * Does nothing, so no phone-state callback ever arrives.
     */
    public void listen(PhoneStateListener listener, int events) {
    }
}
