// Stand-in for the CM picks SDK's progress callback,
// com.cmcm.picks.down.logic.basic.DownloadProgressListener: the real SDK is not served by any registry.
package com.cmcm.picks.down.logic.basic;

public interface DownloadProgressListener {
    /** state: 0 running, 1 done, 2 failed, 3 stopped; progress in percent. */
    void onProgress(int appId, int state, int progress, String downloadUrl);
}
