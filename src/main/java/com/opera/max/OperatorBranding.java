/*
 * Holds one operator's co-branding settings read from a JSON object: localized texts, network
 * codes, colors, image paths and drawables decoded from those paths under a storage directory. A
 * full build parses the JSON and then decodes the logos from files. A refresh parses new JSON but
 * takes the storage directory, hash and already decoded logos from the previous instance. fromHash
 * builds a placeholder that carries only the hash. Getters that take a fallback return it for
 * missing values, FRE icons are decoded on each load call, and identity is compared either by hash
 * or by operator name.
 */
package com.opera.max;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.JsonReader;

import com.opera.max.pass.StateLoader;
import com.opera.max.util.JsonUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;

import java.io.File;
import java.io.IOException;

/*
 * The class represents a structure where the branding data keeps.
 * Values are taken from the JSON settings.
 * Most of them can be null if there is no mentioning of them in the JSON.
 * Getters that take a fallback value as a parameter return it
 * if the value is null.
 */
public class OperatorBranding {

    /**
     * Base directory against which every image path from the JSON is resolved.
     */
    private File storageDir;

    /**
     * Compared by equalsByHash; a refresh carries it over unchanged from the previous branding.
     */
    private final String hash;

    private final String language;

    private String operatorName;

    private int operatorMcc = 0;
    private int operatorMnc = 0;

    private String logoPath;
    private Drawable operatorLogo;

    private String logoWithNamePath;
    private Drawable operatorLogoWithName;

    private String timelineItemLogoPath;
    private Drawable timelineItemLogo;
    private Drawable timelineItemLogoGrey;
    private String faqUrl;

    private String heroCardLogoPath;
    private String heroCardTitle;
    private String heroCardSummary;
    private String heroCardAppPackage;
    private Drawable heroCardLogo;

    private String startPlace;
    private String freTitle;
    private String freFirstInfoLine;
    private String freSecondInfoLine;
    private Integer freBackgroundColor;
    private Integer freForegroundColor;

    private String freBigIconPath;
    private String freFirstInfoIconPath;
    private String secondInfoIconPath;

    // Reuses the storage directory, hash and logos of the given branding
    public OperatorBranding(JsonReader reader, OperatorBranding oldBranding)
            throws IOException {
        // The logo drawables also come from oldBranding, so image paths in the new JSON are parsed
        // but not decoded by this constructor.
        storageDir = oldBranding.storageDir;
        hash = oldBranding.hash;
        // Localized fields are resolved against the locale current at construction; getLanguage
        // later reports this same value.
        language = StateLoader.getLocale();
        parseJson(reader, language);
        copyLogosFrom(oldBranding);
    }

    public OperatorBranding(File storageDir, Resources resources, String hash, JsonReader reader)
            throws IOException {
        this.storageDir = storageDir;
        this.hash = hash;
        language = StateLoader.getLocale();
        parseJson(reader, language);
        loadLogos(resources);
    }

    // Holds only the hash
    private OperatorBranding(String hash) {
        // language and storageDir stay null and no JSON is parsed, so hasOperatorName is false,
        // fallback getters return their fallbacks, and mcc and mnc are 0.
        this.hash = hash;
        this.language = null;
        this.storageDir = null;
    }

    private void parseJson(JsonReader reader, String language) throws IOException {
        // Each localized value uses the default language in force when its key is read, so key
        // order matters: with operator_name before "default_lang": "de", operator_name is resolved
        // with "en" as its default and only later keys use "de".
        String defaultLanguage = "en";
        reader.beginObject();

        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("operator_name")) {
                operatorName = JsonUtils.readLocalizedString(reader, language,
                    defaultLanguage, true);
            } else if (key.equals("default_lang")) {
                defaultLanguage = JsonUtils.readStringOrDefault(reader, "en");
            } else if (key.equals("operator_mcc")) {
                operatorMcc = JsonUtils.readIntOrDefault(reader, 0);
            } else if (key.equals("operator_mnc")) {
                operatorMnc = JsonUtils.readIntOrDefault(reader, 0);
            } else if (key.equals("hero_card_title")) {
                heroCardTitle = JsonUtils.readLocalizedString(reader, language,
                    defaultLanguage, true);
            } else if (key.equals("hero_card_summary")) {
                heroCardSummary = JsonUtils.readLocalizedString(reader, language,
                    defaultLanguage, true);
            } else if (key.equals("hero_card_app_package")) {
                heroCardAppPackage = JsonUtils.readStringOrDefault(reader, null);
            } else if (key.equals("logo")) {
                logoPath = JsonUtils.readStringOrDefault(reader, null);
            } else if (key.equals("logo_with_name")) {
                logoWithNamePath = JsonUtils.readStringOrDefault(reader, null);
            } else if (key.equals("hero_card_logo")) {
                heroCardLogoPath = JsonUtils.readStringOrDefault(reader, null);
            } else if (key.equals("timeline_item_logo")) {
                timelineItemLogoPath = JsonUtils.readStringOrDefault(reader, null);
            } else if (key.equals("start_place")) {
                startPlace = JsonUtils.readStringOrDefault(reader, null);
            } else if (key.equals("fre_title")) {
                freTitle = JsonUtils.readLocalizedString(reader, language,
                    defaultLanguage, true);
            } else if (key.equals("fre_first_info_line")) {
                freFirstInfoLine = JsonUtils.readLocalizedString(reader, language,
                    defaultLanguage, true);
            } else if (key.equals("fre_second_info_line")) {
                freSecondInfoLine = JsonUtils.readLocalizedString(reader, language,
                    defaultLanguage, true);
            } else if (key.equals("fre_first_info_icon")) {
                freFirstInfoIconPath = JsonUtils.readStringOrDefault(reader, null);
            } else if (key.equals("fre_second_info_icon")) {
                secondInfoIconPath = JsonUtils.readStringOrDefault(reader, null);
            } else if (key.equals("fre_big_icon")) {
                freBigIconPath = JsonUtils.readStringOrDefault(reader, null);
            } else if (key.equals("fre_background_color")) {
                freBackgroundColor = JsonUtils.readColor(reader, null);
            } else if (key.equals("fre_foreground_color")) {
                freForegroundColor = JsonUtils.readColor(reader, null);
            } else if (key.equals("app_pass_faq_url")) {
                faqUrl = JsonUtils.readNullableString(reader);
            } else {
                // Skips the whole value of any unrecognised key, so the reader is positioned at
                // the next name.
                reader.skipValue();
            }
        }
        reader.endObject();

        // Checked only after the whole object is consumed; JSON without an operator name makes
        // construction fail with IllegalStateException.
        if (operatorName == null) {
            throw new IllegalStateException("No operator name specified.");
        }
    }

    public static OperatorBranding fromHash(String hash) {
        return new OperatorBranding(hash);
    }

    public String getHeroCardAppPackage() {
        return heroCardAppPackage;
    }

    public String getLanguage() {
        return language;
    }

    public String getOperatorName(String fallback) {
        return operatorName != null ? operatorName : fallback;
    }

    public String getFaqUrl(String fallback) {
        return faqUrl != null ? faqUrl : fallback;
    }

    public Drawable getOperatorLogo(Drawable fallback) {
        return operatorLogo != null ? operatorLogo : fallback;
    }

    public Drawable getOperatorLogoWithName(Drawable fallback) {
        return operatorLogoWithName != null ? operatorLogoWithName : fallback;
    }

    public Drawable getTimelineItemLogo(Drawable fallback) {
        return timelineItemLogo != null ? timelineItemLogo : fallback;
    }

    public Drawable getTimelineItemLogoGrey(Drawable fallback) {
        return timelineItemLogoGrey != null ? timelineItemLogoGrey : fallback;
    }

    public String getHash() {
        return hash;
    }

    public File getStorageDir() {
        return storageDir;
    }

    /**
     * Assigns references, so the old and new instances share the same drawable objects.
     */
    private void copyLogosFrom(OperatorBranding anotherBranding) {
        operatorLogo = anotherBranding.operatorLogo;
        operatorLogoWithName = anotherBranding.operatorLogoWithName;
        timelineItemLogo = anotherBranding.timelineItemLogo;
        timelineItemLogoGrey = anotherBranding.timelineItemLogoGrey;
        heroCardLogo = anotherBranding.heroCardLogo;
    }

    public String getStartPlace() {
        return startPlace;
    }

    public String getFreTitle(String fallback) {
        return freTitle != null ? freTitle : fallback;
    }

    public Drawable loadBigIcon(Resources resources) {
        // Decodes from disk on every call; returns null when no fre_big_icon path was given or the
        // file is missing or cannot be decoded.
        return freBigIconPath != null ? decodeBitmapDrawable(freBigIconPath, resources) : null;
    }

    public String getFreFirstInfoLine(String fallback) {
        return freFirstInfoLine != null ? freFirstInfoLine : fallback;
    }

    public Drawable loadFirstInfoIcon(Resources resources) {
        // The icon is returned only when its info-line text is also present; an icon path without
        // text yields null.
        return freFirstInfoLine != null && freFirstInfoIconPath != null
                ? decodeBitmapDrawable(freFirstInfoIconPath, resources)
                : null;
    }

    public String getFreSecondInfoLine(String fallback) {
        return freSecondInfoLine != null ? freSecondInfoLine : fallback;
    }

    public Drawable loadSecondInfoIcon(Resources resources) {
        return freSecondInfoLine != null && secondInfoIconPath != null
                ? decodeBitmapDrawable(secondInfoIconPath, resources)
                : null;
    }

    public Integer getFreBackgroundColor(Integer fallback) {
        return freBackgroundColor != null ? freBackgroundColor : fallback;
    }

    public Integer getFreForegroundColor(Integer fallback) {
        return freForegroundColor != null ? freForegroundColor : fallback;
    }

    /**
     * True only when both FRE colors were parsed; a single color is not enough.
     */
    public boolean hasFreColors() {
        return freBackgroundColor != null && freForegroundColor != null;
    }

    private void loadLogos(Resources resources) {
        operatorLogo = decodeBitmapDrawable(logoPath, resources);
        operatorLogoWithName = decodeBitmapDrawable(logoWithNamePath, resources);
        timelineItemLogo = decodeBitmapDrawable(timelineItemLogoPath, resources);
        // Derived from the decoded timeline logo, so it is null whenever that logo is null.
        timelineItemLogoGrey = desaturate(timelineItemLogo, resources);
        heroCardLogo = decodeBitmapDrawable(heroCardLogoPath, resources);
    }

    private Drawable decodeBitmapDrawable(String relativeImagePath, Resources resources) {
        BitmapDrawable result = null;
        if (relativeImagePath != null) {
            File imageFile = new File(storageDir, relativeImagePath);
            if (!imageFile.exists()) {
                Logger.error("CoBranding", "No drawable available for: " + relativeImagePath);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Files are treated as drawn for 480 dpi and scaled to the screen density while
                // decoding; for example, a 300×300 image on a 240 dpi screen decodes to 150×150.
                options.inDensity = 480; // 480 is XXHDPI
                options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                // decodeFile gives null for an unreadable image, and the method then returns null,
                // just as it does for a null path or a missing file.
                if (bitmap != null) {
                    result = new BitmapDrawable(resources, bitmap);
                }
            }
        }
        return result;
    }

    private Drawable desaturate(Drawable drawable, Resources resources) {
        Drawable result = null;
        if (drawable != null) {
            ColorMatrix cm2 = new ColorMatrix();
            // Saturation 0 makes the resulting filter render the drawable in grayscale.
            cm2.setSaturation(0);

            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm2);

            // A new drawable from the shared constant state is mutated before the filter is set,
            // so the gray filter does not reach the original timeline logo.
            result = drawable.getConstantState().newDrawable(resources);

            result.mutate().setColorFilter(cf);
        }
        return result;
    }

    public boolean hasOperatorName() {
        return operatorName != null;
    }

    public boolean equalsByHash(OperatorBranding branding) {
        // A null argument gives false, and the same instance gives true without comparing hashes.
        return branding != null &&
                (branding == this || StringUtils.equalsNullSafe(hash, branding.getHash()));
    }

    public static boolean equalsNullSafe(OperatorBranding branding1, OperatorBranding branding2) {
        if (branding1 == null) {
            // Two nulls count as equal, while a null and a non-null do not.
            return branding2 == null;
        }

        return branding1.equalsByHash(branding2);
    }

    public static boolean sameOperator(OperatorBranding branding1, OperatorBranding branding2) {
        // The same reference, including both null, is true; otherwise both must be non-null with
        // matching operator names, and hashes are ignored.
        if (branding1 == branding2) {
            return true;
        }

        return branding1 != null && branding2 != null &&
                StringUtils.equalsNullSafe(branding1.getOperatorName(null),
                        branding2.getOperatorName(null));
    }

    @Override
    public String toString() {
        // Lists the directory, network codes, name, logo and hero card fields, language and hash;
        // the FRE fields and the FAQ URL are left out.
        StringBuilder builder = new StringBuilder(super.toString());

        builder.append("\nstorageDir: " + storageDir);

        builder.append("\noperatorMcc: " + operatorMcc);
        builder.append("\noperatorMnc: " + operatorMnc);
        builder.append("\noperatorName: " + operatorName);

        builder.append("\noperatorLogoPath: " + logoPath);
        builder.append("\noperatorLogo: " + operatorLogo);

        builder.append("\nheroCardTitle: " + heroCardTitle);
        builder.append("\nheroCardSummary: " + heroCardSummary);
        builder.append("\nheroCardLogoPath: " + heroCardLogoPath);
        builder.append("\nheroCardLogo: " + heroCardLogo);
        builder.append("\nheroCardAppPackage: " + heroCardAppPackage);

        builder.append("\ntimelineItemLogoPath: " + timelineItemLogoPath);
        builder.append("\ntimelineItemLogo: " + timelineItemLogo);
        builder.append("\ntimelineItemLogoGrey: " + timelineItemLogoGrey);

        builder.append("\nlanguage: " + language);
        builder.append("\nhash: " + hash);

        return builder.toString();
    }
}
