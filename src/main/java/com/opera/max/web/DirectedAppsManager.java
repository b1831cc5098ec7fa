/*
 * Holds a persisted list of app identifiers, each either a package name or a "prefix.*" pattern,
 * and turns it into uids for the base class's listener. Defaults come from VpnConfigManager, and
 * enable changes are posted on the EventBus. While the list is non-empty, the manager observes
 * application changes so that installs and removals re-send a freshly resolved uid array.
 * updateListening is what keeps that observer registered only while there are entries.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;
import com.opera.max.counters.state.VpnController;
import com.opera.max.util.EventBus;
import com.opera.max.util.IterableUtils;
import com.opera.max.vpn.VpnConfigManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DirectedAppsManager extends DirectedItemsManager
{
	private static DirectedAppsManager instance = null;

	/**
	 * Created on first call with no locking.
	 */
	public static DirectedAppsManager getInstance() {
		if ( DirectedAppsManager.instance == null ) {
			DirectedAppsManager.instance = new DirectedAppsManager();
		}
		return DirectedAppsManager.instance;
	}

	public static class EnabledEvent {
		public final boolean enabled;
		public EnabledEvent( boolean enabled ) {
			this.enabled = enabled;
		}
	}


	/**
	 * Records whether appListener is registered, so register and unregister each run only once per
	 * empty and non-empty transition.
	 */
	private boolean listening = false;

	private final ManagerObserver appListener;

	private DirectedAppsManager() {
		super();
		
		this.appListener = new ManagerObserver( BoostApplication.getAppContext() ) {
			@Override
			public void onManagerChanged( ApplicationManager appManager ) {
				DirectedAppsManager.this.notifyListener();
			}
		};
		
		this.updateListening();
	}

	@SuppressWarnings( "unchecked" )
	public void setApps( Collection<String> apps ) {
		this.setItems( apps );
	}

	public Set<String> getApps() {
		return this.getAllKeys();
	}

	/**
	 * Wildcards expand to every known package that matches, and plain names are looked up
	 * directly. Uid 0 is dropped, and the set removes duplicates when several identifiers map to
	 * the same app.
	 */
	public static Collection<Integer> resolveUids( Collection<String> idents ) {
		Set<Integer> uids = new HashSet<Integer>();
		for ( String ident : idents ) {
			if( DirectedAppsManager.isWildcard( ident ) ) {
				List<Integer> matchingUids = DirectedAppsManager.matchingUids( ident );
				if ( matchingUids != null ) uids.addAll( matchingUids );
			} else {
				int appUid = VpnController.appUid( ident );
				if ( appUid != 0 ) {
					uids.add( appUid );
				}
			}
		}
		return uids;
	}

	/**
	 * Returns null rather than an empty list when no package matches, which resolveUids checks
	 * for.
	 */
	private static List<Integer> matchingUids( String ident ) {
		List<Integer> uids = null;
		Map<String, ApplicationManager.AppEntry> map = ApplicationManager.getInstance( BoostApplication.getAppContext() ).getPackageMap();
		for ( Map.Entry<String, ApplicationManager.AppEntry> entry : map.entrySet() ) {
			if ( DirectedAppsManager.matchesPattern( entry.getKey(), ident ) ) {
				if ( uids == null ) {
					uids = new ArrayList<Integer>();
				}
				int uid = entry.getValue().getUid();
				if ( uid != 0 ) {
					uids.add( uid );
				}
			}
		}
		return uids;
	}

	private static boolean isWildcard( String id ) {
		return id == null ? false : id.endsWith( ".*" );
	}

	/**
	 * Strips the trailing ".*", then matches the bare prefix exactly or as a dotted parent. With
	 * pattern "com.foo.*", "com.foo" and "com.foo.bar" match, but "com.foobar" fails the '.'
	 * check.
	 */
	private static boolean matchesPattern( String id, String pattern ) {
		if ( id == null ) {
			return false;
		}
		pattern = pattern.substring( 0, pattern.length() - ".*".length() );
		if ( id.length() < pattern.length() ) {
			return false;
		} else if ( id.length() == pattern.length() ) {
			return id.equals( pattern );
		} else if ( id.startsWith( pattern ) && id.charAt( pattern.length() ) == '.' ) {
			return true;
		}
		return false;
	}

	@Override
	protected void loadDefaults() {
		// Replaces the selection wholesale with the configured default apps.
		this.selectedItems = new HashSet<String>( VpnConfigManager.getInstance().getDirectedApps() );
	}

	@Override
	protected SharedPreferences getPreferences() {
		return this.context.getSharedPreferences( "DirectedAppsManager", Context.MODE_PRIVATE );
	}

	@Override
	protected void onEnabledChanged( boolean enabled ) {
		// Posts the event before adjusting the observer.
		EventBus.post( new EnabledEvent( enabled ) );
		this.updateListening();
	}

	@Override
	protected void notifyListener() {
		// Re-resolves every identifier on each call, so wildcard results follow the current
		// package list.
		if( this.listener != null ) {
			Collection<Integer> uids = DirectedAppsManager.resolveUids( this.getApps() );
			this.listener.onSetIds( IterableUtils.toIntArray( uids ) );
		}
	}

	private void updateListening() {
		if ( !this.isEmpty() ) {
			if ( !this.listening ) {
				this.appListener.register();
				this.listening = true;
			}
		} else {
			if ( this.listening ) {
				this.appListener.unregister();
				this.listening = false;
			}
		}
	}
}
