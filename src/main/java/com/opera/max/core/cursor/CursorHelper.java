/*
 * Reads schema and values from content providers through the app-wide ContentResolver. Callers
 * describe columns by name with an optional default (ColumnSpec), check which of them a URI
 * exposes, then read typed values from a positioned cursor. The probe methods run a full query,
 * pass the cursor to IoUtils.closeQuietly in a finally block and turn an exception into a null,
 * empty or false result instead of throwing.
 */
package com.opera.max.core.cursor;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.opera.max.BoostApplication;
import com.opera.max.util.IoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CursorHelper {
    private static final String LOG_TAG = CursorHelper.class.getSimpleName();

    /**
     * Lets enums or other types supply the provider column name used in lookups and selections.
     */
    public interface ColumnName {
        public String getName();
    }

    /**
     * Returning true keeps the name; listColumnNames treats a null filter as accept-all.
     */
    public interface ColumnFilter {
        public boolean accept(String name);
    }

    public static class ColumnSpec {
        public final ColumnName column;
        public final Object defaultValue;

        public ColumnSpec(ColumnName column, Object defaultValue) {
            this.column = column;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Boxes the current row's value by the type the cursor reports: integers come back as Long,
     * floats as Double, text as String and blobs as byte[]. A column the cursor lacks, or a null
     * field (FIELD_TYPE_NULL falls to default), yields the spec's defaultValue. The cursor must
     * already be positioned on a row.
     */
    public static Object getColumnValue(Cursor cursor, ColumnSpec columnSpec) {
        int index = cursor.getColumnIndex(columnSpec.column.getName());
        if (index < 0) {
            return columnSpec.defaultValue;
        }
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(index);
            default:
                return columnSpec.defaultValue;
        }
    }

    /**
     * Maps every column name of an unprojected query to its index, e.g. {_id=0, slot=1}; returns
     * null when the query yields no cursor or throws.
     */
    private static Map getColumnIndexMap(Uri uri) {
        ContentResolver contentResolver = BoostApplication.getAppContext().getContentResolver();
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(uri, null, null, null, null);

            if (cursor != null) {
                int columnCount = cursor.getColumnCount();
                Map map = new HashMap(columnCount);
                for (int i = 0; i < columnCount; i++) {
                    map.put(cursor.getColumnName(i), i);
                }
                return map;
            }
        } catch (Exception e) {
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        return null;
    }

    /**
     * Keeps the names of the specs the URI really has, in the caller's order, so the result can be
     * used as a projection. Duplicate specs stay duplicated, and null means the schema could not
     * be read.
     */
    public static String[] filterExistingColumns(Uri uri, List<ColumnSpec> columns) {
        Map columnIndexMap = getColumnIndexMap(uri);
        if (columnIndexMap == null)
            return null;

        List<String> existing = new LinkedList<String>();
        for (int i = 0, count = columns.size(); i < count; i++) {
            String name = columns.get(i).column.getName();
            if (columnIndexMap.get(name) != null) {
                existing.add(name);
            }
        }

        return existing.toArray(new String[existing.size()]);
    }

    public static boolean hasColumn(String loggingTag, Uri uri, ColumnName column) {
        ContentResolver contentResolver = BoostApplication.getAppContext().getContentResolver();
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(uri, null, null, null, null);
            // A null cursor throws here and lands in the catch, so an unreachable provider also
            // yields false.
            return cursor.getColumnIndex(column.getName()) >= 0;
        } catch (Exception e) {
            return false;
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    public static List<String> listColumnNames(String loggingTag, Uri uri, ColumnFilter filter) {
        Cursor cursor = null;
        List<String> columnNames = new ArrayList<String>();
        ContentResolver contentResolver = BoostApplication.getAppContext().getContentResolver();

        try {
            cursor = contentResolver.query(uri, null, null, null, null);
            // Column names are listed only when the query returns at least one row; an empty table
            // gives an empty list, as a failed query does.
            if (cursor == null || !cursor.moveToFirst()) {
                return columnNames;
            }

            String[] rawColumnNames = cursor.getColumnNames();
            if (rawColumnNames != null) {
                for (String name : rawColumnNames) {
                    if (filter == null || filter.accept(name)) {
                        columnNames.add(name);
                    }
                }
            }
        } catch (Exception e) {
            return columnNames;
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        return columnNames;
    }

    public static boolean hasMatchingRow(String loggingTag, Uri uri, String[] idColumns,
            ColumnName aclColumn, Object aclValue) {
        // Matches rows whose column equals aclValue, which is bound as text through
        // String.valueOf, so a null value binds the string "null".
        String selection = "(" + aclColumn.getName() + "=?)";
        ContentResolver contentResolver = BoostApplication.getAppContext().getContentResolver();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, idColumns, selection,
                    new String[] { String.valueOf(aclValue) }, null);
            // True as soon as one matching row exists; the projection only limits what is fetched.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            return false;
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }
}
