/*
 * Keeps one SIM slot's operator details (province, operator name, brand, service phone number,
 * inquiry code and its version) in memory and writes every accepted change to QueryStorage under
 * that slot. load() fills the fields from storage, and each public setter goes through
 * setOperatorField, which skips unchanged or empty values, clears the inquiry code when the user
 * edits any other field, and saves the new value. Getters read only the in-memory fields, so
 * load() has to run first for stored values to show.
 */
package com.opera.max.core.traffic_package.plan;

import android.text.TextUtils;

import com.opera.max.core.traffic_package.QueryStorage;

/**
 * operator info, such as province name, operator, operator brand
 */
public class OperatorInfo {
	/**
	 * Each constant's name() is the storage key for its field, so renaming a constant leaves
	 * previously saved values unreachable.
	 */
	private enum OperatorField {
		PROVINCE,
		OPERATOR_NAME,
		OPERATOR_BRAND,
		OPERATOR_PHONE_NUMBER,
		OPERATOR_INQUIRY_CODE
	}

	private String province = "";
	private String operatorName = "";
	private String operatorBrand = "";
	private String phoneNumber = "";
	private String inquiryCode = "";
	private float inquiryCodeVersion = 0;

	private final int simSlot;

	public OperatorInfo(int simSlot) {
		this.simSlot = simSlot;
	}

	public void load() {
		province = QueryStorage.loadString(simSlot, OperatorField.PROVINCE.name(), "");
		operatorName = QueryStorage.loadString(simSlot, OperatorField.OPERATOR_NAME.name(), "");
		operatorBrand = QueryStorage.loadString(simSlot, OperatorField.OPERATOR_BRAND.name(), "");
		phoneNumber = QueryStorage.loadString(simSlot, OperatorField.OPERATOR_PHONE_NUMBER.name(), "");
		inquiryCode = QueryStorage.loadString(simSlot, OperatorField.OPERATOR_INQUIRY_CODE.name(), "");
		// The version is saved as a string under its own key, so it is parsed here; with nothing
		// stored, the default "0" gives 0.0.
		inquiryCodeVersion = Float.valueOf(QueryStorage.loadString(simSlot, "inquiryCodeVersion", "0"));
	}

	public void setPhoneNumber(String phoneNumber, boolean isUserInput) {
		setOperatorField(OperatorField.OPERATOR_PHONE_NUMBER, phoneNumber, isUserInput);
	}

	public String getPhoneNumber() {
		return getOperatorField(OperatorField.OPERATOR_PHONE_NUMBER);
	}

	public void setProvince(String province, boolean isUserInput) {
		setOperatorField(OperatorField.PROVINCE, province, isUserInput);
	}

	public String getProvince() {
		return getOperatorField(OperatorField.PROVINCE);
	}

	public void setOperatorBrand(String operatorBrand, boolean isUserInput) {
		setOperatorField(OperatorField.OPERATOR_BRAND, operatorBrand, isUserInput);
	}

	public String getOperatorBrand() {
		return getOperatorField(OperatorField.OPERATOR_BRAND);
	}

	public void setOperatorName(String operatorName, boolean isUserInput) {
		setOperatorField(OperatorField.OPERATOR_NAME, operatorName, isUserInput);
	}

	public String getOperatorName() {
		return getOperatorField(OperatorField.OPERATOR_NAME);
	}

	public void setInquiryCode(String inquiryCode, boolean isUserInput) {
		setOperatorField(OperatorField.OPERATOR_INQUIRY_CODE, inquiryCode, isUserInput);
	}

	public String getInquiryCode() {
		return getOperatorField(OperatorField.OPERATOR_INQUIRY_CODE);
	}

	public void setInquiryCodeVersion(float latestInquiryCodeVersion) {
		inquiryCodeVersion = latestInquiryCodeVersion;
		QueryStorage.saveString(simSlot, "inquiryCodeVersion", String.valueOf(inquiryCodeVersion));
	}

	public float getInquiryCodeVersion() {
		return inquiryCodeVersion;
	}

	/**
	 * Returns early when the value equals the current one. It also returns early when the value is
	 * null or empty for any field except the inquiry code, which is the only field that can be
	 * cleared this way. A user edit of any other field first clears the inquiry code and saves
	 * that cleared value.
	 */
	private void setOperatorField(OperatorField field, String value, boolean isUserInput) {
		if (getOperatorField(field).equals(value) || (TextUtils.isEmpty(value) && field != OperatorField.OPERATOR_INQUIRY_CODE)) {
			return;
		}

		if (isUserInput && field != OperatorField.OPERATOR_INQUIRY_CODE) {
			inquiryCode = "";
			QueryStorage.saveString(simSlot, OperatorField.OPERATOR_INQUIRY_CODE.name(), inquiryCode);
		}

		switch (field) {
		case PROVINCE:
			province = value;
			break;
		case OPERATOR_NAME:
			operatorName = value;
			// Only a user-chosen operator name resets the phone number to that operator's dial
			// code; a name set from another source leaves the stored number as it is.
			if (isUserInput) {
				// This can be null for an operator name that is not recognised, in which case an
				// empty number is stored.
				phoneNumber = OperatorUtils.getDialCodeForOperator(operatorName);
				if (phoneNumber == null) {
					phoneNumber = "";
				}
				QueryStorage.saveString(simSlot, OperatorField.OPERATOR_PHONE_NUMBER.name(), phoneNumber);
			}
			break;
		case OPERATOR_BRAND:
			operatorBrand = value;
			break;
		case OPERATOR_PHONE_NUMBER:
			phoneNumber = value;
			break;
		case OPERATOR_INQUIRY_CODE:
			inquiryCode = value;
			// Each user-entered code raises the version by 0.01, so 1.0 becomes 1.01, and the
			// version is saved at once; codes from other sources leave the version unchanged.
			if (isUserInput) {
				inquiryCodeVersion += 0.01f;
				QueryStorage.saveString(simSlot, "inquiryCodeVersion", String.valueOf(inquiryCodeVersion));
			}
			break;
		}
		// Saves under the enum name, the same key that load() reads.
		QueryStorage.saveString(simSlot, field.name(), value);
	}

	private String getOperatorField(OperatorField field) {
		String result = "";
		switch (field) {
		case PROVINCE:
			result = province;
			break;
		case OPERATOR_NAME:
			result = operatorName;
			break;
		case OPERATOR_BRAND:
			result = operatorBrand;
			break;
		case OPERATOR_PHONE_NUMBER:
			result = phoneNumber;
			break;
		case OPERATOR_INQUIRY_CODE:
			result = inquiryCode;
			break;
		}
		return result;
	}
}
