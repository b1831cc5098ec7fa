/*
 * Fills in process names for uids by searching the running app processes first and the running
 * services second, fetching each list from ActivityManager at most once per call. A name is
 * accepted only if, after any ":suffix" is removed, VpnController.appUid maps it back to the same
 * uid. When accepted names differ for one uid the slot becomes null; when nothing matches, the
 * slot is left unchanged.
 */
package com.opera.max.vpn;

import android.app.ActivityManager;
import android.content.Context;

import com.opera.max.counters.state.VpnController;
import com.opera.max.util.StringUtils;

import java.util.List;

public class RunningProcessMatcher {
    private final ActivityManager activityManager;
    private final int ownUid;

    public RunningProcessMatcher(Context context) {
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.ownUid = context.getApplicationInfo().uid;
    }

    /**
     * uids and processNames are parallel arrays. Slots that already hold a non-empty name are
     * skipped, and mismatched lengths or empty input make the call a no-op.
     */
    public void fillProcessNames(int[] uids, String[] processNames) {
        assert uids.length == processNames.length;

        if (uids.length != processNames.length || uids.length == 0)
            return;

        List<ActivityManager.RunningAppProcessInfo> processes = null;
        List<ActivityManager.RunningServiceInfo> services = null;
        boolean fullMatch;
        int uid;
        String processName;
        boolean nameValid;
        boolean processesRetrieved = false;
        boolean servicesRetrieved = false;

        for (int i = 0; i < uids.length; ++i) {
            if (processNames[i] != null && !processNames[i].isEmpty())
                continue;

            uid = uids[i];

            assert (uid >= 0);
            // Uid 0 and this app's own uid are never resolved.
            if (uid <= 0 || uid == ownUid)
                continue;

            fullMatch = false;

            // Get running processes
            if (!processesRetrieved) {
                processes = activityManager.getRunningAppProcesses();
                processesRetrieved = true;
            }

            // Iterate through running processes with corresponding uid in order to better match the
            // uid to a process name. It is possible for more than one process with the same uid to
            // be running. In this case further match is required by checking if meanwhile package
            // name can be mapped to the uid.
            // Null process name indicate that uid corresponds to multiple process names. This can
            // happen when android:sharedUserId is used by two or more packages.
            if (processes != null && !processes.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.uid == uid) {
                        processName = stripProcessSuffix(process.processName);
                        nameValid = processName == null || VpnController.appUid(processName) == uid;
                        if (nameValid) {
                            // The first accepted name fills the slot; a later, different name sets
                            // it to null and stops the scan, so a uid shared by packages "a" and
                            // "b" ends up null. A null stripped name is accepted without a lookup.
                            if (!fullMatch) {
                                processNames[i] = processName;
                                fullMatch = true;
                            } else {
                                if (!StringUtils.equalsNullSafe(processNames[i], processName)) {
                                    processNames[i] = null;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Services are consulted only when no process entry was accepted for this uid.
            if (fullMatch)
                continue;

            // Get running services
            if (!servicesRetrieved) {
                services = activityManager.getRunningServices(Integer.MAX_VALUE);
                servicesRetrieved = true;
            }

            if (services == null || services.isEmpty())
                continue;

            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.uid == uid) {
                    processName = stripProcessSuffix(service.process);
                    nameValid = processName == null || VpnController.appUid(processName) == uid;
                    if (nameValid) {
                        if (!fullMatch) {
                            processNames[i] = processName;
                            fullMatch = true;
                        } else {
                            if (!StringUtils.equalsNullSafe(processNames[i], processName)) {
                                processNames[i] = null;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the part before the first colon, so "com.x:remote" becomes "com.x"; a null or empty
     * name, or one that starts with a colon, returns null.
     */
    private String stripProcessSuffix(String processName) {
        if (processName != null && !processName.isEmpty()) {
            int idx = processName.indexOf(":");
            if (idx > 0)
                processName = processName.substring(0, idx);
            else if (idx == 0)
                processName = null;
        } else {
            processName = null;
        }
        return processName;
    }
}
