/*
 * Models one data pass, either built in as a bundled default or read from one JSON object, and
 * derives from it the icon to show, the apps it covers and where it is in its lifecycle. The JSON
 * constructor collects every key into locals, validates them, assigns the final fields, then
 * resolves the app list against an application snapshot and computes the initial state. Two pieces
 * of state stay mutable: the cached PassState, which only updateState refreshes against server
 * time, and matchedAppIds, which only updateApps refreshes. Callers must refresh these before
 * reading time-based results such as getState, getDisplayEndTime or getExpiringSoonTime. The
 * nested comparators and compareByActive order passes for display.
 */
package com.opera.max.pass;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.JsonReader;

import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.JsonUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;
import com.opera.max.util.SystemUtil;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ServerTimeManager;
import com.drarino.safedata.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Almost every field is final and fixed at construction. Only state, matchedAppIds and the
 * contents of appNames can change afterwards.
 */
public class Pass {
    /**
     * Accepted values of the JSON "status" key. A missing value, ACTIVE and PREVIEW all map to
     * PassStatus.AVAILABLE.
     */
    private static final String HIDDEN = "hidden";
    private static final String UNAVAILABLE = "unavailable";
    private static final String PREVIEW = "preview";
    private static final String ACTIVE = "active";
    /**
     * Not a key. The constructor compares the raw "expired" message against this value to set
     * expiredByDataCap.
     */
    private static final String DATA_CAP = "data_cap";
    private static final String PREMIUM = "premium";
    private static final String FREE = "free";
    /**
     * JSON key whose string is kept as-is in localCache.
     */
    private static final String LOCAL_CACHE = "__local_cache";

    /**
     * Raw comparator that casts both arguments to Pass, so it throws ClassCastException on any
     * other element type.
     */
    public static final Comparator ORDER = new PassComparator();
    /**
     * Raw app names or patterns from the JSON "apps" array with nulls dropped. resolveApps reads
     * them on every updateApps call.
     */
    public final List<String> appNames = new ArrayList<String>();
    public final boolean flagged;
    /**
     * Group ids resolved from appNames. Left empty when no snapshot is given or nothing matches.
     */
    public final Set matchedAppIds;
    public final String name;
    public final String id;
    public final String termsAndConditions;
    /**
     * Null when the JSON gave no icon URL, in which case getDrawable falls back to the bundled
     * drawables.
     */
    private final PassIconSet defaultImage;
    public final String briefDescription;
    public final String detailedDescription;
    public final String shareMessage;
    /**
     * Milliseconds, converted from seconds in the JSON. Zero means the pass has no time limit, as
     * hasDuration shows.
     */
    public final long duration;
    /**
     * Zero means no data cap, as hasDataCap shows.
     */
    public final long dataCap;
    public final ActivationController activation;
    public final ReminderConfig maxReminder;
    public final PromoConfig maxPromo;
    public final PassType type;
    public final PassStatus status;
    public final String templateName;
    public final String localCache;
    /**
     * End time supplied by the caller. Any non-zero value forces PASS_EXPIRED in updateState and
     * caps getDisplayEndTime.
     */
    private final long maxEndTime;
    public final String expiredMessage;
    /**
     * True only when the raw "expired" message equals DATA_CAP.
     */
    private final boolean expiredByDataCap;
    public final UnavailableInfo unavailableInfo;
    public final Long basePrice;
    public final Long newPrice;
    public final String currencyCode;
    /**
     * Milliseconds from the JSON seconds value. Zero or less means not activated.
     */
    public final long activationTime;
    /**
     * Cached result of the last updateState call. It is not recomputed on read.
     */
    private PassState state;

    /**
     * Builds the bundled free pass with local icons, a one-week duration and no activation.
     * Because activationTime is 0, updateState returns PASS_INACTIVE without consulting server
     * time.
     */
    private Pass(Context context, String locale) {
        flagged = false;
        matchedAppIds = new HashSet();

        Resources res = context.getResources();
        type = PassType.FREE;
        id = "1";
        name = res.getString(R.string.v2_savings_pass_name);
        briefDescription = "Unlimited data";
        detailedDescription = res.getString(R.string.v2_first_run_savings_msg);
        status = PassStatus.AVAILABLE;
        shareMessage = "";
        termsAndConditions = res.getString(R.string.v2_app_pass_default_terms_and_conditions);
        // Ten local resources for the icon set. The last two slots reuse the 162 drawable rather
        // than a red variant.
        defaultImage = new PassIconSet(
                R.drawable.v2_default_pass_44,
                R.drawable.v2_default_pass_44,
                R.drawable.v2_default_pass_88,
                R.drawable.v2_default_pass_162,
                R.drawable.v2_default_pass_162,
                R.drawable.v2_default_pass_44_red,
                R.drawable.v2_default_pass_44_red,
                R.drawable.v2_default_pass_88_red,
                R.drawable.v2_default_pass_162,
                R.drawable.v2_default_pass_162
        );

        // One week in milliseconds: 7 × 24 × 3600 × 1000 = 604800000.
        duration = 604800000;
        dataCap = 0L;
        activation = new ActivatingPassHandler();
        activationTime = 0;
        maxPromo = null;
        maxReminder = null;
        templateName = null;
        localCache = null;
        maxEndTime = 0L;
        expiredMessage = null;
        expiredByDataCap = false;
        unavailableInfo = new UnavailableInfo();
        basePrice = null;
        newPrice = null;
        currencyCode = null;

        updateState();
    }

    public static Pass createDefault(Context context, String locale) {
        return new Pass(context, locale);
    }

    /**
     * Parses a pass that has no caller-imposed end time (endTime 0) and resolves its apps against
     * the given snapshot.
     */
    public Pass(JsonReader reader, String primaryLocale, String secondaryLocale, ApplicationManager.AppSnapshot appSnapshot)
            throws PassException, IOException {
        this(reader, primaryLocale, secondaryLocale, 0, appSnapshot);
    }

    /**
     * Parses a pass with a caller-imposed end time. With no snapshot, resolveApps returns null and
     * matchedAppIds stays empty until updateApps is called.
     */
    public Pass(JsonReader reader, String primaryLocale, String secondaryLocale, long endTime) throws PassException, IOException {
        this(reader, primaryLocale, secondaryLocale, endTime, null);
    }

    /**
     * Reads one JSON object and skips unknown keys. Each key overwrites its local, so a repeated
     * key keeps its last value. Validation follows in a fixed order, and every failure throws
     * PassException before any final field is assigned.
     */
    private Pass(JsonReader reader, String primaryLocale, String secondaryLocale, long endTime, ApplicationManager.AppSnapshot appSnapshot)
            throws PassException, IOException {
        flagged = false;
        matchedAppIds = new HashSet();

        PassType passType = null;
        String passId = null;
        String passName = null;
        String briefDesc = null;
        String detailedDesc = null;
        String shareMsg = null;
        String tnC = null;
        String iconUrl = null;
        String unavailableIconUrl = null;
        String statusString = null;
        long duration = 0;
        long dataCap = 0;
        String activationType = null;
        String appName = null;
        String appInstallUrl = null;
        String appDownloadPass = null;
        long activationTime = 0;
        String templateName = null;
        String localCache = null;
        List appPatterns = null;
        String expiredMessage = null;
        String unavailableMessage = null;
        String unavailableButton = null;
        // Default configs are used unless "max_promo" or "max_reminder" appear.
        PromoConfig maxPromo = PromoConfig.defaultConfig();
        ReminderConfig maxReminder = ReminderConfig.defaultConfig();
        Long basePrice = null;
        Long newPrice = null;
        String currencyCode = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                passId = JsonUtils.readNullableString(reader);
            } else if (name.equals("type")) {
                String typeString =  JsonUtils.readNullableString(reader);
                // Only "free" and "premium" are recognised. Any other value keeps the earlier
                // passType, so an unknown type with no prior valid type fails the check at 254.
                passType = FREE.equals(typeString) ? PassType.FREE :
                        PREMIUM.equals(typeString) ? PassType.PREMIUM : passType;
            } else if (name.equals("name")) {
                passName = JsonUtils.readLocalizedString(reader, primaryLocale, secondaryLocale, true);
            } else if (name.equals("brief_description")) {
                briefDesc = JsonUtils.readLocalizedString(reader, primaryLocale, secondaryLocale, true);
            } else if (name.equals("detailed_description")) {
                detailedDesc = JsonUtils.readLocalizedString(reader, primaryLocale, secondaryLocale, true);
            } else if (name.equals("status")) {
                statusString = JsonUtils.readNullableString(reader);
            } else if (name.equals("share_msg")) {
                shareMsg = JsonUtils.readLocalizedString(reader, primaryLocale, secondaryLocale, true);
            } else if (name.equals("custom_tnc")) {
                tnC = JsonUtils.readLocalizedString(reader, primaryLocale, secondaryLocale, true);
            } else if (name.equals("icon")) {
                iconUrl = JsonUtils.readNullableString(reader);
            } else if (name.equals("unavailable_icon")) {
                unavailableIconUrl = JsonUtils.readNullableString(reader);
            } else if (name.equals("duration")) {
                // Seconds to milliseconds, e.g. 3600 becomes 3600000.
                duration = reader.nextLong() * 1000;
            } else if (name.equals("data_cap")) {
                dataCap = reader.nextLong();
            } else if (name.equals("activation_type")) {
                activationType = JsonUtils.readNullableString(reader);
            } else if (name.equals("app_name")) {
                appName = JsonUtils.readNullableString(reader);
            } else if (name.equals("app_install_url")) {
                appInstallUrl = JsonUtils.readNullableString(reader);
            } else if (name.equals("app_download_pass")) {
                appDownloadPass = JsonUtils.readNullableString(reader);
            } else if (name.equals("activation_time")) {
                activationTime = reader.nextLong() * 1000;
            } else if (name.equals("apps")) {
                // Null entries are dropped. The list is created lazily, so an empty or all-null
                // array leaves appPatterns null, which later counts as "no apps".
                reader.beginArray();
                while (reader.hasNext()) {
                    String pattern = JsonUtils.readNullableString(reader);
                    if (pattern != null) {
                        if (appPatterns == null)
                            appPatterns = new ArrayList();
                        appPatterns.add(pattern);
                    }
                }
                reader.endArray();
            } else if (name.equals("max_promo")) {
                maxPromo = PromoConfig.parse(reader, primaryLocale, secondaryLocale);
            } else if (name.equals("max_reminder")) {
                maxReminder = ReminderConfig.parse(reader, primaryLocale, secondaryLocale);
            } else if (name.equals("template_name")) {
                templateName = JsonUtils.readNullableString(reader);
            } else if (name.equals(LOCAL_CACHE)) {
                localCache = JsonUtils.readNullableString(reader);
            } else if (name.equals("unavailable_strings")) {
                // Only "button" and "message" are read from this nested object; other keys are
                // skipped.
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("button")) {
                        unavailableButton = JsonUtils.readLocalizedString(reader,
                                primaryLocale, secondaryLocale, true);
                    } else if (key.equals("message")) {
                        unavailableMessage = JsonUtils.readLocalizedString(reader,
                                primaryLocale, secondaryLocale, true);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if (name.equals("expired")) {
                expiredMessage = JsonUtils.readNullableString(reader);
            } else if (name.equals("base_price")) {
                basePrice = reader.nextLong();
            } else if (name.equals("new_price")) {
                newPrice = reader.nextLong();
            } else if (name.equals("currency_code")) {
                currencyCode = JsonUtils.readNullableString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // A null passId is passed to PassException, so the message gets no pass_id suffix.
        if (passId == null)
            throw new PassException(null, "Pass ID can't be empty");

        if (passType == null)
            throw new PassException(passId, "Pass type can't be empty");

        // A premium pass needs base_price and a non-empty currency_code. new_price stays optional.
        if (passType == PassType.PREMIUM
                && (basePrice == null || TextUtils.isEmpty(currencyCode)))
            throw new PassException(passId, "Premium pass needs price and currency");

        if (passName == null)
            throw new PassException(passId, "Pass title can't be empty");

        if (duration < 0)
            throw new PassException(passId, "Invalid Pass duration");

        if (dataCap < 0)
            throw new PassException(passId, "Invalid Pass data cap");

        PassStatus status;
        // A missing status counts as available. Any string not listed here rejects the whole pass.
        if (statusString == null || ACTIVE.equals(statusString) || PREVIEW.equals(statusString))
            status = PassStatus.AVAILABLE;
        else if (UNAVAILABLE.equals(statusString))
            status = PassStatus.UNAVAILABLE;
        else if (HIDDEN.equals(statusString))
            status = PassStatus.HIDDEN;
        else
            throw new PassException(passId, "Unknown pass status, status=" + statusString);

        ActivatingPassHandler activation = null;
        // A missing activation_type gives the plain handler and "app-install" gives
        // AppInstallPass. Any other type leaves activation null and throws at 294.
        if (activationType == null) {
            activation = new ActivatingPassHandler();
        } else if ("app-install".equals(activationType)) {
            if (appPatterns == null || appPatterns.isEmpty())
                throw new PassException(passId, "Install pass should define \"apps\" to track");

            // Only the first app entry drives install tracking. All entries still go into appNames
            // at 313 for app matching.
            String pattern = (String) appPatterns.get(0);

            AppInstallPass.AppInstallParams params = new AppInstallPass.AppInstallParams(pattern,
                    appName, appInstallUrl, appDownloadPass);
            activation = new AppInstallPass(params);
        }

        if (activation == null)
            throw new PassException(passId, "Invalid pass activation");

        if (activationTime < 0)
            throw new PassException(passId, "Invalid Pass activation time");

        this.type = passType;
        this.status = status;
        this.id = passId;
        this.name = passName;
        // Descriptions and share message become empty strings when absent. termsAndConditions is
        // left null.
        this.briefDescription = StringUtils.nullToEmpty(briefDesc);
        this.detailedDescription = StringUtils.nullToEmpty(detailedDesc);
        this.shareMessage = StringUtils.nullToEmpty(shareMsg);
        this.termsAndConditions = tnC;
        // An empty or missing URL leaves defaultImage null, which routes getDrawable to the
        // bundled drawables.
        this.defaultImage = StringUtils.isEmpty(iconUrl) ? null : new PassIconSet(iconUrl);
        this.duration = duration;
        this.dataCap = dataCap;
        this.activation = activation;
        this.activationTime = activationTime;
        if (appPatterns != null)
            this.appNames.addAll(appPatterns);
        this.maxPromo = maxPromo;
        this.maxReminder = maxReminder;
        this.templateName = templateName;
        this.localCache = localCache;
        this.maxEndTime = endTime;
        // An empty message is stored as null, so hasExpiredMessage and updateState treat it as
        // absent.
        this.expiredMessage = StringUtils.emptyToNull(expiredMessage);
        // Tested on the raw value, before emptyToNull.
        this.expiredByDataCap = (expiredMessage != null && expiredMessage.equals(DATA_CAP));
        this.unavailableInfo = new UnavailableInfo(
                StringUtils.isEmpty(unavailableIconUrl) ? null : new PassIconSet(unavailableIconUrl),
                unavailableMessage,
                unavailableButton);
        this.basePrice = basePrice;
        this.newPrice = newPrice;
        this.currencyCode = currencyCode;

        // Must run after appNames is filled at 313, or resolveApps would see an empty list and
        // return null.
        updateApps(appSnapshot);

        // Must run last, because updateState reads activationTime, maxEndTime, expiredMessage and
        // duration.
        updateState();
    }

    public boolean checkActivation(ActivationController.ResultListener listener) {
        return activation.tryStartActivation(this, listener);
    }

    /**
     * True only when the current image came from the server and its URL equals the argument. Local
     * icons never match.
     */
    public boolean matchesAppName(String packageOrGroupName) {
        PassIconSet image = getImage();
        return image != null
                && image.getSource().isServer()
                && StringUtils.equalsNullSafe(packageOrGroupName, image.getUrl());
    }

    /**
     * Expiry is taken from the cached state, so it is only as fresh as the last updateState.
     */
    public Drawable getDrawable(Context context, PassIconSet.IconSize iconSize, boolean useDefault) {
        PassIconSet.IconValidity validity = getState().isExpired()
                ? PassIconSet.IconValidity.EXPIRED
                : PassIconSet.IconValidity.VALID;

        return getDrawable(context, iconSize, validity, useDefault);
    }

    public Drawable getDrawableOrGrayscale(Context context, PassIconSet.IconSize iconSize,
                                  PassIconSet.IconValidity validity, boolean panicModeNotBlocked, boolean ensureGrayscale) {
        // The last argument becomes useDefault, so when it is false a server icon that is not yet
        // cached yields null.
        Drawable drawable = getDrawable(context, iconSize, validity, panicModeNotBlocked);
        if (ensureGrayscale && drawable != null) {
            // Grayscale is applied only when no dedicated unavailable icon exists in the cache. A
            // cached unavailable icon is returned in colour.
            if (unavailableInfo.image == null
                    || !PassIconCache.getInstance(context).hasIcon(unavailableInfo.image)) {
                // Copies the drawable and mutates the copy, so the saturation filter does not tint
                // other users of the shared drawable state.
                drawable = drawable.getConstantState().newDrawable(context.getResources());
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0.0f);
                drawable.mutate().setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            }
        }
        return drawable;
    }

    /**
     * Resolution order: a local icon set is drawn directly; a server icon comes from
     * PassIconCache; a cache miss returns null when useDefault is false. A null image always falls
     * through to the bundled drawables, whatever useDefault says.
     */
    public Drawable getDrawable(Context context, PassIconSet.IconSize iconSize,
                                PassIconSet.IconValidity validity, boolean useDefault) {
        PassIconSet image = getImage();
        if (image != null) {
            if (image.getSource().isLocal()) {
                return image.getDrawable2(context, iconSize, validity);
            } else {
                Drawable drawable = PassIconCache.getInstance(context).getIcon(image.getUrl());
                if (drawable != null)
                    return drawable;

                if (!useDefault)
                    return null;
            }
        }

        Resources res = context.getResources();
        boolean isExpired = validity.isExpired();
        Drawable drawable;
        // TINY and SMALL map to the 44 asset, MEDIUM to 88 and any other size to 162, each in a
        // red variant when expired.
        switch (iconSize) {
            case TINY:
            case SMALL:
                drawable = res.getDrawable(isExpired? R.drawable.v2_default_pass_44_red
                        : R.drawable.v2_default_pass_44);
                break;
            case MEDIUM:
                drawable = res.getDrawable(isExpired ? R.drawable.v2_default_pass_88_red
                        : R.drawable.v2_default_pass_88);
                break;
            default:
                drawable = res.getDrawable(isExpired? R.drawable.v2_default_pass_162_red
                        : R.drawable.v2_default_pass_162);
                break;
        }
        return drawable;
    }

    /**
     * Requests only server-sourced icons that are not cached yet. Local icons need no download.
     */
    public void cacheImage(Context context) {
        PassIconSet image = getImage();
        if (image != null && image.getSource().isServer()) {
            PassIconCache cache = PassIconCache.getInstance(context);
            if (cache.getIcon(image.getUrl()) == null)
                cache.requestIcon(image.getUrl());
        }
    }

    /**
     * The unavailable icon replaces the default only while the status is UNAVAILABLE and such an
     * icon was provided.
     */
    public PassIconSet getImage() {
        if (status.isUnavailable() && unavailableInfo.image != null)
            return unavailableInfo.image;

        return defaultImage;
    }

    public boolean hasSameId(Pass pass) {
        return id.equals(pass.id);
    }

    /**
     * Two null template names never match, unlike a plain equals.
     */
    public boolean hasSameTemplate(Pass pass) {
        return templateName != null && pass.templateName != null
                && templateName.equals(pass.templateName);
    }

    public boolean isActivated() {
        return activationTime > 0;
    }

    public boolean hasDuration() {
        return duration != 0;
    }

    public boolean hasDataCap() {
        return dataCap != 0;
    }

    public boolean hasExpiredMessage() {
        return expiredMessage != null;
    }

    public boolean isExpiredByDataCap() {
        return expiredByDataCap;
    }

    // Return the time when the pass was completed, or 0 if it has not yet completed
    public long getDisplayEndTime() {
        long endTime = 0;
        if (state.isExpired()) {
            if (duration == 0) {
                endTime = (maxEndTime != 0) ? maxEndTime : activationTime;
            } else {
                endTime = activationTime + duration;
                if (maxEndTime != 0)
                    endTime = Math.min(endTime, maxEndTime);
            }
        }
        return endTime;
    }

    public long getRemainingTime() {
        long remaining = 0;
        // Zero for inactive, unlimited or already-expired passes.
        if (isActivated() && hasDuration() && state != PassState.PASS_EXPIRED) {
            ServerTimeManager manager = ServerTimeManager.peekInstance();
            // Example: activation 1000, duration 500, server time 1300 gives 200 ms. Past the end,
            // the value is clamped to 0.
            remaining = activationTime + duration - manager.getServerTimeMillis();
            if (remaining < 0)
                remaining = 0;
        }
        return remaining;
    }

    /**
     * Null when not activated or when no ServerTimeManager exists yet. The start is converted from
     * server time to device time.
     */
    public TimeRange getTimeRange() {
        ServerTimeManager manager = ServerTimeManager.peekInstance();
        TimeRange range = null;
        if (isActivated() && manager != null) {
            long start = manager.toDeviceTime(activationTime);
            // For an unlimited pass the length is chosen so that start + length equals
            // Long.MAX_VALUE without overflowing.
            long length = duration > 0 ? duration : (Long.MAX_VALUE - start);
            range = new TimeRange(start, length);
        }
        return range;
    }

    public PassState getState() {
        return state;
    }

    /**
     * Recomputes the state from activation, end time, expiry message and server time, and returns
     * true only when it changed. Callers use the return value to detect transitions.
     */
    public boolean updateState() {
        PassState newState;
        if (!isActivated()) {
            newState = PassState.PASS_INACTIVE;
        } else if (maxEndTime != 0 || expiredMessage != null) {
            newState = PassState.PASS_EXPIRED;
        } else if (!hasDuration()) {
            newState = PassState.PASS_ACTIVE;
        } else {
            // With warning window W, a pass activated at 0 with duration 1000 is ACTIVE before
            // 1000 − W, EXPIRING_SOON until 1000 and EXPIRED from then on.
            long warningTime = Settings2.fourteenPercentOf(duration);
            long expirationTime = activationTime + duration;
            long currentTime = ServerTimeManager.peekInstance().getServerTimeMillis();
            if (currentTime < expirationTime - warningTime)
                newState = PassState.PASS_ACTIVE;
            else if (currentTime < expirationTime)
                newState = PassState.PASS_EXPIRING_SOON;
            else
                newState = PassState.PASS_EXPIRED;
        }
        boolean changed = state != newState;
        state = newState;
        return changed;
    }

    /**
     * Returns the moment the pass enters the expiring-soon window. If it is already in that
     * window, it returns the expiration time. Inactive, unlimited or expired passes give 0. It
     * relies on the cached state.
     */
    public long getExpiringSoonTime() {
        long time = 0;
        if (isActivated() && hasDuration() && state != PassState.PASS_EXPIRED) {
            time = activationTime + duration;
            switch (state) {
                case PASS_ACTIVE:
                    long expireSoon = Settings2.fourteenPercentOf(duration);
                    time -= expireSoon;
                    break;
                case PASS_EXPIRING_SOON:
                    break;
                default:
                    assert(false);
                    time = 0;
                    break;
            }
        }
        return time;
    }

    /**
     * Replaces matchedAppIds when the newly resolved set differs and returns whether it changed. A
     * null resolution clears a non-empty set.
     */
    public boolean updateApps(ApplicationManager.AppSnapshot appSnapshot) {
        boolean changed = false;
        Set passAppIds = resolveApps(appNames, appSnapshot);
        if (passAppIds == null) {
            if (!matchedAppIds.isEmpty()) {
                matchedAppIds.clear();
                changed = true;
            }
        } else if (passAppIds.size() != matchedAppIds.size()
                || !passAppIds.containsAll(matchedAppIds)) {
            matchedAppIds.clear();
            matchedAppIds.addAll(passAppIds);
            changed = true;
        }
        return changed;
    }

    /**
     * Turns app names into group ids. Names containing '*' are compiled as regular expressions and
     * matched against every package and group entry; other names are looked up by key in both
     * maps. Each resulting uid is then mapped to its group entry. Returns null for no names, no
     * snapshot or no match.
     */
    private static Set resolveApps(List appNames, ApplicationManager.AppSnapshot snapshot) {
        if (appNames.isEmpty() || snapshot == null)
            return null;

        List names = null;
        List patterns = null;
        for (Object o : appNames) {
            String name = (String)o;
            // Only a '*' marks a regex, so a name such as "a.b" is looked up literally even though
            // '.' is a regex metacharacter.
            boolean regex = name.indexOf('*') >= 0;
            if (regex) {
                try {
                    Pattern pattern = Pattern.compile(name);
                    if (pattern != null) {
                        if (patterns == null)
                            patterns = new ArrayList();

                        patterns.add(pattern);
                        continue;
                    }
                } catch (Exception e) {
                    // There is no continue here, so a pattern that fails to compile falls through
                    // and is kept as a literal name.
                    Logger.error("Pass", "Failed to compile pass app pattern=", name);
                }
            }
            if (names == null)
                names = new ArrayList();

            names.add(name);
        }

        Map packageMap = snapshot.getPackageMap();
        Map groupMap = snapshot.getGroupMap();
        // A set, so a uid found by several names or patterns is resolved once.
        Set packageUids = new HashSet();

        if (patterns != null) {
            for (Object pattern : patterns) {
                Pattern p = (Pattern)pattern;
                for (ApplicationManager.AppEntry entry : (Collection<ApplicationManager.AppEntry>) packageMap.values())
                    if (entry.hasUid() && entry.matchesPattern(p))
                        packageUids.add(entry.getUid());

                for (ApplicationManager.AppEntry entry : (Collection<ApplicationManager.AppEntry>) groupMap.values())
                    if (entry.hasUid() && entry.matchesPattern(p))
                        packageUids.add(entry.getUid());
            }
        }

        if (names != null) {
            for (Object o : names) {
                String name = (String)o;
                ApplicationManager.AppEntry entry = (ApplicationManager.AppEntry)packageMap.get(name);
                if (entry != null && entry.hasUid())
                    packageUids.add(entry.getUid());

                entry = (ApplicationManager.AppEntry)groupMap.get(name);
                if (entry != null && entry.hasUid())
                    packageUids.add(entry.getUid());
            }
        }

        // Returning null rather than an empty set makes updateApps clear matchedAppIds.
        if (packageUids.isEmpty())
            return null;

        Set appIds = null;
        for (Object o : packageUids) {
            Integer uid = (Integer)o;
            // Uids with no group entry, or whose group entry has no uid, are dropped, so the
            // result can still be null.
            ApplicationManager.AppEntry groupEntry = snapshot.getGroupEntryForUid(uid.intValue(), 3);
            if (groupEntry != null && groupEntry.hasUid()) {
                if (appIds == null)
                    appIds = new HashSet();

                appIds.add(groupEntry.getId());
            }
        }

        return appIds;
    }

    /**
     * The discounted price wins when present. Both prices can be null for free passes.
     */
    public Long getPrice() {
        return newPrice != null ? newPrice : basePrice;
    }

    /**
     * The install label wins whenever the pass is activated by an app install. Otherwise free passes show
     * the free label and anything else shows nothing.
     */
    public String getButtonLabel(Context context) {
        return activation.type.isAppInstall() ? context.getString(R.string.v2_label_install)
                : (type == PassType.FREE) ? context.getString(R.string.v2_app_pass_price_free)
                : "";
    }

    public enum PassState {
        PASS_INACTIVE,
        PASS_ACTIVE,
        PASS_EXPIRING_SOON,
        PASS_EXPIRED;

        /**
         * Expiring-soon still counts as active.
         */
        public boolean isActive() {
            return this == PASS_ACTIVE || this == PASS_EXPIRING_SOON;
        }

        public boolean isExpired() {
            return this == PASS_EXPIRED;
        }
    }

    public enum PassType {
        FREE,
        PREMIUM;

        public boolean isPremium() {
            return this == PREMIUM;
        }
    }

    public enum PassStatus {
        AVAILABLE,
        UNAVAILABLE,
        HIDDEN;

        public boolean isAvailable() {
            return this == AVAILABLE;
        }

        public boolean isUnavailable() {
            return this == UNAVAILABLE;
        }

        public boolean isHidden() {
            return this == HIDDEN;
        }
    }

    /**
     * Optional icon and strings shown while the pass status is UNAVAILABLE. Every part can be
     * null.
     */
    public static class UnavailableInfo {
        public final PassIconSet image;
        public final String message;
        public final String button;

        public UnavailableInfo() {
            this.image = null;
            this.message = null;
            this.button = null;
        }

        public UnavailableInfo(PassIconSet image, String message, String button) {
            this.image = image;
            this.message = message;
            this.button = button;
        }
    }

    private static class PassComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByRemaining((Pass)lhs, (Pass)rhs);
        }

        // Orders by display end time, then by activation time (both latest first), then by name
        public int compareByRemaining(Pass lhs, Pass rhs) {
            // Arguments are swapped to sort descending. Example: end times 1200 and 1500 put the
            // 1500 pass first. Passes that have not ended both give 0 and fall through to
            // activation time, then to ascending name.
            int result = SystemUtil.compareLongs(rhs.getDisplayEndTime(), lhs.getDisplayEndTime());
            if (result == 0) {
                result = SystemUtil.compareLongs(rhs.activationTime, lhs.activationTime);
                if (result == 0)
                    result = lhs.name.compareTo(rhs.name);
            }
            return result;
        }
    }

    public static class PassException extends Exception {
        public final String passId;

        public PassException(String passId, String message) {
            // Example: id "42" with "Invalid Pass duration" gives "Invalid Pass duration
            // (pass_id=42)".
            super(message + (passId != null ? " (pass_id=" + passId + ")" : ""));
            this.passId = passId;
        }
    }

    // Passes with a duration come first, ordered by duration;
    // passes without a duration are ordered by name
    public static int compareByActive(Pass lhs, Pass rhs) {
        int comparison;
        if (lhs.hasDuration() && rhs.hasDuration()) {
            // Ascending, so the shortest duration comes first, e.g. 3600000 before 604800000.
            comparison = SystemUtil.compareLongs(lhs.duration, rhs.duration);
        } else if (lhs.hasDuration() || rhs.hasDuration()) {
            // A timed pass sorts before an unlimited one regardless of name.
            comparison = lhs.hasDuration() ? -1 : 1;
        } else {
            comparison = lhs.name.compareTo(rhs.name);
        }
        return comparison;
    }
}
