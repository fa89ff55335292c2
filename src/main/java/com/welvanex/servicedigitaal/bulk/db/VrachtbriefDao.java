/*
 * Persists waybill headers in the vrachtbrief table, one row per hash. save inserts a row, getAll
 * lists every waybill newest first by datetime, find loads one by hash and remove deletes one.
 * Both readers build objects through toVrachtbrief, so their projections must keep the same column
 * order as its indexes. Sender and receiver are each flattened into an address and a place column
 * and rebuilt as SimpleAddress on read; the rits of a waybill are stored separately by RitDao
 * under the same hash.
 */
package com.welvanex.servicedigitaal.bulk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvanex.servicedigitaal.bulk.model.Vrachtbrief;
import com.welvanex.servicedigitaal.bulk.util.Optional;

import java.util.ArrayList;
import java.util.List;

public class VrachtbriefDao {

    private static final String TABLE_NAME = "vrachtbrief";
    private static final String COLUMN_NAME_HASH = "hash";
    private static final String COLUMN_NAME_DATETIME = "datetime";
    private static final String COLUMN_NAME_KLANTCODE = "klantcode";
    private static final String COLUMN_NAME_VRACHTBRIEFCODE = "vrachtbriefcode";
    private static final String COLUMN_NAME_AFZENDER_ADRES = "afzender_adres";
    private static final String COLUMN_NAME_AFZENDER_PLAATS = "afzender_plaats";
    private static final String COLUMN_NAME_ONTVANGER_ADRES = "ontvanger_adres";
    private static final String COLUMN_NAME_ONTVANGER_PLAATS = "ontvanger_plaats";
    private static final String COLUMN_NAME_CATEGORIE = "categorie";
    private static final String COLUMN_NAME_EENHEID = "eenheid";

    static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_NAME_HASH + " TEXT PRIMARY KEY," +
                    COLUMN_NAME_DATETIME + " INTEGER," +
                    COLUMN_NAME_KLANTCODE + " TEXT," +
                    COLUMN_NAME_VRACHTBRIEFCODE + " TEXT," +
                    COLUMN_NAME_AFZENDER_ADRES + " TEXT," +
                    COLUMN_NAME_AFZENDER_PLAATS + " TEXT," +
                    COLUMN_NAME_ONTVANGER_ADRES + " TEXT," +
                    COLUMN_NAME_ONTVANGER_PLAATS + " TEXT," +
                    COLUMN_NAME_CATEGORIE + " TEXT," +
                    COLUMN_NAME_EENHEID + " TEXT" +
                    ")";

    /**
     * Insert only: a hash that is already stored hits the primary key, and SQLiteDatabase.insert
     * reports that by returning -1 rather than throwing, so the existing row stays as it was.
     */
    public void save(SQLiteDatabase db, Vrachtbrief vrachtbrief) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_HASH, vrachtbrief.hash);
        // Read back with getLong and used as the sort key in getAll.
        values.put(COLUMN_NAME_DATETIME, vrachtbrief.dateTime);
        values.put(COLUMN_NAME_KLANTCODE, vrachtbrief.klantcode);
        values.put(COLUMN_NAME_VRACHTBRIEFCODE, vrachtbrief.vrachtbriefcode);
        values.put(COLUMN_NAME_AFZENDER_ADRES, vrachtbrief.afzender.adres);
        values.put(COLUMN_NAME_AFZENDER_PLAATS, vrachtbrief.afzender.plaats);
        values.put(COLUMN_NAME_ONTVANGER_ADRES, vrachtbrief.ontvanger.adres);
        values.put(COLUMN_NAME_ONTVANGER_PLAATS, vrachtbrief.ontvanger.plaats);
        values.put(COLUMN_NAME_CATEGORIE, vrachtbrief.categorie);
        values.put(COLUMN_NAME_EENHEID, vrachtbrief.eenheid);

        db.insert(TABLE_NAME, null, values);
    }

    public List<Vrachtbrief> getAll(SQLiteDatabase db) {
        // Ten columns, read by indexes 0 to 9 in toVrachtbrief; the trailing comma is allowed in a
        // Java array initializer.
        String[] projection = {
                COLUMN_NAME_HASH,
                COLUMN_NAME_DATETIME,
                COLUMN_NAME_KLANTCODE,
                COLUMN_NAME_VRACHTBRIEFCODE,
                COLUMN_NAME_AFZENDER_ADRES,
                COLUMN_NAME_AFZENDER_PLAATS,
                COLUMN_NAME_ONTVANGER_ADRES,
                COLUMN_NAME_ONTVANGER_PLAATS,
                COLUMN_NAME_CATEGORIE,
                COLUMN_NAME_EENHEID,
        };
        // Highest datetime first, so a waybill with datetime 200 is listed before one with 100.
        String sortOrder = COLUMN_NAME_DATETIME + " DESC";

        Cursor c = db.query(TABLE_NAME, projection, null, null, null, null, sortOrder, null);

        List<Vrachtbrief> result = new ArrayList<Vrachtbrief>();

        while (c.moveToNext()) {
            result.add(toVrachtbrief(c));
        }

        c.close();

        return result;
    }

    public Optional<Vrachtbrief> find(SQLiteDatabase db, String hash) {
        String[] projection = {
                COLUMN_NAME_HASH,
                COLUMN_NAME_DATETIME,
                COLUMN_NAME_KLANTCODE,
                COLUMN_NAME_VRACHTBRIEFCODE,
                COLUMN_NAME_AFZENDER_ADRES,
                COLUMN_NAME_AFZENDER_PLAATS,
                COLUMN_NAME_ONTVANGER_ADRES,
                COLUMN_NAME_ONTVANGER_PLAATS,
                COLUMN_NAME_CATEGORIE,
                COLUMN_NAME_EENHEID,
        };
        // Matching follows SQLite LIKE, which ignores ASCII case.
        String selection = COLUMN_NAME_HASH + " LIKE ?";
        String[] selectionArgs = {hash};
        // One row is enough because hash is the primary key.
        String limit = "1";

        Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null, limit);

        Optional<Vrachtbrief> result = Optional.empty();
        // toVrachtbrief always returns a new object, so the result is present whenever a row
        // matched.
        if (c.moveToNext()) result = Optional.ofNullable(toVrachtbrief(c));

        c.close();

        return result;
    }

    /**
     * Removes only the header row; the waybill's rits need a separate RitDao.remove call with the
     * same hash.
     */
    public void remove(SQLiteDatabase db, String hash) {
        String selection = COLUMN_NAME_HASH + " LIKE ?";
        String[] selectionArgs = {hash};
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Constructor arguments follow the projection order: hash, datetime, both codes, sender,
     * receiver, categorie and eenheid.
     */
    private Vrachtbrief toVrachtbrief(Cursor c) {
        return new Vrachtbrief(
                c.getString(0),
                c.getLong(1),
                c.getString(2),
                c.getString(3),
                new Vrachtbrief.SimpleAddress(c.getString(4), c.getString(5)),
                new Vrachtbrief.SimpleAddress(c.getString(6), c.getString(7)),
                c.getString(8),
                c.getString(9)
        );
    }
}
