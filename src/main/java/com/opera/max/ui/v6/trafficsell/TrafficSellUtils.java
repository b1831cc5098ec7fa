/*
 * Static helpers shared by the sell screens. The contact readers take numbers from the contacts
 * provider and pass them through normalizePhone, which keeps only a trailing 11-digit number
 * starting with 1; readContacts also spaces them with formatPhone. Other helpers format money
 * amounts, hide the soft keyboard, show a single tagged dialog and size dialogs from the screen.
 * The get*ResId methods look resources up by name in the application's own package.
 */
package com.opera.max.ui.v6.trafficsell;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.opera.max.BoostApplication;
import com.opera.max.util.DeviceInfo;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TrafficSellUtils {


    /**
     * The column order here fixes the indexes that readContacts uses: 0 is the display name and 1
     * is the number.
     */
    private static final String[] contactColumns = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    /**
     * Compiled on first use by normalizePhone and reused afterwards.
     */
    private static Pattern phonePattern;

    /**
     * Lists every phone row whose number normalizes to a match, as a HistoryItem of display name
     * and spaced number. For example, "+86 130 0000 0000" becomes "13000000000" and then "130 0000
     * 0000". Any exception ends the scan and returns the rows gathered so far, and a null cursor
     * gives an empty list.
     */
    public static List readContacts(Context context) {

        Cursor cursor = null;
        List list = new ArrayList();
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactColumns, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                String phone = normalizePhone(cursor.getString(1));
                phone = formatPhone(phone);

                if (!TextUtils.isEmpty(phone)) {
                    String displayName = cursor.getString(0);
                    HistoryItem info = new HistoryItem(displayName, phone);
                    list.add(info);
                }

            }
        } catch (IllegalStateException e) {
        } catch (Exception e) {
        } finally {
            // close is wrapped because cursor is still null when the query threw before assignment
            // or returned null.
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }

        return list;
    }

    /**
     * Strips spaces and keeps the 11 digits at the very end, provided they start with 1. Null,
     * empty or non-matching input gives an empty string. For example, "+8613000000000" gives
     * "13000000000" and "12345" gives "".
     */
    public static String normalizePhone(String phoneNumber) {

        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }

        phoneNumber = phoneNumber.replace(" ", "");

        if (phonePattern == null) {
            phonePattern = Pattern.compile("1[0-9]{10}$");
        }

        Matcher matcher = phonePattern.matcher(phoneNumber);

        // find, rather than a whole-string match, lets a prefix such as a country code come before
        // the number.
        if (matcher.find()) {
            phoneNumber = matcher.group(0);
        } else {
            phoneNumber = "";
        }

        return phoneNumber;
    }

    /**
     * Reads the first row behind a contact uri. When HAS_PHONE_NUMBER is "1", it collects that
     * contact's numbers from the phone table, normalized but not spaced. Returns null for a null
     * uri, a null cursor or an empty result. An exception after the name is read returns the
     * contact with the phones gathered so far.
     */
    public static ContactInfo queryContact(Uri uri, Activity mContext) {

        ContactInfo contact = null;
        if (uri == null) {
            return contact;
        }

        Cursor cursor = null;
        Cursor phones = null;
        try {
            cursor = mContext.managedQuery(uri, null, null, null, null);

            if (cursor == null) {
                return contact;
            }

            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                contact = new ContactInfo(name);

                if (hasPhoneNumber.equalsIgnoreCase("1")) {

                    String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id;

                    phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, null, null);

                    while (phones.moveToNext()) {
                        String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phone = normalizePhone(phone);
                        if (!TextUtils.isEmpty(phone)) {
                            contact.addPhone(phone);
                        }
                    }

                }

            }

        } catch (Exception e) {
        } finally {
            try {
                phones.close();
            } catch (Exception e) {
            }

            try {
                // managedQuery hands the cursor to the activity, so it is released from the
                // activity's management before being closed here.
                mContext.stopManagingCursor(cursor);
                cursor.close();
            } catch (Exception e) {
            }

        }

        return contact;
    }

    /**
     * Puts ¥ in front of formatNumber's output; for example, 1234.5 gives "¥1,234.5" under an
     * English locale.
     */
    public static CharSequence formatYen(double yen) {
        return "¥" + formatNumber(yen);
    }
    public static CharSequence formatYuan(double yen){
        return formatNumber(yen) + "元";
    }

    /**
     * Uses the default-locale NumberFormat with up to two decimals and none forced, so 10.0 gives
     * "10" and 3.456 gives "3.46".
     */
    private static CharSequence formatNumber(double yen) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(0);

        return format.format(yen);
    }

    /**
     * Removes spaces, then groups the characters as 3, 4 and the rest. "13000000000" gives "130
     * 0000 0000", "12345" gives "123 45", and three or fewer characters are returned as they are.
     * The argument must not be null.
     */
    public static String formatPhone(String phone) {

        phone = phone.replace(" ", "");

        if (phone.length() > 3) {
            if (phone.length() > 3 && phone.length() <= 7) {
                phone = String.format("%s %s", phone.substring(0, 3), phone.substring(3, phone.length()));
            } else {
                phone = String.format("%s %s %s", phone.substring(0, 3), phone.substring(3, 7), phone.substring(7, phone.length()));
            }

        }

        return phone;
    }

    /**
     * True when normalizePhone finds a number, so spaces and a leading prefix are allowed.
     */
    public static boolean hasPhoneNumber(String phoneNumber) {
        return !TextUtils.isEmpty(normalizePhone(phoneNumber));
    }

    /**
     * Does nothing when no view in the activity has focus, since the window token comes from the
     * focused view.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);

        if (activity.getCurrentFocus() != null) {
            manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Removes any fragment already tagged "dialog" in the same transaction that show commits, so
     * the new dialog takes the place of the old one. A null manager does nothing.
     */
    public static void showDialog(FragmentManager fragmentManager, DialogFragment dialog) {
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            String tag = "dialog";

            Fragment prev = fragmentManager.findFragmentByTag(tag);

            if (prev != null) {
                transaction.remove(prev);
            }

            dialog.show(transaction, tag);
        }
    }

    /**
     * 90% of the shorter screen side; for example, a 1080 by 1920 screen gives 972.
     */
    public static int getDialogWidth() {
        int edge = Math.min(DeviceInfo.getScreenWidth(),DeviceInfo.getScreenHeight());


        return (int) (edge * 0.9f);
    }


    /**
     * A contact name plus the normalized numbers that queryContact adds to it; the list starts
     * empty.
     */
    public static class ContactInfo {
        public final String name;
        public final List phones;

        public ContactInfo(String name) {
            this.name = name;
            phones = new ArrayList();
        }

        public void addPhone(String phone) {
            phones.add(phone);
        }
    }

    /**
     * Emptiness check that accepts null, used for fetched order lists and adapter input.
     */
    public static boolean isListEmpty(List list) {
        return list == null || list.size() == 0;
    }

    /**
     * Each get*ResId method looks up a resource of one type by name in the app's own package
     * through getIdentifier, which returns 0 when no such resource exists.
     */
    public static int getIdResId(String name){
        Context context = BoostApplication.getAppContext();
        return context.getResources().getIdentifier(name,"id",context.getPackageName());
    }

    public static int getStringResId(String name){
        Context context = BoostApplication.getAppContext();
        return context.getResources().getIdentifier(name,"string",context.getPackageName());
    }

    public static int getColorResId(String name){
        Context context = BoostApplication.getAppContext();
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }
    public static int getDrawableResId(String name){
        Context context = BoostApplication.getAppContext();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
    public static int getAnimResId(String name){
        Context context = BoostApplication.getAppContext();
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }
    public static int getLayoutResId(String name){
        Context context = BoostApplication.getAppContext();
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getDimenResId(String name){
        Context context = BoostApplication.getAppContext();
        return context.getResources().getIdentifier(name, "dimen", context.getPackageName());
    }
    public static int getRawResId(String name){
        Context context = BoostApplication.getAppContext();
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

}
