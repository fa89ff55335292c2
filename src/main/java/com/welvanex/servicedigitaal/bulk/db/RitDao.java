/*
 * Stores the rits of one waybill in the rit table, keyed by the waybill hash plus the rit's
 * position. saveAll replaces the whole list for a hash by deleting its rows and inserting every
 * rit with its list index as ritnr; getAll reads them back sorted by ritnr, so list order survives
 * the round trip. Absent optional values are stored as NULL and come back as empty Optionals. Rits
 * marked as deleted stay as rows with the verwijderd flag set instead of being removed.
 */
package com.welvanex.servicedigitaal.bulk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvanex.servicedigitaal.bulk.model.Rit;
import com.welvanex.servicedigitaal.bulk.util.Optional;

import java.util.ArrayList;
import java.util.List;

public class RitDao {

    private static final String TABLE_NAME = "rit";
    private static final String COLUMN_NAME_HASH = "hash";
    private static final String COLUMN_NAME_INDEX = "ritnr";
    private static final String COLUMN_NAME_LAADDATUM = "laaddatum";
    private static final String COLUMN_NAME_LAADTIJD = "laadtijd";
    private static final String COLUMN_NAME_LAADLATITUDE = "laadlatitude";
    private static final String COLUMN_NAME_LAADLONGITUDE = "laadlongitude";
    private static final String COLUMN_NAME_LAADACCURACY = "laadaccuracy";
    private static final String COLUMN_NAME_LOSDATUM = "losdatum";
    private static final String COLUMN_NAME_LOSTIJD = "lostijd";
    private static final String COLUMN_NAME_LOSLATITUDE = "loslatitude";
    private static final String COLUMN_NAME_LOSLONGITUDE = "loslongitude";
    private static final String COLUMN_NAME_LOSACCURACY = "losaccuracy";
    private static final String COLUMN_NAME_HOEVEELHEID = "hoeveelheid";
    private static final String COLUMN_NAME_NOTITIE = "notitie";
    private static final String COLUMN_NAME_LAATSTE = "laatste";
    private static final String COLUMN_NAME_VERWIJDERD = "verwijderd";

    /**
     * The composite key allows each position at most once per waybill hash.
     */
    static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_NAME_HASH + " TEXT," +
                    COLUMN_NAME_INDEX + " INTEGER," +
                    COLUMN_NAME_LAADDATUM + " TEXT," +
                    COLUMN_NAME_LAADTIJD + " TEXT," +
                    COLUMN_NAME_LAADLATITUDE + " REAL," +
                    COLUMN_NAME_LAADLONGITUDE + " REAL," +
                    COLUMN_NAME_LAADACCURACY + " REAL," +
                    COLUMN_NAME_LOSDATUM + " TEXT," +
                    COLUMN_NAME_LOSTIJD + " TEXT," +
                    COLUMN_NAME_LOSLATITUDE + " REAL," +
                    COLUMN_NAME_LOSLONGITUDE + " REAL," +
                    COLUMN_NAME_LOSACCURACY + " REAL," +
                    COLUMN_NAME_HOEVEELHEID + " REAL," +
                    COLUMN_NAME_NOTITIE + " TEXT," +
                    COLUMN_NAME_LAATSTE + " INTEGER," +
                    COLUMN_NAME_VERWIJDERD + " INTEGER," +
                    "PRIMARY KEY(" + COLUMN_NAME_HASH + ", " + COLUMN_NAME_INDEX + ")" +
                    ");";

    public void saveAll(SQLiteDatabase db, String hash, List<Rit> ritten) {
        // Deleting first keeps a shorter list from leaving old rows behind, and prevents key
        // conflicts on re-insert; saving 3 rits over 5 stored ones leaves only ritnr 0 to 2.
        remove(db, hash);

        for (int index = 0; index < ritten.size(); index++) {
            Rit rit = ritten.get(index);

            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_HASH, hash);
            // The stored index is the position in the list passed in, counting deleted rits too,
            // which is what keeps RitAdapter's full-list indexes stable after a reload.
            values.put(COLUMN_NAME_INDEX, index);

            values.put(COLUMN_NAME_LAADDATUM, rit.getLaadDatum());
            values.put(COLUMN_NAME_LAADTIJD, rit.getLaadTijd());
            putOptionalDouble(values, COLUMN_NAME_LAADLATITUDE, rit.getLaadLatitude());
            putOptionalDouble(values, COLUMN_NAME_LAADLONGITUDE, rit.getLaadLongitude());
            putOptionalDouble(values, COLUMN_NAME_LAADACCURACY, rit.getLaadAccuracy());

            putOptionalString(values, COLUMN_NAME_LOSDATUM, rit.getLosDatum());
            putOptionalString(values, COLUMN_NAME_LOSTIJD, rit.getLosTijd());
            putOptionalDouble(values, COLUMN_NAME_LOSLATITUDE, rit.getLosLatitude());
            putOptionalDouble(values, COLUMN_NAME_LOSLONGITUDE, rit.getLosLongitude());
            putOptionalDouble(values, COLUMN_NAME_LOSACCURACY, rit.getLosAccuracy());

            putOptionalDouble(values, COLUMN_NAME_HOEVEELHEID, rit.getHoeveelheid());
            putOptionalString(values, COLUMN_NAME_NOTITIE, rit.getNotitie());
            // SQLite has no boolean type, so flags are stored as 1 or 0 and read back by comparing
            // with 1.
            values.put(COLUMN_NAME_LAATSTE, (rit.isLaatste() ? 1 : 0));
            values.put(COLUMN_NAME_VERWIJDERD, (rit.isVerwijderd() ? 1 : 0));

            db.insert(TABLE_NAME, null, values);
        }
    }

    private void putOptionalDouble(ContentValues values, String columnName, Optional<Double> value) {
        // An absent value leaves the column out of the insert, so it is stored as NULL.
        if (value.isPresent()) values.put(columnName, value.get());
    }

    private void putOptionalString(ContentValues values, String columnName, Optional<String> value) {
        if (value.isPresent()) values.put(columnName, value.get());
    }

    public List<Rit> getAll(SQLiteDatabase db, String hash) {
        List<Rit> result = new ArrayList<Rit>();

        // Order must match the fixed indexes 0 to 13 used in toRit; hash and ritnr are not read
        // back.
        String[] projection = {
                COLUMN_NAME_LAADDATUM,
                COLUMN_NAME_LAADTIJD,
                COLUMN_NAME_LAADLATITUDE,
                COLUMN_NAME_LAADLONGITUDE,
                COLUMN_NAME_LAADACCURACY,
                COLUMN_NAME_LOSDATUM,
                COLUMN_NAME_LOSTIJD,
                COLUMN_NAME_LOSLATITUDE,
                COLUMN_NAME_LOSLONGITUDE,
                COLUMN_NAME_LOSACCURACY,
                COLUMN_NAME_HOEVEELHEID,
                COLUMN_NAME_NOTITIE,
                COLUMN_NAME_LAATSTE,
                COLUMN_NAME_VERWIJDERD
        };
        // Matching follows SQLite LIKE, which ignores ASCII case.
        String selection = COLUMN_NAME_HASH + " LIKE ?";
        String[] selectionArgs = {hash};
        // Ascending ritnr restores the order in which saveAll received the list.
        String sortOrder = COLUMN_NAME_INDEX + " ASC";

        Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, null);

        while (c.moveToNext()) result.add(toRit(c));

        c.close();

        return result;
    }

    /**
     * Each column index follows the projection in getAll; the load date and time are read as plain
     * strings, all other optional fields through Optional.
     */
    private Rit toRit(Cursor c) {
        return new Rit(
                c.getString(0),
                c.getString(1),
                getOptionalDouble(c, 2),
                getOptionalDouble(c, 3),
                getOptionalDouble(c, 4),
                Optional.ofNullable(c.getString(5)),
                Optional.ofNullable(c.getString(6)),
                getOptionalDouble(c, 7),
                getOptionalDouble(c, 8),
                getOptionalDouble(c, 9),
                getOptionalDouble(c, 10),
                Optional.ofNullable(c.getString(11)),
                (c.getInt(12) == 1),
                (c.getInt(13) == 1)
        );
    }

    /**
     * Example: a NULL laadlatitude gives an empty Optional, while a stored 0.0 gives an Optional
     * holding 0.0.
     */
    private Optional<Double> getOptionalDouble(Cursor c, int index) {
        // getDouble returns 0 for NULL columns, so check for NULL first
        return Optional.ofNullable(c.isNull(index) ? null : Double.valueOf(c.getDouble(index)));
    }

    /**
     * Deletes every rit row of the waybill; saveAll calls it before re-inserting.
     */
    public void remove(SQLiteDatabase db, String hash) {
        String selection = COLUMN_NAME_HASH + " LIKE ?";
        String[] selectionArgs = {hash};
        db.delete(TABLE_NAME, selection, selectionArgs);
    }
}
