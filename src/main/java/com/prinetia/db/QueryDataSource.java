/*
 * Keeps a count per search tag in the tag_frequency table and answers suggestion lookups from
 * those counts. updateTag reads the current row through getQuery and then inserts it or increments
 * it. getTopQueries and getQueriesByPrefix return the tags with the highest counts first. open
 * must be called first to set the shared database.
 */
package com.prinetia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prinetia.model.Query;

import java.util.LinkedList;
import java.util.List;

public class QueryDataSource {

    public static final String TABLE_TAG_FREQUENCY = "tag_frequency";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_FREQUENCY = "frequency";

    private SQLiteDatabase database;
    private String[] allColumns = {COLUMN_ID, COLUMN_TAG, COLUMN_FREQUENCY};
    private Context context;

    public QueryDataSource(Context context) {
        this.context = context;
    }

    public void open() {
        this.database = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Always returns a Query carrying the tag; id and frequency are set only when a row exists,
     * and updateTag takes a frequency of 0 to mean no row.
     */
    private Query getQuery(String tag) throws SQLException {
        // The distinct flag (true) removes duplicate rows from the result; only the first row is
        // read anyway.
        Cursor mCursor = database.query(true, TABLE_TAG_FREQUENCY, allColumns, COLUMN_TAG + "=?", new String[] {tag}, null, null, null, null);
        Query query = new Query();
        query.setTag(tag);
        if(mCursor.moveToFirst()){
            query.setId(mCursor.getLong(mCursor.getColumnIndexOrThrow(COLUMN_ID)));
            query.setFrequency(mCursor.getInt(mCursor.getColumnIndexOrThrow(COLUMN_FREQUENCY)));
        }
        mCursor.close();
        return query;
    }

    public void updateTag(String tag) {
        Query query = getQuery(tag);
        Log.w(QueryDataSource.class.getName(), String.format("Query: %s, frequency: %d", query.getTag(), query.getFrequency()));
        ContentValues values = new ContentValues();
        // A new tag starts at 1. Otherwise the stored count goes up by one, so a stored count of 2 is
        // written back as 3.
        if(query.getFrequency() == 0) {// create new record in database
            values.put(COLUMN_TAG, tag);
            values.put(COLUMN_FREQUENCY, 1);
            database.insert(TABLE_TAG_FREQUENCY, null, values);
        } else { // update existing row
            values.put(COLUMN_TAG, tag);
            values.put(COLUMN_FREQUENCY, query.getFrequency() + 1);
            // Matches by the _id read in getQuery, so only that one row is updated.
            database.update(TABLE_TAG_FREQUENCY, values, QueryDataSource.COLUMN_ID + " = ?", new String[]{String.valueOf(query.getId())});
        }
    }

    /**
     * Returns at most number tags, highest frequency first; with number 5 and three stored tags,
     * all three come back.
     */
    public List<String> getTopQueries(int number) throws SQLException {
        Cursor cursor = database.query(TABLE_TAG_FREQUENCY, allColumns, null, null, null, null, COLUMN_FREQUENCY + " DESC", String.valueOf(number));
        List<String> result = new LinkedList<String>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            String tag = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TAG));
            result.add(tag);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public List<String> getQueriesByPrefix(String input) throws SQLException {
        // LIKE in SQLite ignores ASCII case by default, so the prefix ca matches Cat and car; at
        // most three tags come back, most frequent first.
        String query = "SELECT * FROM " + TABLE_TAG_FREQUENCY + " WHERE " + COLUMN_TAG + " LIKE ? " + "ORDER BY " + COLUMN_FREQUENCY + " DESC LIMIT 3";
        // The % is appended to the bound argument rather than to the SQL text, turning the input
        // into a prefix pattern.
        Cursor cursor = database.rawQuery(query, new String[] {input + "%"});
        List<String> result = new LinkedList<String>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            String tag = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TAG));
            result.add(tag);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

}
