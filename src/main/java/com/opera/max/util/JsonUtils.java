/*
 * Reads single JSON values from an android.util.JsonReader with lenient fallbacks, so that JSON
 * null, blank strings and unparseable values turn into null or a caller default.
 * readLocalizedString picks one entry from a per-language object, and skipObject drains the rest
 * of an object that is already open.
 */
package com.opera.max.util;

import android.graphics.Color;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

public class JsonUtils {
	/**
	 * Consumes one value. A number comes back as its text, and a string that is empty after
	 * trimming, such as "  ", yields null.
	 */
	public static String readNullableString(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.skipValue();
			return null;
		}
		String result = reader.nextString().trim();
		return result.isEmpty() ? null : result;
	}

	public static String readStringOrDefault(JsonReader reader, String defaultValue) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.skipValue();
			return defaultValue;
		}
		String result;
		// A boolean or other token that is neither string nor number makes nextString throw
		// IllegalStateException, which yields the default.
		try {
			result = reader.nextString().trim();
		}
		catch (IllegalStateException ex) {
			result = "";
		}
		return result.isEmpty() ? defaultValue : result;
	}

	public static Integer readColor(JsonReader reader, Integer defaultValue) throws IOException {
		String colorText = readNullableString(reader);
		if (colorText != null) {
			try {
				// parseColor accepts forms such as "#FF0000", giving 0xFFFF0000; an unknown name
				// or malformed value keeps defaultValue.
				defaultValue = Color.parseColor(colorText);
			}
			catch (IllegalArgumentException ex) {
				// Use default
			}
		}
		return defaultValue;
	}

	public static int readIntOrDefault(JsonReader reader, int defaultValue) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.skipValue();
			return defaultValue;
		}
		int result;
		try {
			result = reader.nextInt();
		}
		catch (IllegalStateException ex) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Preference order is the exact fullLanguage key, then the majorLanguage key, then the first
	 * non-blank entry; the last two apply only when defaultToEnglish is set. For
	 * {"pt":"A","pt-BR":"B"}, fullLanguage "pt-BR" gives B, and "pt-PT" with major "pt" gives A.
	 */
	public static String readLocalizedString(JsonReader reader, String fullLanguage,
			String majorLanguage, boolean defaultToEnglish) throws IOException {
		if (reader.peek() == JsonToken.NULL
				|| reader.peek() == JsonToken.STRING) {
			return readNullableString(reader);
		}

		// A missing major language, or one that is not two letters, falls back to English.
		if (defaultToEnglish && (majorLanguage == null || majorLanguage.length() != 2)) {
			majorLanguage = "en";
		}

		reader.beginObject();
		String subValue;
		String selectedValue = null;
		String firstValue = null;
		String majorLanguageValue = null;

		while (reader.hasNext()) {
			String name = reader.nextName();

			if (selectedValue != null) {
				// Don't bother to parse anymore
				reader.skipValue();
				continue;
			}

			if ((subValue = readNullableString(reader)) == null) {
				// Nothing to select
				continue;
			}

			if (name.equals(fullLanguage)) {
				selectedValue = subValue;
			}
			else if (defaultToEnglish) {
				if (firstValue == null) {
					firstValue = subValue;
				}

				if (majorLanguageValue == null && name.equals(majorLanguage)) {
					majorLanguageValue = subValue;
				}
			}
		}
		reader.endObject();

		// Return selected value or first alternative
		return selectedValue != null ? selectedValue
				: majorLanguageValue != null ? majorLanguageValue
						: firstValue;
	}

	// Will throw IllegalStateException exception if the current object is not Object
	public static void skipObject(JsonReader reader) throws IOException {
		// Finish object with endObject()
		while (reader.hasNext()) {
			// Expects beginObject to have been consumed already; each remaining name and value
			// pair is dropped.
			reader.nextName();
			reader.skipValue();
		}
		reader.endObject();
	}
}
