/*
 * Keeps a server host and port together with the authority the host came from. The static
 * factories parse or check a "host:port" pair and set host and authority to the same string.
 * withLabel then builds a copy whose host has "-label" inserted after its first dot-separated
 * block, while getId keeps returning the unchanged authority. resolveOverride asks the
 * PassManager's traffic routing pass for a slot address keyed by that authority, and falls back to
 * the "1"-labelled copy when none is found.
 */
package com.opera.max.util;

import com.opera.max.pass.PassManager;

/* 服务器地址、端口号（域名） */
public class HostPort {
    private final String authority;
    private final String host;
    private final int port;

    /**
     * Only 1 to 65535 pass; 0 and negative values are rejected.
     */
    public static boolean isValidPort(int port) {
        return port > 0 && port < 65536;
    }
    
    /**
     * In strict mode a null or empty host or an out-of-range port throws IllegalArgumentException.
     * Otherwise a host that StringUtils.isEmpty reports as empty becomes "" with port -1, and any
     * other port is kept unchecked.
     */
    public static HostPort create(String host, int port, boolean strict) {
        if (strict) {
            if (host == null || host.isEmpty() || !isValidPort(port))
                throw new IllegalArgumentException();
        } else {
            if (StringUtils.isEmpty(host)) {
                host = "";
                port = -1;
            }
        }
        return new HostPort(host, host, port);
    }
    
    /**
     * The host must not be null. Text after the first ':' replaces the given port, so "a.b:8080"
     * with 443 gives host "a.b" and port 8080. A non-numeric suffix is rethrown in strict mode;
     * otherwise the passed port is kept, but the suffix is still cut off.
     */
    public static HostPort parse(String host, int port, boolean strict) {
        int index = host.indexOf(':');
        if (index >= 0) {
            try {
                port = Integer.parseInt(host.substring(index + 1, host.length()));
            } catch (NumberFormatException e) {
                if (strict)
                    throw e;
            }
            host = host.substring(0, index);
        }
        
        return create(host, port, strict);
    }
    
    public static HostPort parseWithDefaultPort(String host, boolean strict) {
        return parse(host, 443, strict);
    }
    
    /**
     * Index of the first '.', else of the first ':', else the whole length: "api.example.com"
     * gives 3, "localhost:80" gives 9, and "abc" gives 3.
     */
    public static int findHostEnd(String host) {
        // Try to find the first display block before top level domain as anchor for the label.
        int dotIndex = host.indexOf('.');
        if (dotIndex < 0) {
            dotIndex = host.indexOf(':');
        }
        if (dotIndex < 0) {
            return host.length();
        }
        return dotIndex;
    }

    private HostPort(String authority, String host, int port) {
        this.authority = authority;
        this.host = host;
        this.port = port;
    }

    /** The route's identity: the authority, the host as given before any label was inserted. */
    public String getId() {
        return authority;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String toHostString() {
        return host + ":" + Integer.toString(port);
    }

    /**
     * Compares host and port only, not authority, so two copies with different labels of the same
     * authority do not match.
     */
    public boolean matches(HostPort server) {
        return server != null && StringUtils.equalsNullSafe(host, server.host) && port == server.port;
    }

    // Insert label after first display block in host
    public HostPort withLabel(String label) {
        // A null label or "0" means no label, so the host is reset to the plain authority.
        if (label == null || label.equals("0")) {
            return new HostPort(this.authority, this.authority, port);
        } else {
            // The split point is taken from the authority, not the current host, so labels never
            // stack. Authority "api.example.com" with label "1" gives host "api-1.example.com".
            int index = findHostEnd(this.authority);
            String beforeAnchor = this.authority.substring(0, index);
            String afterAnchor = this.authority.substring(index);
            String overriddenServer = beforeAnchor + '-' + label + afterAnchor;
            return new HostPort(this.authority, overriddenServer, port);
        }
    }
    
    /**
     * The lookup is keyed by authority. Both a missing PassManager instance and no slot address
     * lead to the default label.
     */
    public HostPort resolveOverride() {
        PassManager passManager = PassManager.getInstance();
        HostPort override = null;
        if (passManager != null)
            override = passManager.getTrafficRoutingPass().findSlotAddress(authority);
        if (override == null)
            return this.withDefaultLabel();
        return override;
    }
    
    public HostPort withDefaultLabel() {
        return this.withLabel("1");
    }
}
