/*
 * Maps a SIM's IMSI to a carrier and to a province or city name. The carrier comes from IMSI
 * characters 4–5, checked against small prefix sets filled when the class loads. lookupCityName
 * then reads a carrier-specific slice of digits. CMCC and CU codes use two-digit tables filled on
 * first use, while CT parses a three-digit code and resolves it through AreaTable, which is loaded
 * once from an asset file. getLocation falls back to GeoLocator's province when no name is found.
 */
package com.opera.max.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.max.BoostApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AreaCodeLookup {
	private static final String TAG = AreaCodeLookup.class.getSimpleName();

	/**
	 * Matched against IMSI characters 4–5; a code found in none of the three sets gives UNKNOWN.
	 */
	private static final Set<String> CMCC_PREFIXES = new HashSet<String>();
	private static final Set<String> CU_PREFIXES = new HashSet<String>();
	private static final Set<String> CT_PREFIXES = new HashSet<String>();

	/**
	 * Filled by lookupCityName on the first CMCC or CU lookup; an empty map means not yet filled.
	 */
	private static final Map<String, String> CMCC_CITIES = new HashMap<String, String>();
	private static final Map<String, String> CU_CITIES = new HashMap<String, String>();

	/**
	 * Built on the first CT lookup and reused afterwards.
	 */
	private static AreaTable areaTable;

	private static AreaTable getAreaTable() {
		if (areaTable == null) {
			areaTable = new AreaTable();
		}
		return areaTable;
	}

	static {
		// Only the prefix sets are filled at class load; the city maps wait for a lookup.
		initCmccPrefixes();
		initCuPrefixes();
		initCtPrefixes();
	}

	private static void initCmccPrefixes() {
		CMCC_PREFIXES.add("00");
		CMCC_PREFIXES.add("02");
		CMCC_PREFIXES.add("07");
	}

	private static void initCuPrefixes() {
		CU_PREFIXES.add("01");
	}

	private static void initCtPrefixes() {
		CT_PREFIXES.add("03");
		CT_PREFIXES.add("06");
	}

	private static void initCmccCities() {
		CMCC_CITIES.put("01", "北京");
		CMCC_CITIES.put("02", "天津");
		CMCC_CITIES.put("03", "河北");
		CMCC_CITIES.put("04", "山西");
		CMCC_CITIES.put("05", "内蒙古");
		CMCC_CITIES.put("06", "辽宁");
		CMCC_CITIES.put("07", "吉林");
		CMCC_CITIES.put("08", "黑龙江");
		CMCC_CITIES.put("09", "上海");
		CMCC_CITIES.put("10", "江苏");
		CMCC_CITIES.put("11", "浙江");
		CMCC_CITIES.put("12", "安徽");
		CMCC_CITIES.put("13", "福建");
		CMCC_CITIES.put("14", "江西");
		CMCC_CITIES.put("15", "山东");
		CMCC_CITIES.put("16", "河南");
		CMCC_CITIES.put("17", "湖北");
		CMCC_CITIES.put("18", "湖南");
		CMCC_CITIES.put("19", "广东");
		CMCC_CITIES.put("20", "广西");
		CMCC_CITIES.put("21", "海南");
		CMCC_CITIES.put("22", "四川");
		CMCC_CITIES.put("23", "贵州");
		CMCC_CITIES.put("24", "云南");
		CMCC_CITIES.put("25", "西藏");
		CMCC_CITIES.put("26", "陕西");
		CMCC_CITIES.put("27", "甘肃");
		CMCC_CITIES.put("28", "青海");
		CMCC_CITIES.put("29", "宁夏");
		CMCC_CITIES.put("30", "新疆");
		CMCC_CITIES.put("31", "重庆");
	}

	private static void initCuCities() {
        CU_CITIES.put("10", "内蒙古");
        CU_CITIES.put("11", "北京");
        CU_CITIES.put("13", "天津");
        CU_CITIES.put("17", "山东");
        CU_CITIES.put("18", "河北");
        CU_CITIES.put("19", "山西");
        CU_CITIES.put("25", "广东");
        CU_CITIES.put("30", "安徽");
        CU_CITIES.put("31", "上海");
        CU_CITIES.put("34", "江苏");
        CU_CITIES.put("36", "浙江");
        CU_CITIES.put("38", "福建");
        CU_CITIES.put("45", "广东");
        CU_CITIES.put("50", "海南");
        CU_CITIES.put("51", "广东");
        CU_CITIES.put("59", "广西");
        CU_CITIES.put("65", "广东");
        CU_CITIES.put("70", "青海");
        CU_CITIES.put("71", "湖北");
        CU_CITIES.put("74", "湖南");
        CU_CITIES.put("75", "江西");
        CU_CITIES.put("76", "河南");
        CU_CITIES.put("79", "西藏");
        CU_CITIES.put("81", "四川");
        CU_CITIES.put("83", "重庆");
        CU_CITIES.put("84", "陕西");
        CU_CITIES.put("85", "贵州");
        CU_CITIES.put("86", "云南");
        CU_CITIES.put("87", "甘肃");
        CU_CITIES.put("88", "宁夏");
        CU_CITIES.put("89", "新疆");
        CU_CITIES.put("90", "吉林");
        CU_CITIES.put("91", "辽宁");
        CU_CITIES.put("97", "黑龙江");
	}

	private AreaCodeLookup() {
	}

	static DeviceInfo.Carrier getCarrier() {
		return getCarrierByImsi(DeviceInfo.getSimSerial());
	}

	static DeviceInfo.Carrier getCarrier(int slot) {
		return getCarrierByImsi(DeviceInfo.getSlotSimSerial(slot));
	}

	/**
	 * Returns UNKNOWN for "NONE" or for fewer than six characters. Example: "123402..." has "02"
	 * at characters 4–5, which is a CMCC prefix.
	 */
	private static DeviceInfo.Carrier getCarrierByImsi(String imsi) {
		DeviceInfo.Carrier result = DeviceInfo.Carrier.UNKNOWN;
		if (!(imsi.equals("NONE") || imsi.length() < 6)) {

			String switchCode = imsi.substring(4, 6);

			if (CMCC_PREFIXES.contains(switchCode)) {
				result = DeviceInfo.Carrier.CMCC;
			} else if (CU_PREFIXES.contains(switchCode)) {
				result = DeviceInfo.Carrier.CU;
			} else if (CT_PREFIXES.contains(switchCode)) {
				result = DeviceInfo.Carrier.CT;
			}
		}
		return result;
	}

    /**
     * Holds 34 fixed names; Arrays.asList returns a fixed-size list, so adding or removing entries
     * throws.
     */
    public static List<String> getProvinceNames() {
        return Arrays.asList(
            "北京", "广东", "江苏", "山东", "河南", "湖北", "河北", "浙江", "广西", "陕西", "江西",
            "福建", "湖南", "四川", "安徽", "辽宁", "云南", "上海", "山西", "贵州", "重庆", "黑龙江",
            "内蒙古", "甘肃", "吉林", "新疆", "天津", "海南", "宁夏", "青海", "西藏", "台湾", "香港", "澳门");
    }

    /**
     * An empty or null area name (unknown carrier, short IMSI or unmatched code) falls back to
     * GeoLocator's province.
     */
    public static String getLocation(int slot) {
        String location = getAreaName(slot);
        return TextUtils.isEmpty(location) ? GeoLocator.getInstance().getProvince() : location;
    }

	public static String getAreaName(int slot) {
		return lookupCityName(DeviceInfo.getSlotSimSerial(slot), DeviceInfo.getCarrierBySim(slot));
	}

	/**
	 * Each carrier reads its own slice: CMCC reads characters 8–9, CU reads 9–10 and CT reads
	 * 10–12. The IMSI must reach the end of that slice, and a short IMSI or an unmatched code
	 * gives null. Example: a CMCC IMSI with "19" at characters 8–9 maps to 广东.
	 */
	private static String lookupCityName(String imsi, DeviceInfo.Carrier carrier) {
		String city = null;
		int len = imsi.length();
		switch (carrier) {
		case CMCC:
			if (len >= 10) {
				if (CMCC_CITIES.size() == 0) {
					initCmccCities();
				}
				String areaCode = imsi.substring(8, 10);
				if (CMCC_CITIES.containsKey(areaCode)) {
					city = CMCC_CITIES.get(areaCode);
				}
			}
			break;
		case CU:
			if (len >= 11) {
				if (CU_CITIES.size() == 0) {
					initCuCities();
				}
                String areaCode = imsi.substring(9, 11);
				if (CU_CITIES.containsKey(areaCode)) {
					city = CU_CITIES.get(areaCode);
				}
	        }
			break;
		case CT:
			if (len >= 13) {
				String areaCode = imsi.substring(10, 13);
				try {
					// Non-digit characters make parseInt throw and leave city null. Leading zeros
					// are harmless: "021" parses to 21, just as the asset file's codes are parsed.
					int area = Integer.parseInt(areaCode);
					city = getAreaTable().getCityName(area);
				} catch (NumberFormatException e) {
				}
			}
			break;
		default:
			break;
		}
		return city;
	}

	/**
	 * Holds CT area codes read from the asset preinstall/areacode.txt. A line without '|' starts a
	 * new city, and each following "code|name" line adds an area under that city, indexed by its
	 * numeric code.
	 */
	private static class AreaTable {
		private static class Area {
			final int code;
			final String name;
			final City city;

			/**
			 * Registers itself in its city's list. An area line that comes before any city line
			 * has a null city, throws here, and ends load through its catch.
			 */
			Area(int code, String name, City city) {
				this.code = code;
				this.name = name;
				this.city = city;
				this.city.areas.add(this);
			}
		}

		private static class City {
			final String name;
			List<Area> areas;

			City(String name) {
				this.areas = new LinkedList<Area>();
				this.name = name;
			}
		}

		private final SparseArray<Area> areasByCode = new SparseArray<Area>();
		private final HashMap<String, City> citiesByName = new HashMap<String, City>();

		private AreaTable() {
			load();
		}

		private void load() {
			City currentCity = null;
			InputStream inputStream = null;
			BufferedReader reader = null;
			
			Context appCtx = BoostApplication.getAppContext();
			try {
				inputStream = appCtx.getAssets().open("preinstall/areacode.txt");
				reader = new BufferedReader(new InputStreamReader(inputStream));
				
				// Lines are trimmed and blank ones are skipped. Example: "CityA" then "10|AreaA"
				// stores code 10 under CityA.
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					if (line.length() > 0) {
						int sep = line.indexOf("|");
						if (sep == -1) {
							currentCity = new City(line);
							citiesByName.put(line, currentCity);
						} else {
							// A non-numeric code throws and stops reading; entries stored before
							// it remain.
							int areaCode = Integer.parseInt(line.substring(0, sep));
							String areaName = line.substring(sep + 1);
							// A repeated code replaces the earlier entry in areasByCode, while the
							// earlier Area stays in its city's list.
							areasByCode.put(areaCode, new Area(areaCode, areaName, currentCity));
						}
					}
				}
			} catch (Exception e) {
			} finally {
				// Closes both streams whatever happened while reading.
				IoUtils.closeQuietly(reader, inputStream);
			}
		}

		/**
		 * Returns null for codes not in the file, and for every code if loading failed at the
		 * start.
		 */
		public String getCityName(int code) {
			Area area = areasByCode.get(code);
			return area == null ? null : area.city.name;
		}
	}
}
