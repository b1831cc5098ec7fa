// Stand-in for the CM picks SDK's settings, com.cmcm.picks.init.PicksConfig: the real SDK is not
// served by any registry.
package com.cmcm.picks.init;

public class PicksConfig {
    private static final PicksConfig sInstance = new PicksConfig();

    public static PicksConfig getInstance() {
        return sInstance;
    }

    /** The SDK's own downloader is always on in the stand-in. */
    public boolean isDefaultDownloaderEnabled() {
        return true;
    }
}
