package com.opera.max.web;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;

import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The locale the app shows itself in, and locale-aware formatting. applyLocale, run as each
 * screen starts and on date/time broadcasts, notices a change of the device's locale and tells
 * the listeners.
 */
public class LocaleUtils {

    public interface LocaleListener {
        void onLocaleChanged();
    }

    private static LocaleUtils instance;
    /**
     * Taken when the class loads, so the first applyLocale notifies only if the configuration
     * differs from the JVM default at that time.
     */
    private static Locale currentLocale = Locale.getDefault();

    private final CopyOnWriteArrayList<LocaleListener> listeners = new CopyOnWriteArrayList<LocaleListener>();

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    public void addListener(LocaleListener listener) {
        // A listener added twice is kept, and told, only once.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(LocaleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Takes the locale of the context's configuration; when it differs from the one in use, it
     * becomes the default and every listener is told.
     */
    public static void applyLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        boolean changed;
        // Compare and set under the class lock, so two concurrent calls cannot both see the same
        // change. Listeners are called outside the lock.
        synchronized (LocaleUtils.class) {
            // A null configuration locale is ignored and changes nothing.
            changed = locale != null && !locale.equals(currentLocale);
            if (changed) {
                currentLocale = locale;
                Locale.setDefault(locale);
            }
        }
        if (changed) {
            // The list is copy-on-write, so a listener may remove itself during this loop; the
            // loop runs over a snapshot.
            for (LocaleListener listener : getInstance().listeners) {
                listener.onLocaleChanged();
            }
        }
    }

    private static synchronized Locale getCurrent() {
        return currentLocale;
    }

    /** Two-letter language code, for example "en". */
    public static String getLanguage() {
        return getCurrent().getLanguage();
    }

    /** Language and country, for example "en_US". */
    public static String getLocaleName() {
        return getCurrent().toString();
    }

    public static char getDecimalSeparator() {
        return DecimalFormatSymbols.getInstance(getCurrent()).getDecimalSeparator();
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(getCurrent()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Time of day in the user's 12 or 24 hour format; an AM/PM marker gets the given text
     * appearance.
     */
    public static SpannableString formatStampTime(Context context, long time, int designatorStyle) {
        String text = android.text.format.DateFormat.getTimeFormat(context).format(new Date(time));
        SpannableString result = new SpannableString(text);
        for (String marker : new DateFormatSymbols(getCurrent()).getAmPmStrings()) {
            // An empty marker is skipped because indexOf("") would return 0 and mark nothing at
            // the start of the text.
            int start = TextUtils.isEmpty(marker) ? -1 : text.indexOf(marker);
            if (start >= 0) {
                result.setSpan(new TextAppearanceSpan(context, designatorStyle), start,
                        start + marker.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only the first marker found gets the span. A 24-hour format contains no marker
                // and stays plain.
                break;
            }
        }
        return result;
    }
}
