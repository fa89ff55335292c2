/*
 * Keeps string settings as key/value rows in the setting table, one row per key. getValue returns
 * the stored value or empty, and setValue reads the current value first to decide between
 * updating, inserting or doing nothing.
 */
package com.welvanex.servicedigitaal.bulk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvanex.servicedigitaal.bulk.util.Optional;

public class SettingDao {

    private static final String TABLE_NAME = "setting";
    private static final String COLUMN_NAME_KEY = "key";
    private static final String COLUMN_NAME_VALUE = "value";

    static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME +
                    " (" + COLUMN_NAME_KEY + " TEXT PRIMARY KEY," + COLUMN_NAME_VALUE + " TEXT)";

    public Optional<String> getValue(SQLiteDatabase db, String key) {
        String[] projection = {
                COLUMN_NAME_VALUE
        };
        String selection = COLUMN_NAME_KEY + " LIKE ?";
        String[] selectionArgs = {key};
        // One row is enough because key is the primary key.
        String limit = "1";

        Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null, limit);

        Optional<String> result = Optional.empty();
        // A row whose value is NULL also yields an empty result.
        if (c.moveToNext()) result = Optional.ofNullable(c.getString(0));

        c.close();

        return result;
    }

    public void setValue(SQLiteDatabase db, String key, String value) {
        Optional<String> currentValue = getValue(db, key);

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_VALUE, value);

        // Example: with "ABC" stored, setting "ABC" writes nothing, setting "XYZ" updates the row,
        // and with no row at all a new one is inserted.
        if (currentValue.isPresent() && !currentValue.get().equals(value)) {
            String selection = COLUMN_NAME_KEY + " LIKE ?";
            String[] selectionArgs = {key};
            db.update(TABLE_NAME, values, selection, selectionArgs);
        } else if (!currentValue.isPresent()) {
            // The key is only added for the insert; the update finds its row through the
            // selection.
            values.put(COLUMN_NAME_KEY, key);
            db.insert(TABLE_NAME, null, values);
        }
    }
}
