/*
 * Loads an operator co-branding package as a channel state. In loadFromCache, hash "0" selects the
 * default branding; any other hash installs the payload under that hash through CobrandingManager
 * and loads the branding from it. The result is wrapped in a ZipChannelHolder, which setHolder
 * makes current. getData and isUpToDate read that current holder.
 */
package com.opera.max.pass;

import android.util.JsonReader;

import com.opera.max.OperatorBranding;
import com.opera.max.pass.ChannelUpdater.ChannelStore;
import com.opera.max.util.IoUtils.StreamSource;
import com.opera.max.util.ServerRequests.RouteSet;

import java.io.IOException;
import java.util.zip.ZipException;

public class ZipChannel extends StateLoader {

    public ZipChannel(String id) {
        super(id, "0", null, "/");
    }

    /**
     * Always holds a branding, because a null argument falls back to the default.
     */
    static class ZipChannelHolder {
        public final OperatorBranding data;

        public ZipChannelHolder() {
            data = CobrandingManager.defaultCoBranding();
        }

        public ZipChannelHolder(OperatorBranding data) {
            if (data != null) {
                this.data = data;
            } else {
                this.data = CobrandingManager.defaultCoBranding();
            }
        }
    }

    private ZipChannelHolder holder = new ZipChannelHolder();

    @Override
    protected Object parseJson(JsonReader jsonReader, RouteSet server) {
        return null;
    }

    @Override
    protected Object loadFromCache(StreamSource json, String hash, RouteSet server, ChannelStore loader) throws IOException {

        OperatorBranding branding;
        CobrandingManager cm = CobrandingManager.instanceOrNull();
        if ("0".equals(hash)) {
            // hash "0" stands for the default branding
            branding = CobrandingManager.defaultCoBranding();
        } else {
            try {
                cm.install(json, hash);
            } catch (ZipException e) {
                // Returning null makes the caller treat the load as failed.
                return null;
            }
            branding = cm.loadCoBranding(hash);
            if (branding == null) { // nothing found
                // Storage installed under this hash is removed when no branding can be loaded from
                // it.
                cm.clearStorage(hash);
                return null;
            }
        }

        // The hash is recorded as recent for the default branding too, whenever a manager exists.
        if (cm != null) {
            cm.saveRecent(this, hash, server);
        }

        return new ZipChannelHolder(branding);
    }

    @Override
    protected Object setHolder(Object holder) {
        assert (holder != null && holder instanceof ZipChannelHolder);
        this.holder = (ZipChannelHolder) holder;
        return null;
    }

    protected ZipChannelHolder createHolder(OperatorBranding holder) {
        return new ZipChannelHolder(holder);
    }

    public OperatorBranding getData() {
        return holder.data;
    };

    public boolean isUpToDate() {
        String branding_locale = holder.data.getLanguage();
        String testing_locale = this.getLocale();
        // A branding without a language counts as current for any locale; otherwise its language
        // must equal getLocale exactly.
        return branding_locale == null ? true : (branding_locale.equals(testing_locale));
    }
}
