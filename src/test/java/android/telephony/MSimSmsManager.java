package android.telephony;

import android.app.PendingIntent;

import java.util.ArrayList;

/**
 * Test stand-in for the multi-SIM SMS manager of dual-SIM ROMs: keeps what was sent, per slot.
 */
public class MSimSmsManager {
    /**
     * One shared instance: what a test sends stays visible through getDefault(), and nothing here
     * resets it.
     */
    private static final MSimSmsManager DEFAULT = new MSimSmsManager();
    public String lastDestination;
    public String lastText;
    /**
     * Stays -1 until a text is sent, so a test can tell "nothing sent" from slot 0.
     */
    public int lastSlot = -1;

    public static MSimSmsManager getDefault() {
        return DEFAULT;
    }

    public void sendTextMessage(String destination, String serviceCenter, String text, PendingIntent sent,
            PendingIntent delivered, int slot) {
        lastDestination = destination;
        lastText = text;
        lastSlot = slot;
    }

    /**
     * Multipart and data messages are accepted but not recorded.
     */
    public void sendMultipartTextMessage(String destination, String serviceCenter, ArrayList<String> parts,
            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered, int slot) {
    }

    public void sendDataMessage(String destination, String serviceCenter, short port, byte[] data,
            PendingIntent sent, PendingIntent delivered, int slot) {
    }
}
