/*
 * Owns the letstag.db SQLite file at schema version 2 and hands out one shared helper, through
 * which the data source classes get the same writable database. Creating a new database runs
 * onCreate; opening one with an older version runs onUpgrade, which drops and rebuilds the group
 * tables.
 */
package com.prinetia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "letstag.db";
    private static final int DATABASE_VERSION = 2;

    private static DatabaseHelper databaseHelper;

    private static final String CREATE_TAG_FREQUENCY_TABLE = "CREATE TABLE IF NOT EXISTS tag_frequency(_id integer primary key autoincrement, tag text not null, frequency integer);";

    private static final String CREATE_CUSTOM_GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS custom_groups (_id integer PRIMARY KEY AUTOINCREMENT, uuid text UNIQUE NOT NULL, title text NOT NULL, created text NOT NULL, color text NOT NULL, frequency integer); " +
                                                             "CREATE UNIQUE INDEX uuid_group_index ON custom_groups(uuid);";
    /**
     * Tags link to groups by uuid rather than _id, matching how CustomGroupDataSource writes and
     * queries them.
     */
    private static final String CREATE_CUSTOM_TAGS_TABLE = "CREATE TABLE IF NOT EXISTS custom_tags (_id integer PRIMARY KEY AUTOINCREMENT, uuid text NOT NULL, tag text NOT NULL, FOREIGN KEY (uuid) REFERENCES custom_groups(uuid) ON DELETE CASCADE); " +
                                                           "CREATE INDEX uuid_tag_index ON custom_tags(uuid);";

    private static final String CREATE_APP_CONFIGS_TABLE = "CREATE TABLE IF NOT EXISTS app_configs(_id integer primary key autoincrement, config_name text not null, config_value text);";

    /**
     * Lazily creates the single helper on the first call; later calls return it and ignore their
     * context argument.
     */
    public static DatabaseHelper getInstance(Context context) {
        if(databaseHelper == null) {
            databaseHelper = new DatabaseHelper(context);
        }
        return databaseHelper;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * All four statements use IF NOT EXISTS because onUpgrade calls this again while
     * tag_frequency still exists.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TAG_FREQUENCY_TABLE);
        sqLiteDatabase.execSQL(CREATE_CUSTOM_GROUPS_TABLE);
        sqLiteDatabase.execSQL(CREATE_CUSTOM_TAGS_TABLE);
        sqLiteDatabase.execSQL(CREATE_APP_CONFIGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(DatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Only the two group tables are dropped, so tag_frequency and app_configs rows survive an
        // upgrade while all custom groups and their tags are lost.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS custom_groups");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS custom_tags");
        onCreate(sqLiteDatabase);
    }


}
