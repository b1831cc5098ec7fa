/*
 * Holds a persisted set of host strings, with defaults from VpnConfigManager. It announces enable
 * changes on the EventBus and passes the current hosts unchanged to the base class's listener.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.util.EventBus;
import com.opera.max.vpn.VpnConfigManager;

import java.util.HashSet;
import java.util.Set;

public class DirectedHostsManager extends DirectedItemsManager
{
	private static DirectedHostsManager instance = null;

	public static DirectedHostsManager getInstance() {
		if ( DirectedHostsManager.instance == null ) {
			DirectedHostsManager.instance = new DirectedHostsManager();
		}
		return DirectedHostsManager.instance;
	}

	public static class EnabledEvent {
		public final boolean enabled;
		public EnabledEvent( boolean enabled ) {
			this.enabled = enabled;
		}
	}

	private DirectedHostsManager() {
		super();
	}

	@Override
	protected void loadDefaults() {
		// Replaces the selection wholesale with the configured default hosts.
		this.selectedItems = new HashSet<String>( VpnConfigManager.getInstance().getDirectedHosts() );
	}

	@Override
	protected SharedPreferences getPreferences() {
		return this.context.getSharedPreferences( "DirectedHostsManager", Context.MODE_PRIVATE );
	}

	@Override
	protected void onEnabledChanged( boolean enabled ) {
		EventBus.post( new EnabledEvent( enabled ) );
	}

	@Override
	protected void notifyListener() {
		// Hosts are passed as strings; unlike apps, no resolution step happens.
		if( this.listener != null ) {
			Set<String> sites = this.getAllKeys();
			this.listener.onSetCollection( sites );
		}
	}

}
