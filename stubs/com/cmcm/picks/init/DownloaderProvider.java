// Stand-in for the CM picks SDK's registry of an app-supplied downloader,
// com.cmcm.picks.init.DownloaderProvider: the real SDK is not served by any registry.
package com.cmcm.picks.init;

import com.cmcm.picks.down.IDownLoader;

public class DownloaderProvider {
    private static final DownloaderProvider sInstance = new DownloaderProvider();

    public static DownloaderProvider getInstance() {
        return sInstance;
    }

    /** The app registers no downloader of its own, so the SDK's default one is used. */
    public IDownLoader getDownLoader() {
        return null;
    }
}
