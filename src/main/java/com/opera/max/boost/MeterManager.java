/*
 * Lazily created singleton holding one meter per MeterType, all built on the first getInstance
 * call; each meter's constructor then restores its persisted boost time. getMeter maps a type to
 * its meter, and getAllMeters gathers them in MeterType declaration order. startAll and stopAll
 * forward start and stop to each of the four meters.
 */
package com.opera.max.boost;

public class MeterManager {
	private static MeterManager instance;
	
	private final BoostController mobileDataMeter;
	private final BoostController wifiDataMeter;
	private final ProtectMeter wifiProtectMeter;
	private final com.opera.max.ui.v6.BoostController adBlockMeter;

	public static MeterManager getInstance() {
		if (instance == null) instance = new MeterManager();
		return instance;
	}
	
	private MeterManager() {
		mobileDataMeter = new BoostController(MeterType.MobileDataMeter);
		wifiDataMeter = new BoostController(MeterType.WiFiDataMeter);
		wifiProtectMeter = new ProtectMeter(MeterType.WiFiProtectMeter);
		adBlockMeter = new com.opera.max.ui.v6.BoostController(MeterType.AdBlockMeter);
	}

	public BoostMeter getMeter(MeterType meterType) {
		BoostMeter meter = null;
		switch (meterType) {
			case MobileDataMeter:
				meter = mobileDataMeter;
				break;
			case WiFiProtectMeter:
				meter = wifiProtectMeter;
				break;
			case WiFiDataMeter:
				meter = wifiDataMeter;
				break;
			case AdBlockMeter:
				meter = adBlockMeter;
				break;
			default:
				break;
		}
		return meter;
	}
	
	/**
	 * The order is that of MeterType.values(): mobile data, WiFi protect, ad block, WiFi data.
	 * Every slot is filled, because getMeter has a case for all four constants.
	 */
	public BoostMeter[] getAllMeters() {
		MeterType[] types = MeterType.values();
		BoostMeter[] meters = new BoostMeter[types.length];
		
		for (int i = 0; i < types.length; ++i) {
			meters[i] = getMeter(types[i]);
		}
		
		return meters;
	}
	
	public BoostController getMobileDataMeter() {
		return mobileDataMeter;
	}
	
	public BoostController getWifiDataMeter() {
		return wifiDataMeter;
	}
	
	public ProtectMeter getWifiProtectMeter() {
		return wifiProtectMeter;
	}
	
	public com.opera.max.ui.v6.BoostController getAdBlockMeter() {
		return adBlockMeter;
	}
	
	/**
	 * Starts meters in field order, which is not the order getAllMeters returns.
	 */
	public void startAll() {
		mobileDataMeter.start();
		wifiDataMeter.start();
		wifiProtectMeter.start();
		adBlockMeter.start();
	}
	
	public void stopAll() {
		mobileDataMeter.stop();
		wifiDataMeter.stop();
		wifiProtectMeter.stop();
		adBlockMeter.stop();
	}
}
