// Stand-in for the CM picks SDK's event reporter, com.cmcm.common.Reporter: the real SDK is not
// served by any registry. The stand-in sends nothing; it only logs what it was asked to report.
package com.cmcm.common;

import android.util.Log;

import com.cmcm.picks.data.AdInfo;

public class Reporter {

    public static void report(String action, AdInfo ad, String posid, String rf) {
        Log.i("picks_report", action + " " + (ad != null ? ad.getPkg() : "") + " posid=" + posid + " rf=" + rf);
    }
}
