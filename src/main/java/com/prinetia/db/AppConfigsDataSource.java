/*
 * Stores named configuration strings as rows of the app_configs table, in the shared database
 * obtained from DatabaseHelper. open must run before addAppConfig or getAppConfig, since both use
 * the database field it sets.
 */
package com.prinetia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AppConfigsDataSource {
    public static final String APP_CONFIGS_TABLE_NAME = "app_configs";
    public static final String APP_CONFIGS_COLUMN_ID = "_id";
    public static final String APP_CONFIGS_COLUMN_NAME = "config_name";
    public static final String APP_CONFIGS_COLUMN_VALUE = "config_value";

    private SQLiteDatabase database;
    private String[] appConfigsColumns = {
            AppConfigsDataSource.APP_CONFIGS_COLUMN_ID,
            AppConfigsDataSource.APP_CONFIGS_COLUMN_NAME,
            AppConfigsDataSource.APP_CONFIGS_COLUMN_VALUE
    };
    private Context context;

    public AppConfigsDataSource(Context context) {
        this.context = context;
    }

    public void open() {
        this.database = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    private ContentValues toContentValues(String configName, String configValue) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(APP_CONFIGS_COLUMN_NAME, configName);
        contentValues.put(APP_CONFIGS_COLUMN_VALUE, configValue);
        return contentValues;
    }

    /**
     * Always inserts a new row; an existing name is not updated, so the same name can end up in
     * several rows.
     */
    public void addAppConfig(String configName, String configValue) {
        ContentValues contentValues = toContentValues(configName, configValue);
        database.insert(APP_CONFIGS_TABLE_NAME, null, contentValues);
    }

    /**
     * Returns the value from the first matching row the query yields, or an empty string when no
     * row has this name.
     */
    public String getAppConfig(String configName) {
        Cursor mCursor = database.query(APP_CONFIGS_TABLE_NAME, appConfigsColumns, APP_CONFIGS_COLUMN_NAME + "=?", new String[] {configName}, null, null, null, null );
        String result = "";
        if(mCursor.moveToFirst()) {
            result = mCursor.getString(mCursor.getColumnIndex(APP_CONFIGS_COLUMN_VALUE));
        }
        mCursor.close();

        return result;
    }

}
