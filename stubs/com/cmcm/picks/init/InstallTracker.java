// Stand-in for the CM picks SDK's install tracker, com.cmcm.picks.init.InstallTracker: the real SDK
// is not served by any registry. It keeps which downloads run and which packages await install.
package com.cmcm.picks.init;

import java.util.HashSet;
import java.util.Set;

public class InstallTracker {
    private static final InstallTracker sInstance = new InstallTracker();

    private final Set<Integer> mDownloading = new HashSet<Integer>();
    private final Set<Integer> mDownloaded = new HashSet<Integer>();
    private final Set<String> mWatched = new HashSet<String>();

    public static InstallTracker getInstance() {
        return sInstance;
    }

    public synchronized void trackDownload(int appId) {
        mDownloaded.remove(appId);
        mDownloading.add(appId);
    }

    public synchronized void onDownloadFinished(int appId, boolean success) {
        mDownloading.remove(appId);
        if (success) {
            mDownloaded.add(appId);
        }
    }

    public synchronized void watchInstall(String pkg) {
        mWatched.add(pkg);
    }

    public synchronized void removeInstall(String pkg) {
        mWatched.remove(pkg);
    }
}
