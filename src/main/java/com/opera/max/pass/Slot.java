/*
 * Describes a server slot as a packed record "id,server,flags" that RuleSetLoader writes into its
 * serialized rule set, plus the address that slot selection hands out. A slot is built from JSON,
 * generated for an id that a rule names but no slot declares, or created as the fixed serverless
 * "254" default. Servers that are generated or left out are derived from the route host by
 * inserting "-id" at the host end through HostName, while id "0" takes the host unchanged. The
 * constructors reject ids and servers holding ',' or ';' so the record keeps its three fields.
 */
package com.opera.max.pass;

import android.util.JsonReader;

import com.opera.max.util.HostPort;
import com.opera.max.util.JsonUtils;
import com.opera.max.util.StringUtils;

import java.io.IOException;

public class Slot {
    /**
     * Host text plus the index where a slot suffix is inserted, taken from HostPort.findHostEnd.
     */
    public static class HostName {
        public final String host;
        public final int dividerIndex;

        public HostName(String host) {
            int hostEnd = HostPort.findHostEnd(host);
            int divider = RuleSetLoader.dividerIndex(host);

            assert(divider < 0);

            // If a divider is present anyway, the host is cut before it and the insert index is
            // clamped so substring stays in range.
            if (divider >= 0) {
                host = host.substring(0, divider);
                if (hostEnd > host.length()) hostEnd = host.length();
            }
            this.host = host;
            this.dividerIndex = hostEnd;
        }

        /**
         * Example: with host "abcd:80" and dividerIndex 4, suffix "3" gives "abcd-3:80"; suffix
         * "0" returns the host as is.
         */
        public String withSuffix(String suffix) {
            return suffix.equals("0")
                ? host
                : host.substring(0, dividerIndex) + "-" + suffix + host.substring(dividerIndex);
        }
    }

    public final String slotId;
    private final int flags;
    private String config;

    public static Slot create(String slotId, HostName hostName, HostName hostNameOverride) {
        return new Slot(slotId, hostName, hostNameOverride);
    }

    public static Slot createDefault() {
        return new Slot();
    }

    private Slot() {
        // The config is "254,,0": no server and no flags.
        slotId = "254";
        flags = 0;
        config = formatConfig(slotId, null, flags);
    }

    private Slot(String slotId, HostName hostName, HostName hostNameOverride) {
        String server = defaultServer(slotId, hostName, hostNameOverride);

        this.slotId = slotId;
        this.flags = 0;
        this.config = formatConfig(this.slotId, server, flags);
    }

    public Slot(JsonReader reader, HostName hostName, HostName hostNameOverride) throws IOException {
        String slot = null;
        String server = null;
        Integer port = null;
        String flagList = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("slot")) {
                slot = JsonUtils.readNullableString(reader);
            } else if (name.equals("server")) {
                server = JsonUtils.readNullableString(reader);
            } else if (name.equals("port")) {
                port = reader.nextInt();
            } else if (name.equals("flags")) {
                flagList = JsonUtils.readNullableString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // The id is required and must be free of dividers because it is the first packed field and
        // rules refer to it by value.
        if (slot == null) throw new IOException("Empty slot id");
        else if (RuleSetLoader.hasDivider(slot)) throw new IOException("Slot id shouldn't contain packed dividers");

        // Slot "255" takes the override host first, then its own server, then the primary host,
        // and never gets a derived "-255" name.
        if (slot.equals("255")) {
            if (hostNameOverride != null) server = hostNameOverride.host;
            else if (server == null) server = hostName.host;
        }

        if (server == null) {
            server = defaultServer(slot, hostName, hostNameOverride);
        }

        // Parsing and re-rendering normalizes the server text; any failure becomes an IOException,
        // so parseJson drops the set.
        try {
            server = HostPort.parseWithDefaultPort(server, true).toHostString();
        } catch (Throwable err) {
            throw new IOException("Invalid server");
        }

        // An explicit port replaces whatever port the server text carried; an out-of-range value
        // throws NumberFormatException instead of IOException.
        if (port != null) {
            if (!HostPort.isValidPort(port)) {
                throw new NumberFormatException("port out of range");
            }

            server = applyPort(server, port);
        }

        // Checked after normalization and port handling, on the exact text that goes into the
        // record.
        if (RuleSetLoader.hasDivider(server)) {
            throw new IOException("Slot server shouldn't contain packed dividers");
        }

        int flags = 0;
        // This is a substring test, so any flags string containing the word sets bit 32.
        if (flagList != null && flagList.contains("DONT_OPTIMIZE"))
            flags |= 32; // don't-optimize flag bit

        this.slotId = slot;
        this.flags = flags;
        this.config = formatConfig(this.slotId, server, this.flags);
    }

    public String getConfig() {
        return config;
    }

    public HostPort getAddress() {
        try {
            // Reads the server back from the second record field; any parse failure yields null.
            return HostPort.parseWithDefaultPort(config.split(",")[1], true);
        } catch (Throwable e) {
            return null;
        }
    }

    private static String formatConfig(String slotId, String server, int flags) {
        return slotId + "," + StringUtils.nullToEmpty(server) + "," + String.valueOf(flags);
    }

    private static String defaultServer(String slot, HostName hostName, HostName hostNameOverride) {
        return hostNameOverride == null
            ? hostName.withSuffix(slot)
            : hostNameOverride.withSuffix(slot);
    }

    private static String applyPort(String server, Integer port) {
        if (port != null) {
            int portIndex = server.lastIndexOf(':');
            if (portIndex < 0) {
                server = server + ":" + port;
            } else {
                // Any existing port is replaced; text after the last ':' is dropped.
                server = server.substring(0, portIndex) + ":" + port;
            }
        }
        return server;
    }
}
