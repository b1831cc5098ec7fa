/*
 * Lazily creates one manager that owns a ProfileSync for VpnConfig, requests a sync when it is
 * built, and reloads the config whenever a sync reports an update. applyConfig pushes the directed
 * hosts and apps into their managers and posts a RefreshTask on the EventBus. getConfig loads the
 * stored profile on first use.
 */
package com.opera.max.vpn;

import com.opera.max.profile.ProfileSync;
import com.opera.max.profile.ServerUrls;
import com.opera.max.util.EventBus;
import com.opera.max.web.DirectedAppsManager;
import com.opera.max.web.DirectedHostsManager;

import java.io.File;
import java.util.Collection;

public class VpnConfigManager {
    private static VpnConfigManager instance;

    private final ProfileSync configHolder;
    private VpnConfig config;

    private VpnConfigManager() {
        configHolder = new ProfileSync(ServerUrls.getGeneralUrl(), VpnConfig.class);
        // The listener is registered before requestSync, so even a result reported during that
        // call is handled.
        configHolder.setListener(new UpdateListener());
        configHolder.requestSync(false);
    }

    public static VpnConfigManager getInstance() {
        if (instance == null) {
            instance = new VpnConfigManager();
        }
        return instance;
    }

    public void applyConfig() {
        DirectedHostsManager.getInstance().setItems(getDirectedHosts());
        DirectedAppsManager.getInstance().setApps(getDirectedApps());
        EventBus.post(new RefreshTask());
    }

    public VpnConfig getConfig() {
        if (config == null) {
            loadConfig();
        }
        return config;
    }

    private void loadConfig() {
        config = (VpnConfig) configHolder.getProfile();
    }

    public Collection getDirectedHosts() {
        return getConfig().getDirectedHosts();
    }

    public Collection getDirectedApps() {
        return getConfig().getDirectedApps();
    }

    public boolean isConfigFile(File f) {
        return false;
    }

    private class UpdateListener implements ProfileSync.SyncListener {

        @Override
        public void onResult(ProfileSync.SyncResult result) {
            // Only HAVE_UPDATE triggers a reload; any other result leaves the current config and
            // the managers as they are.
            if (result == ProfileSync.SyncResult.HAVE_UPDATE) {
                loadConfig();
                applyConfig();
            }
        }
    }
}
