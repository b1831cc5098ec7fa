/*
 * Empty event object that VpnConfigManager posts on the EventBus after applying a config.
 */
package com.opera.max.vpn;

public class RefreshTask {
}
