/*
 * Static helpers for plan data. They include a saturation curve that maps unbounded values into
 * [0, 1) and back, and lookups from the three fixed operator names to brand lists and dial codes.
 * Other helpers format and read QuotaItem amounts with null tolerance, and fill in an item's
 * missing total from a stored value. Missing results come back as null or Integer.MIN_VALUE rather
 * than exceptions.
 */
package com.opera.max.core.traffic_package.plan;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.QueryResult.QuotaItem;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.DeviceInfo.Carrier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Lets formatUsage call String.format with the default locale without a lint warning.
 */
@SuppressLint("DefaultLocale")
public final class OperatorUtils {
	public static class SaturationCurve {
		private final float scale;

	    /**
	     * x: [0, +∞)
	     * y: [0, 1)
	     * y = x / (scale + x)
	     */
	    public SaturationCurve(float scale) {
	        this.scale = scale;
	    }

	    public SaturationCurve() {
	        this(1);
	    }

	    /**
	     * Negative input maps to 0. With scale 1, saturate(1) is 0.5 and saturate(3) is 0.75, and
	     * the result approaches 1 as the input grows.
	     */
	    public float saturate(float input) {
	    	if (input < 0) {
	    		return 0;
	    	} else {
	    		return input / (scale + input);
	    	}
	    }

	    /**
	     * Inverts saturate: with scale 1, 0.75 gives 0.75 / 0.25 = 3. Values outside [0, 1) have
	     * no inverse, so a negative returns Float.MIN_VALUE, the smallest positive float, and 1 or
	     * more returns Float.MAX_VALUE.
	     */
	    public float inverseSaturate(float probability) {
	    	if (probability < 0 || probability >= 1) {
	    		return probability < 0 ? Float.MIN_VALUE : Float.MAX_VALUE;
	    	} else {
	    		return scale * probability / (1 - probability);
	    	}
	    }
	}
    /**
     * Calls equals on the argument, so operator must not be null; any name other than the three in
     * getOperatorNames gives null.
     */
    public static String getDialCodeForOperator(String operator) {
    	String code = null;
		if (operator.equals("中国移动")) {
			code = "10086";
		} else if (operator.equals("中国联通")) {
			code = "10010";
		} else if (operator.equals("中国电信")) {
			code = "10001";
		}
		return code;
    }

    /**
     * Indexes the name list by the carrier's ordinal, so the order of getOperatorNames must match
     * the order of the Carrier constants; UNKNOWN returns null.
     */
    public static String getOperatorNameBySim(int simId) {
    	List<String> operatorNames = getOperatorNames();
    	Carrier carrier = DeviceInfo.getCarrierBySim(simId);
    	return carrier != Carrier.UNKNOWN ? operatorNames.get(carrier.ordinal()) : null;
    }

    /**
     * Returns {total, used}, each an empty string when the item is null or the value is missing.
     * Total is divided by 1024 and truncated (2560 gives "2"), while used keeps one decimal (1536
     * gives "1.5").
     */
    public static String[] formatUsage(QuotaItem item) {
    	String total = "";
    	String used = "";
    	if (item != null) {
			if (item.isAvailable()) {
				total = String.format("%d", ((int)(item.total / 1024))); // convert KB to MB
			}
			if (QueryResult.isNonNegative(item.used)) {
				used = String.format("%.1f", ((double) item.used) / 1024); // convert KB to MB
			}
		}
    	return new String[] {total, used};
    }

    /**
     * @param item quota item
     * @return <code>Integer.MIN_VALUE</code> if item is null; otherwise the total value from {@link QuotaItem}
     */
    public static int getTotalAmount(QuotaItem item) {
    	return item != null ? item.total : Integer.MIN_VALUE;
    }

    /**
     * @param item quota item
     * @return <code>Integer.MIN_VALUE</code> if item is null; otherwise the left value from {@link QuotaItem}
     */
    public static int getLeftAmount(QuotaItem item) {
    	return item != null ? item.left : Integer.MIN_VALUE;
    }

    /**
     * @param item quota item
     * @return <code>Integer.MIN_VALUE</code> if item is null; otherwise the used value from {@link QuotaItem}
     */
    public static int getUsedAmount(QuotaItem item) {
    	return item != null ? item.used : Integer.MIN_VALUE;
    }

    /**
     * Gives a difference only when total is positive and used is non-negative: 1000 and 300 give
     * 700, but a total of 0 or a negative used gives Integer.MIN_VALUE.
     */
    public static int diffUsage(int total, int used) {
        return QueryResult.isPositive(total) && QueryResult.isNonNegative(used) ?
                total - used : Integer.MIN_VALUE;
    }

    /**
     * Takes the first entry of getBrandNames, or null for an empty or unrecognised operator name.
     */
    public static String getDefaultBrandName(String operatorName) {
    	List<String> nameList = getBrandNames(operatorName);
    	return nameList == null ? null : nameList.get(0);
	}

    public static List<String> getOperatorNames() {
		return Arrays.asList("中国移动", "中国联通", "中国电信");
	}

	/**
	 * The lists come from Arrays.asList and are fixed-size, so callers cannot add or remove
	 * entries.
	 */
	public static List<String> getBrandNames(String operatorName) {
		List<String> names = null;
		if (!TextUtils.isEmpty(operatorName)) {
			if (operatorName.equals("中国移动")) {
				names = Arrays.asList("动感地带", "全球通", "神州行");
			} else if (operatorName.equals("中国联通")) {
				names = Arrays.asList("联通3G", "联通4G", "联通2G");
			} else if (operatorName.equals("中国电信")) {
				names = Arrays.asList("中国电信");
			}
		}
		return names;
	}

	public static void reportSimInfo(final boolean reliable, final String iccid,
									 final String iccidProvince, final String geoProvince,
									 final String chosedProvince) {
		new HashMap<String, Object>() {{
			put("reliable", String.valueOf(reliable));
			put("iccid", iccid);
			put("iccidProvince", iccidProvince);
			put("geoProvince", geoProvince);
			put("chosedProvince", chosedProvince);
		}};
	}

	public static void reportSimDetails(final boolean reliable, final String imsi,
										final String iccid, final String apnOperator,
										final String guessedOperator, final String chosedOperator) {
		new HashMap<String, Object>() {{
			put("reliable", String.valueOf(reliable));
			put("imsi", imsi);
			put("iccid", iccid);
			put("apnOperator", apnOperator);
			put("guessedOperator", guessedOperator);
			put("chosedOperator", chosedOperator);
		}};
	}

	public static void reportOperatorInfo(
			final boolean reliable,
			final String province, final String operator,
			final String operatorBrand, final String queryCode) {
		new HashMap<String, Object>() {{
			put("reliable", String.valueOf(reliable));
			put("province", province);
			put("operator", operator);
			put("brand", operatorBrand);
			put("inquiryCode", queryCode);
		}};
	}

    /**
     * 如果配额单元未设置总量，但有剩余量或已用量，则按类型补全总量，并据此补全已用量或剩余量
     * @param simSlot SIM卡槽号
     * @param item 配额单元
     */
    public static void applyPackageLimit(int simSlot, QueryResult.QuotaItem item) {
        // Acts only when the item lacks a positive total but has a left or used value. The total
        // is then taken from the slot's stored usage value for this item type, and nothing changes
        // unless that value is positive.
        if (!QueryResult.isPositive(item.total)) {
            if (QueryResult.isValid(item.left) || QueryResult.isNonNegative(item.used)) {
                int total = 0;

                {
                    total = TrafficManager.getInstance().getQuery(simSlot).getUsageValue(item.type);
                }

                if (QueryResult.isPositive(total)) {
                    item.total = total;

                    // With total 1024 and left 300, used becomes 724; a left of 2000 gives a
                    // negative difference, so used keeps its old value. Without a valid left, left
                    // is derived from used instead, so used 200 gives left 824.
                    if (QueryResult.isValid(item.left)) {
                        int used = item.total - item.left;
                        if (used >= 0) {
                            item.used = used;
                        }
                    } else {
                        item.left = item.total - item.used;
                    }
                }
            }
        }
    }

}
