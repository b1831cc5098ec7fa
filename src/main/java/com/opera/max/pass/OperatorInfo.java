/*
 * Holds the pass catalogue for a network operator, parsed from a server JSON response, and reports
 * how pass states change between loads. parseJson builds an OperatorData from the JSON. setHolder
 * then swaps it in after diffData compares it with the previous one, and the getters read
 * whichever OperatorData is current. refresh re-resolves pass apps when the installed-app snapshot
 * version changes. formatPrice turns a pass price into display text using the operator's format,
 * currency factors and default language, through a locale cache shared by all instances.
 */
package com.opera.max.pass;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import com.opera.max.BoostApplication;
import com.opera.max.util.JsonUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.ServerRequests;
import com.opera.max.web.ApplicationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OperatorInfo extends StateLoader {

    /**
     * Collects the per-pass state changes found by diffData, in the order they were found;
     * getChanges returns the live list, not a copy.
     */
    public static class PassChanges {
        public static class PassChange {
            public final Pass pass;
            public final Pass.PassState status;

            public PassChange(Pass pass, Pass.PassState status) {
                this.pass = pass;
                this.status = status;
            }
        }

        private final List<PassChange> changes = new ArrayList<PassChange>();

        public void addChange(Pass pass, Pass.PassState status) {
            changes.add(new PassChange(pass, status));
        }

        public List<PassChange> getChanges() {
            return changes;
        }
    }

    /**
     * Cache for parseLocale: the last language string seen and the Locale chosen for it, shared by
     * every instance because both are static.
     */
    private static String lastLanguage;
    private static Locale currentLocale = Locale.getDefault();

    private final ApplicationManager appManager;
    private OperatorData data;

    /**
     * One parsed response with final fields, so a new app version produces a new instance through
     * withVersion instead of a mutation. key records the getLocale() value at build time, which
     * isCurrent compares against.
     */
    private static class OperatorData {
        public final long version;
        public final String operatorName;
        public final String operatorLogo;
        public final String defaultLanguage;
        public final String priceFormat;
        public final Map<String, Integer> currencyFactors;
        public final String key;
        public final List<Pass> passes;
        public final Map<String, Pass> passesById;
        public final Map<String, Pass> expiredById;

        /**
         * Placeholder used until the first parse: no passes and null name, logo, format, factors
         * and language, so formatPrice falls back to its defaults.
         */
        public OperatorData(long version) {
            this.version = version;
            operatorName = null;
            operatorLogo = null;
            key = getLocale();
            passes = new ArrayList<Pass>();
            passesById = new HashMap<String, Pass>();
            expiredById = new HashMap<String, Pass>();
            priceFormat = null;
            currencyFactors = null;
            defaultLanguage = null;
        }

        public OperatorData(long version, String operatorName, String operatorLogo, String key,
                List<Pass> passes, Map<String, Pass> passesById, Map<String, Pass> expiredById,
                Map<String, Integer> currencyFactors, String priceFormat, String defaultLanguage) {
            this.version = version;
            this.operatorName = operatorName;
            this.operatorLogo = operatorLogo;
            this.key = key;
            this.passes = passes;
            this.passesById = passesById;
            this.expiredById = expiredById;
            this.priceFormat = priceFormat;
            this.currencyFactors = currencyFactors;
            this.defaultLanguage = defaultLanguage;
        }

        /**
         * Copies every field except version and shares the same pass list and maps, so passes
         * updated in refresh stay visible through the new instance.
         */
        public OperatorData withVersion(long version) {
            return new OperatorData(version, operatorName, operatorLogo, key, passes, passesById, expiredById, currencyFactors, priceFormat, defaultLanguage);
        }
    }

    public OperatorInfo(Context context, String key, Integer refreshInterval) {
        this(context, key, refreshInterval, null);
    }

    public OperatorInfo(Context context, String key, String tag) {
        this(context, key, null, tag);
    }

    /**
     * Seeds data with the current app snapshot version, so refresh does nothing until the
     * installed apps change.
     */
    protected OperatorInfo(Context context, String key, Integer refreshInterval, String tag) {
        super(key, refreshInterval, tag);
        appManager = ApplicationManager.getInstance(context);
        ApplicationManager.AppSnapshot appSnapshot = appManager.getSnapshot();
        data = new OperatorData(appSnapshot.getVersion());
    }

    public String getOperatorName() {
        return data.operatorName;
    }

    public String getOperatorLogo() {
        return data.operatorLogo;
    }

    public boolean hasNoPasses() {
        return data.passes.isEmpty();
    }

    public List<Pass> getPasses() {
        return data.passes;
    }

    public Map<String, Pass> getPassesById() {
        return data.passesById;
    }

    public Map<String, Pass> getReplacedPasses() {
        return data.expiredById;
    }

    /**
     * Becomes false once getLocale() differs from the locale recorded when the current data was
     * built.
     */
    public boolean isCurrent() {
        return data.key.equals(getLocale());
    }

    /**
     * Acts only when the app snapshot version differs from the one in data. Each pass re-resolves
     * its apps, and data takes the new version even if nothing changed. Listeners are notified
     * only when notify is set and at least one updateApps call returned true.
     */
    public void refresh(boolean notify) {
        ApplicationManager.AppSnapshot snapshot = appManager.getSnapshot();
        if (data.version != snapshot.getVersion()) {
            boolean changed = false;
            for (Pass pass : data.passes) {
                changed |= pass.updateApps(snapshot);
            }

            data = data.withVersion(snapshot.getVersion());
            if (changed && notify) {
                listeners.notifyCallbacks();
            }
        }
    }

    @Override
    protected Object parseJson(JsonReader reader, ServerRequests.RouteSet routeSet) {
        String key = getLocale();
        String operatorName = null;
        String operatorLogo = null;
        String defaultLanguage = null;
        List<Pass> passes = null;
        Map<String, Pass> passesById = null;
        Map<String, Pass> expiredById = new HashMap<String, Pass>();
        Map<String, Integer> currencyFactors = null;
        String priceFormat = null;

        ApplicationManager.AppSnapshot snapshot = appManager.getSnapshot();

        // Any throwable while reading the object discards the whole response and returns null.
        // This includes a currency factor below 1 or malformed JSON.
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("operator_name")) {
                    operatorName = JsonUtils.readNullableString(reader);
                } else if (name.equals("operator_logo")) {
                    operatorLogo = JsonUtils.readNullableString(reader);
                } else if (name.equals("operator_default_language")) {
                    defaultLanguage = readString(reader);
                } else if (name.equals("passes")) {
                    // Fields are read in stream order, so parsePasses receives a default language
                    // only if operator_default_language comes before passes in the object.
                    passes = parsePasses(reader, key, defaultLanguage, snapshot);
                } else if (name.equals("currency_factors")) {
                    currencyFactors = parseCurrencyFactors(reader);
                } else if (name.equals("price_format")) {
                    priceFormat = JsonUtils.readNullableString(reader);
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
        } catch (Throwable e) {
            Logger.error(getTag(), "Failed to load passes, error=", e.getMessage());
            return null;
        }

        if (passes != null) {
            passesById = new HashMap<String, Pass>(passes.size());
            for (Pass p : passes) {
                // A duplicate id rejects the whole response rather than keeping one of the copies.
                if (passesById.containsKey(p.id)) {
                    Logger.error(getTag(), "Duplicate passes found: id=", p.id);
                    return null;
                }

                passesById.put(p.id, p);
            }
        }

        if (passes == null) {
            passes = new ArrayList<Pass>();
        }
        if (passesById == null) {
            passesById = new HashMap<String, Pass>();
        }

        // Passes expired by data cap move out of passes and passesById into expiredById, so
        // getPasses lists only the rest while diffData can still report them as expired.
        Iterator<Pass> it = passes.iterator();
        while (it.hasNext()) {
            Pass p = it.next();
            if (p.isExpiredByDataCap()) {
                expiredById.put(p.id, p);
                it.remove();
                passesById.remove(p.id);
            }
        }

        OperatorData data = new OperatorData(snapshot.getVersion(), operatorName, operatorLogo, key, passes, passesById, expiredById, currencyFactors, priceFormat, defaultLanguage);
        return data;
    }

    @Override
    protected Object setHolder(Object data) {
        // diffData must run before this.data is replaced, since it compares the old passes with
        // the new ones.
        assert data != null && data instanceof OperatorData;
        PassChanges ret = diffData(this.data, (OperatorData)data);
        this.data = (OperatorData)data;
        return ret;
    }
    /**
     * Three kinds of change are reported. A pass present in both with a different state gives its
     * new object and state. An old pass absent from the new passes and not already PASS_EXPIRED is
     * reported as PASS_EXPIRED, using the new expired copy when expiredById has one. A new pass
     * whose id was not in the old map is reported with its own state. For example, old {A active,
     * B active} and new {A active, C pending}, with B capped, yields B expired and C pending.
     */
    private PassChanges diffData(OperatorData oldPassesSnapshot, OperatorData newPassesSnapshot) {
        PassChanges diffData = new PassChanges();
        for (Pass p : oldPassesSnapshot.passes) {
            Pass newPass = newPassesSnapshot.passesById.get(p.id);
            if (newPass != null) {
                Pass.PassState newState = newPass.getState();
                if (p.getState() != newState) {
                    diffData.addChange(newPass, newState);
                }
            } else if (p.getState() != Pass.PassState.PASS_EXPIRED) {
                newPass = newPassesSnapshot.expiredById.get(p.id);
                diffData.addChange((newPass != null)? newPass:p, Pass.PassState.PASS_EXPIRED);
            }
        }

        for (Pass p: newPassesSnapshot.passes) {
            if (!oldPassesSnapshot.passesById.containsKey(p.id)) {
                diffData.addChange(p, p.getState());
            }
        }
        return diffData;
    }

    private List<Pass> parsePasses(JsonReader jsr, String key, String defaultLanguage, ApplicationManager.AppSnapshot appSnapshot) throws IOException {
        List<Pass> passes = new ArrayList<Pass>();
        jsr.beginArray();
        while (jsr.hasNext()) {
            // A pass that throws PassException is logged and skipped, so one bad entry does not
            // fail the list; any other exception reaches the catch in parseJson.
            try {
                Pass pass = new Pass(jsr, key, defaultLanguage, appSnapshot);
                // the pass with id "1" is left out of the list
                if (!pass.id.equals("1")) {
                    passes.add(pass);
                }
            } catch (Pass.PassException e) {
                Logger.error(getTag(), "Pass.ConfigException ", e.getMessage());
            }
        }

        jsr.endArray();
        return passes;
    }

    private static String readString(JsonReader jsr) throws IOException {
        return JsonUtils.readNullableString(jsr);
    }

    /**
     * Maps a currency code to the divisor applied to integer prices in formatPrice; a factor below
     * 1 throws IOException, which makes parseJson drop the whole response.
     */
    private Map<String, Integer> parseCurrencyFactors(JsonReader jsr) throws IOException {
        Map<String, Integer> currencyFactors = new HashMap<String, Integer>();
        jsr.beginObject();
        while (jsr.hasNext()) {
            String key = jsr.nextName();
            int factor = jsr.nextInt();
            if (factor < 1) {
                throw new IOException("wrong factor value:" + factor);
            }
            currencyFactors.put(key, factor);
        }
        jsr.endObject();
        return currencyFactors;
    }

    /**
     * Returns null for a pass that List.contains does not find in the current list. Premium passes
     * divide the stored price by the currency factor and apply the operator format, or else "%.2f
     * " plus the currency code. A price of 1999 with factor 100 and code EUR gives 19.99 EUR, with
     * the decimal separator taken from the default language's locale. Other pass types show the
     * pass's button label.
     */
    public String formatPrice(Pass pass) {
        String formattedPrice = null;

        if (!data.passes.contains(pass)) {
            return null;
        }

        if (pass.type == Pass.PassType.PREMIUM) {
            String format = data.priceFormat;
            if (TextUtils.isEmpty(format)) {
                format = "%.2f " + pass.currencyCode;
            }
            int currencyFactor = 1;
            if (data.currencyFactors != null && data.currencyFactors.containsKey(pass.currencyCode)) {
                currencyFactor = data.currencyFactors.get(pass.currencyCode);
            }
            double value = (double)pass.getPrice() / (double)currencyFactor;

            formattedPrice = String.format(parseLocale(data.defaultLanguage), format, value);
        } else {
            Context context = BoostApplication.getAppContext();
            formattedPrice = pass.getButtonLabel(context);
        }

        return formattedPrice;
    }

    /**
     * Remembers one language: a repeat of lastLanguage returns the cached Locale without checking
     * again. lastLanguage is set before the support check, so an unsupported language keeps
     * resolving to the default locale captured on its first call.
     */
    private static Locale parseLocale(String language) {
        if (TextUtils.isEmpty(language)) {
            return Locale.getDefault();
        }

        if (language.equals(lastLanguage)) {
            return currentLocale;
        }

        lastLanguage = language;

        Locale locale = new Locale(language);

        if (isLocaleSupported(locale)) {
            currentLocale = locale;
        } else {
            currentLocale = Locale.getDefault();
        }

        return currentLocale;
    }

    /**
     * A locale counts as supported when getISO3Language does not throw, which it does for
     * languages with no three-letter code.
     */
    private static boolean isLocaleSupported(Locale locale) {
        try {
            locale.getISO3Language();
        } catch (Throwable e) {
            return false;
        }

        return true;
    }
}
