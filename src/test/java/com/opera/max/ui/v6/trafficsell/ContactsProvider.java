package com.opera.max.ui.v6.trafficsell;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's contacts: 1 Han Meimei with one mobile number, 2 Li Lei with two and a landline. It
 * answers a contact by its URI, and phone rows, all or those of one contact_id.
 */
public class ContactsProvider extends ContentProvider {
    /**
     * Each row is contact_id, display name and number, in the order of the phone columns below.
     * The row order is the order in which a contact's numbers come back.
     */
    private static final Object[][] PHONES = {
            {1L, "Han Meimei", "+86 139 1234 5678"},
            {2L, "Li Lei", "13600001111"},
            {2L, "Li Lei", "010 6552 9988"},
            {2L, "Li Lei", "186 1234 5678"}};

    static void install() {
        // Registered under the contacts authority, so the app's contact queries reach this class
        // instead of the system's.
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A contact URI ends in the contact id, as in ".../contacts/2". Any other path is taken as
        // a phone query.
        if (uri.getPath().startsWith("/contacts/")) {
            long id = Long.parseLong(uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (Object[] phone : PHONES) {
                // phone[0] is a Long and id is boxed to Long, so equals compares the values. Only
                // the first row for an id gives its name.
                if (phone[0].equals(id)) {
                    cursor.addRow(new Object[] {id, phone[1], "1"});
                    break;
                }
            }
            return cursor;
        }
        String[] columns = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        // Only a selection of the form "contact_id=N" is understood: the column and "=" are cut
        // out and the rest is compared as text. A "?" placeholder is not filled from
        // selectionArgs, so it matches no row.
        String only = selection == null ? null : selection.replace(columns[0] + "=", "").trim();
        for (Object[] phone : PHONES) {
            if (only == null || phone[0].toString().equals(only)) {
                cursor.addRow(phone);
            }
        }
        // A null projection returns every column as stored, with ids still as Long.
        if (projection == null) {
            return cursor;
        }
        MatrixCursor projected = new MatrixCursor(projection);
        while (cursor.moveToNext()) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Every column is read as a string, so the contact id comes back as text, for
                // example "2". An unknown column name throws.
                row[i] = cursor.getString(cursor.getColumnIndexOrThrow(projection[i]));
            }
            projected.addRow(row);
        }
        return projected;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
