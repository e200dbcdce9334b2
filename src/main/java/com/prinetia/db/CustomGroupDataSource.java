/*
 * Saves and loads CustomGroup objects across two tables: each group is one custom_groups row, and
 * each of its tags is a custom_tags row carrying the group's uuid. Writes go through the
 * toContentValues overloads. Reads turn each group row back into an object with
 * dbRowToCustomGroup, which runs a second query through getCustomTags to collect that group's
 * tags. The database field is null until open is called, so open must come before any other public
 * method.
 */
package com.prinetia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prinetia.model.CustomGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CustomGroupDataSource {
    public static final String CUSTOM_GROUPS_TABLE_NAME = "custom_groups";
    public static final String CUSTOM_GROUPS_COLUMN_ID = "_id";
    public static final String CUSTOM_GROUPS_COLUMN_UUID = "uuid";
    public static final String CUSTOM_GROUPS_COLUMN_TITLE = "title";
    public static final String CUSTOM_GROUPS_COLUMN_CREATED = "created";
    public static final String CUSTOM_GROUPS_COLUMN_FREQUENCY = "frequency";
    public static final String CUSTOM_GROUPS_COLUMN_COLOR = "color";

    public static final String CUSTOM_TAGS_TABLE_NAME = "custom_tags";
    public static final String CUSTOM_TAGS_COLUMN_ID = "_id";
    public static final String CUSTOM_TAGS_COLUMN_UUID = "uuid";
    public static final String CUSTOM_TAGS_COLUMN_TAG = "tag";

    private SQLiteDatabase database;
    private String[] customGroupsColumns = {
            CustomGroupDataSource.CUSTOM_GROUPS_COLUMN_ID,
            CustomGroupDataSource.CUSTOM_GROUPS_COLUMN_UUID,
            CustomGroupDataSource.CUSTOM_GROUPS_COLUMN_TITLE,
            CustomGroupDataSource.CUSTOM_GROUPS_COLUMN_COLOR,
            CustomGroupDataSource.CUSTOM_GROUPS_COLUMN_CREATED,
            CustomGroupDataSource.CUSTOM_GROUPS_COLUMN_FREQUENCY
    };
    private String[] customTagsColumns = {
            CustomGroupDataSource.CUSTOM_TAGS_COLUMN_ID,
            CustomGroupDataSource.CUSTOM_TAGS_COLUMN_UUID,
            CustomGroupDataSource.CUSTOM_TAGS_COLUMN_TAG
    };
    private Context context;

    public CustomGroupDataSource(Context context) {
        this.context = context;
    }

    public void open() {
        this.database = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Created and frequency are written as their toString text; the created text must be in the
     * ISO form stringToDateTime parses, or reading the group back throws.
     */
    private ContentValues toContentValues(CustomGroup customGroup) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(CUSTOM_GROUPS_COLUMN_UUID, customGroup.getUuid());
        contentValues.put(CUSTOM_GROUPS_COLUMN_TITLE, customGroup.getTitle());
        contentValues.put(CUSTOM_GROUPS_COLUMN_CREATED, customGroup.getCreated().toString());
        contentValues.put(CUSTOM_GROUPS_COLUMN_FREQUENCY, customGroup.getFrequency().toString());
        contentValues.put(CUSTOM_GROUPS_COLUMN_COLOR, customGroup.getHexColor());

        return contentValues;
    }

    private ContentValues toContentValues(String uuid, String tag) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CUSTOM_TAGS_COLUMN_UUID, uuid);
        contentValues.put(CUSTOM_TAGS_COLUMN_TAG, tag);
        return contentValues;
    }

    /**
     * Parses with the full ISO date-time format (date, time with milliseconds and an offset) and
     * converts the result to UTC, so a stored +02:00 time comes back as the same instant expressed
     * in UTC.
     */
    private DateTime stringToDateTime(String dateTimeString) {
        DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
        formatter = formatter.withZone(DateTimeZone.UTC);
        DateTime result = formatter.parseDateTime(dateTimeString);
        return result;
    }

    private CustomGroup dbRowToCustomGroup(Cursor cursor) {
        String uuid = cursor.getString(cursor.getColumnIndex(CUSTOM_GROUPS_COLUMN_UUID));
        // Tags come from a separate query on custom_tags for every group row, so listing n groups
        // runs n extra queries.
        List<String> tags = getCustomTags(uuid);
        String title = cursor.getString(cursor.getColumnIndexOrThrow(CUSTOM_GROUPS_COLUMN_TITLE));
        String dt = cursor.getString(cursor.getColumnIndexOrThrow(CUSTOM_GROUPS_COLUMN_CREATED));
        DateTime created = stringToDateTime(dt);
        // The column is declared integer, so when the frequency text written by toContentValues is
        // a whole number SQLite stores it as a number and getInt reads it directly.
        Integer frequency = cursor.getInt(cursor.getColumnIndexOrThrow(CUSTOM_GROUPS_COLUMN_FREQUENCY));
        String color = cursor.getString(cursor.getColumnIndexOrThrow(CUSTOM_GROUPS_COLUMN_COLOR));
        return new CustomGroup(uuid, title, created, frequency, color, tags);
    }

    /**
     * Writes the group row first, then one custom_tags row per tag under the same uuid; a null tag
     * list stores the group alone, and a repeated tag becomes two rows.
     */
    public void addCustomGroup(CustomGroup customGroup) {
        ContentValues contentValues = toContentValues(customGroup);
        database.insert(CUSTOM_GROUPS_TABLE_NAME, null, contentValues);

        if(customGroup.getTags() != null) {
            for(String tag: customGroup.getTags()) {
                database.insert(CUSTOM_TAGS_TABLE_NAME, null, toContentValues(customGroup.getUuid(), tag));
            }
        }
    }

    /**
     * Exact match on the title with SQLite's default case-sensitive comparison, so "Trip" and
     * "trip" count as different titles; true when at least one row matches.
     */
    public boolean isTitleExists(String title) {
        Cursor mCursor = database.query(CUSTOM_GROUPS_TABLE_NAME, customGroupsColumns, CUSTOM_GROUPS_COLUMN_TITLE + "=?", new String[] {title}, null, null, null, null );
        boolean exists = mCursor.moveToFirst();
        mCursor.close();
        return exists;
    }

    /**
     * Returns null when no group has this uuid; the uuid column is unique, so at most one row can
     * match.
     */
    public CustomGroup getCustomGroup(String uuid) {
        Cursor mCursor = database.query(CUSTOM_GROUPS_TABLE_NAME, customGroupsColumns, CUSTOM_GROUPS_COLUMN_UUID + "=?", new String[] {uuid}, null, null, null, null );
        CustomGroup customGroup = null;
        if(mCursor.moveToFirst()) {
            customGroup = dbRowToCustomGroup(mCursor);
        }
        mCursor.close();

        return customGroup;
    }

    /**
     * Reads every group row in whatever order SQLite returns them, since there is no ORDER BY; an
     * empty table gives an empty list.
     */
    public List<CustomGroup> getAllCustomGroups() {
        List<CustomGroup> customGroups = new ArrayList<CustomGroup>();
        Cursor mCursor = database.rawQuery("select * from custom_groups", null);
        CustomGroup customGroup = null;
        while(mCursor.moveToNext()) {
            customGroup = dbRowToCustomGroup(mCursor);
            customGroups.add(customGroup);
        }

        mCursor.close();
        return customGroups;
    }

    private List<String> getCustomTags(String uuid) {
        Cursor mCursor = database.query(CUSTOM_TAGS_TABLE_NAME, customTagsColumns, CUSTOM_TAGS_COLUMN_UUID + "=?", new String[] {uuid}, null, null, null, null );
        List<String> result = new LinkedList<String>();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            String tag = mCursor.getString(mCursor.getColumnIndexOrThrow(CUSTOM_TAGS_COLUMN_TAG));
            result.add(tag);
            mCursor.moveToNext();
        }
        mCursor.close();
        return result;
    }
}
