/*
 * Tracks which kinds of tethering are active. Through reflection on hidden ConnectivityManager and
 * WifiManager methods, it reads the tethered interface names and matches each against the
 * platform's Wi-Fi, USB and Bluetooth name patterns, giving a bit mask in tetherFlags.
 * TetheringChangeReceiver triggers a refresh, and listeners hear only of actual changes. The same
 * reflected methods, plus the Bluetooth PAN profile proxy, back canEnableTypes and stopTypes.
 * Static helpers build the intent for the system tethering settings screen.
 */
package com.opera.max.web;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.SystemUtil;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class TetheringManager {
	
	/**
	 * Returns null when no activity on the device resolves this intent.
	 */
	public static Intent getTetheringSettingsIntent(Context context) {
		Intent intent = new Intent();
		intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				);
		if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
			return null;
		}
		return intent;
	}
	
	public static void openTetheringSettings(Context context) {
		Intent intent = getTetheringSettingsIntent(context);
		if (intent != null) {
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static PendingIntent getTetheringSettingsPendingIntent(Context context) {
		Intent intent = getTetheringSettingsIntent(context);
		return intent != null ? PendingIntent.getActivity(context, 0, intent, 0) : null;
	}
	
	private static TetheringManager instance;
	
	public static synchronized TetheringManager getInstance(Context context) {
		if (instance == null) {
			instance = new TetheringManager(context);
		}
		return instance;
	}
	
	/**
	 * Lets the receiver skip broadcasts without creating the manager.
	 */
	private static synchronized TetheringManager peekInstance() {
		return instance;
	}

	public static class TetheringChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			TetheringManager instance = TetheringManager.peekInstance();
			if (instance != null) {
				instance.notifyStateChanged();
			}		
		}
	}
	
	/**
	 * FLAG_UNKNOWN is the sign bit, set for a tethered interface that matches none of the three
	 * pattern lists.
	 */
	private static final int FLAG_WIFI = 1;
	private static final int FLAG_USB = 2;
	private static final int FLAG_BLUETOOTH = 4;
	private static final int FLAG_UNKNOWN = Integer.MIN_VALUE;

	private final WifiManager wifiManager;
	private final ContentResolver contentResolver;
	private final ConnectivityManager connectivityManager;
	private final Pattern[] wifiRegexes, usbRegexes, bluetoothRegexes;
	private int tetherFlags;

	/**
	 * Filled in asynchronously when the PAN proxy connects, so Bluetooth support is absent until
	 * then.
	 */
	private Object bluetoothProfile;
	/**
	 * Each is null where the device lacks the method, and every use checks for that.
	 */
	private Method
		getTetheredIfacesMethod,
		setWifiApEnabledMethod,
		isWifiApEnabledMethod,
		untetherMethod,
		setBluetoothTetheringMethod;

	private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			setBluetoothProfile(proxy);
		}

		@Override
		public void onServiceDisconnected(int profile) {
			setBluetoothProfile((BluetoothProfile)null);
		}
	};

	private final CallbackList listeners = new CallbackList();

	private TetheringManager(Context context) {
		context = context.getApplicationContext();
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		contentResolver = context.getContentResolver();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.getProfileProxy(context, profileListener, BluetoothProfile.PAN);
		}

		getTetheredIfacesMethod = findMethod(connectivityManager, "getTetheredIfaces");
		isWifiApEnabledMethod = findMethod(wifiManager, "isWifiApEnabled");
		setWifiApEnabledMethod = findMethod(wifiManager, "setWifiApEnabled", WifiConfiguration.class, boolean.class);
		untetherMethod = findMethod(connectivityManager, "untether", String.class);

		wifiRegexes = loadRegexes("getTetherableWifiRegexs");
		usbRegexes = loadRegexes("getTetherableUsbRegexs");
		bluetoothRegexes = loadRegexes("getTetherableBluetoothRegexs");

		refreshState();
	}

	/**
	 * Returns null for a null object or a missing public method.
	 */
	private static Method findMethod(Object object, String methodName, Class<?>...parameterTypes) {
		if (object != null) {
			try {
				return object.getClass().getMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException e) {
			}
		}
		return null;
	}

	/**
	 * getMethod treats a null type array as no parameters.
	 */
	private static Method findMethod(Object object, String methodName) {
		return (findMethod(object, methodName, (Class<?>[])null));
	}

	/**
	 * Returns null when the method is missing, returns nothing, or anything fails, including
	 * compiling a bad pattern.
	 */
	private Pattern[] loadRegexes(String methodName) {
		Method method = findMethod(connectivityManager, methodName);
		if (method != null) {
			try {
				String[] strings = (String[])method.invoke(connectivityManager);
				if (strings != null && strings.length > 0) {
					Pattern[] regexes = new Pattern[strings.length];
					for (int i = 0; i < strings.length; i++) {
						regexes[i] = Pattern.compile(strings[i]);
					}
					return regexes;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Needs a whole-name match; a pattern that throws counts as no match.
	 */
	private static boolean matchesAny(String string, Pattern[] regexes) {
		if (string == null || string.isEmpty() || regexes == null ||
				regexes.length == 0) {
			return false;
		}
		for (Pattern regex : regexes) {
			try {
				if (regex.matcher(string).matches()) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	/**
	 * The setter is looked up from the first proxy only; a disconnect clears the proxy but keeps
	 * the method.
	 */
	private synchronized void setBluetoothProfile(BluetoothProfile profile) {
		bluetoothProfile = profile;
		if (profile != null && setBluetoothTetheringMethod == null) {
			setBluetoothTetheringMethod = findMethod(profile, "setBluetoothTethering", boolean.class);
		}
	}

	/**
	 * True only when the Settings2 flag holds and some interface is tethered.
	 */
	public boolean isTetheringEnabled() {
		return Settings2.isNotCarrierAvailable && isTetheringActive();
	}
	
	public synchronized boolean isTetheringActive() {
		return tetherFlags != 0;
	}
	
	/**
	 * Every bit of flags must be set, so hasType(0) is true and hasType(FLAG_WIFI | FLAG_USB)
	 * needs both.
	 */
	public synchronized boolean hasType(int flags) {
		return (tetherFlags & flags) == flags;
	}
	
	public synchronized int getFlags() {
		return tetherFlags;
	}
	
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder(isTetheringActive() ? "Tethering ENABLED:" : "Tethering DISABLED");
		if (hasType(FLAG_WIFI)) sb.append(" WiFi");
		if (hasType(FLAG_USB)) sb.append(" USB");
		if (hasType(FLAG_BLUETOOTH)) sb.append(" Bluetooth");
		if (hasType(FLAG_UNKNOWN)) sb.append(" Unknown");
		return sb.toString();
	}

	public boolean canEnableCurrentTypes() {
		return canEnableTypes(getFlags());
	}

	/**
	 * Each requested type needs its reflected methods and the device flag, and any FLAG_UNKNOWN
	 * bit fails. FLAG_WIFI | FLAG_USB = 3 needs setWifiApEnabled, untether and the flag. typeFlags
	 * 0 needs only getTetheredIfaces.
	 */
	public synchronized boolean canEnableTypes(int typeFlags) {
		return	!isUnsupportedManufacturer(typeFlags) &&
				getTetheredIfacesMethod != null &&
				((typeFlags & FLAG_WIFI) == 0 || (setWifiApEnabledMethod != null && SystemUtil.isDeviceFlagEnabled())) &&
				((typeFlags & FLAG_USB) == 0 || (untetherMethod != null && SystemUtil.isDeviceFlagEnabled())) &&
				((typeFlags & FLAG_BLUETOOTH) == 0 || (untetherMethod != null && bluetoothProfile != null &&
						setBluetoothTetheringMethod != null && SystemUtil.isDeviceFlagEnabled())) &&
				(typeFlags & FLAG_UNKNOWN) == 0;
	}

	public void stopAll() {
		stopTypes(FLAG_WIFI | FLAG_USB | FLAG_BLUETOOTH | FLAG_UNKNOWN);
	}

	/**
	 * Classifies tethered names in the same order as refreshState and stops only those whose type
	 * is in typeFlags. Names matching no list are left as they are. Each interface has its own
	 * try, so one failure does not skip the rest.
	 */
	@SuppressLint("NewApi")
	public synchronized void stopTypes(int typeFlags) {
		if ((typeFlags&(FLAG_WIFI | FLAG_USB | FLAG_BLUETOOTH | FLAG_UNKNOWN)) == 0 ||
				getTetheredIfacesMethod == null) {
			return;
		}
		String[] ifaces = null;
		try {
			ifaces = (String[])getTetheredIfacesMethod.invoke(connectivityManager);
		} catch (Exception e) {
		}
		if (ifaces != null) {
			for (String iface : ifaces) {
				try {
					if (matchesAny(iface, wifiRegexes)) {
						if ((typeFlags & FLAG_WIFI) != 0 && setWifiApEnabledMethod != null) {
							// After the hotspot is turned off, Wi-Fi is switched back on when the
							// saved-state setting is 1, read from Settings.Global from API 17 and
							// Settings.Secure before that.
							setWifiApEnabledMethod.invoke(wifiManager, null, false);
							int wifiSavedState =
									Build.VERSION.SDK_INT >= 17 ?
											Settings.Global.getInt(contentResolver, "wifi_saved_state", 0) :
											Settings.Secure.getInt(contentResolver, "wifi_saved_state", 0);
							if (wifiSavedState == 1) {
								wifiManager.setWifiEnabled(true);
							}
						}
					} else if (matchesAny(iface, usbRegexes)) {
						if ((typeFlags & FLAG_USB) != 0 && untetherMethod != null) {
							untetherMethod.invoke(connectivityManager, iface);
						}
					} else if (matchesAny(iface, bluetoothRegexes)) {
						// Bluetooth needs both the untether call and the PAN profile's tethering
						// switched off.
						if ((typeFlags & FLAG_BLUETOOTH) != 0 && untetherMethod != null &&
								bluetoothProfile != null && setBluetoothTetheringMethod != null) {
							untetherMethod.invoke(connectivityManager, iface);
							setBluetoothTetheringMethod.invoke(bluetoothProfile, false);
						}
					}
				} catch (Exception e) {
				}
			}
			// Listeners are told only if refreshState sees a change.
			notifyStateChanged();
		}
	}

	/**
	 * Each listener is wrapped in a CallbackWrapper task; removal goes by the listener itself.
	 */
	public void addListener(TetheringListener listener) {
		listeners.add(new TetheringListenerTask(listener));
	}

	public void removeListener(TetheringListener listener) {
		listeners.remove(listener);
	}

	public interface TetheringListener {
		public void onTetheringChanged();
	}

	private static class TetheringListenerTask extends CallbackWrapper {
		public TetheringListenerTask(TetheringListener listener) {
			super(listener);
		}
		@Override
		protected void invoke() {
			((TetheringListener)getTarget()).onTetheringChanged();
		}
	}

	private void notifyStateChanged() {
		if (refreshState()) {
			listeners.notifyCallbacks();
		}
	}

	/**
	 * A name counts under the first list it matches, Wi-Fi then USB then Bluetooth, else
	 * FLAG_UNKNOWN, so one Wi-Fi name and one USB name give 1 | 2 = 3. The hotspot query sets the
	 * Wi-Fi bit only when the reflected call is missing or throws. The constructor's call sets the
	 * initial flags without notifying.
	 */
	private synchronized boolean refreshState() {
		int oldFlags = tetherFlags;
		tetherFlags = 0;

		boolean refreshed = false;
		if (getTetheredIfacesMethod != null) {
			try {
				String[] ifaces = (String[])getTetheredIfacesMethod.invoke(connectivityManager);
				refreshed = true;
				if (ifaces != null) {
					for (String iface : ifaces) {
						if (matchesAny(iface, wifiRegexes)) {
							tetherFlags |= FLAG_WIFI;
						} else if (matchesAny(iface, usbRegexes)) {
							tetherFlags |= FLAG_USB;
						} else if (matchesAny(iface, bluetoothRegexes)) {
							tetherFlags |= FLAG_BLUETOOTH;
						} else {
							tetherFlags |= FLAG_UNKNOWN;
						}
					}
				}
			} catch (Exception e) {
			}
		}

		if (!refreshed && queryWifiApEnabled()) {
			tetherFlags |= FLAG_WIFI;
		}

		return (oldFlags != tetherFlags);
	}

	/**
	 * Returns false when the method is missing, returns null or throws.
	 */
	private boolean queryWifiApEnabled() {
		if (isWifiApEnabledMethod != null) {
			try {
				Object result = isWifiApEnabledMethod.invoke(wifiManager);
				if (result != null) {
					return (boolean)(Boolean)result;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	/**
	 * Applies only to requests that include USB, matching the manufacturer string in any letter
	 * case.
	 */
	private boolean isUnsupportedManufacturer(int typeFlags) {
	    return (typeFlags & FLAG_USB) == FLAG_USB &&
	            Build.MANUFACTURER.equalsIgnoreCase("EVERCOSS");
	}
}
