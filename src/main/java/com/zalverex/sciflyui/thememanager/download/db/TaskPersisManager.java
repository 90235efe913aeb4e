/*
 * Stores download tasks as rows of the single table defined by UpgradeTaskDBHelper and maps them
 * to and from TaskModel. A writable database is opened once in the constructor and used for
 * inserts, updates and deletes, while the two query methods ask the helper for a readable one.
 * Every read goes through convertCursorToUpgradeTask, and updateUpgradeTask writes back all
 * columns but the id. A model that is loaded, changed and updated therefore replaces its row
 * whole.
 */
package com.zalverex.sciflyui.thememanager.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalverex.sciflyui.thememanager.task.TaskModel;

/**
 * TaskPersisManager.
 */
public class TaskPersisManager {
    private static final String TAG = "ThemeSample";

    private UpgradeTaskDBHelper upgradeHelper = null;

    /**
     * Opened eagerly, so constructing this class creates the database file, and runs the helper's
     * onCreate, when the file does not exist yet.
     */
    private SQLiteDatabase db = null;

    public TaskPersisManager(Context context) {
        upgradeHelper = new UpgradeTaskDBHelper(context);
        db = upgradeHelper.getWritableDatabase();
    }

    /**
     * Create upgrade task, or return the id of an existing one with the same
     * name and version.
     * 
     * @param contentValues:
     *            the values of the new upgradeTask
     */
    public long createUpgradeTask(ContentValues contentValues) {
        // -2 marks an exception, distinct from the -1 that SQLiteDatabase.insert returns when the
        // insert fails.
        long result = -2;
        Cursor c = null;
        try {
            // Looking up name and version first matches the table's UNIQUE(taskName,
            // moduleVersion) constraint. A second request for the same theme version therefore
            // gets the stored id instead of a failed insert.
            String sql = "select "
                    + UpgradeTaskDBHelper.TASK_ID
                    + " from "
                    + UpgradeTaskDBHelper.TABLE_UPGRADETASK
                    + " where "
                    + UpgradeTaskDBHelper.TASK_NAME
                    + "=? and "
                    + UpgradeTaskDBHelper.TASK_MODULE_VERSION + "=?";
            String[] selectionArgs = new String[] {
                    (String) contentValues.get(UpgradeTaskDBHelper.TASK_NAME),
                    String.valueOf(contentValues
                            .get(UpgradeTaskDBHelper.TASK_MODULE_VERSION)) };
            // The name and version are bound as arguments rather than concatenated, so titles
            // containing quotes still match.
            c = db.rawQuery(sql, selectionArgs);
            if (c != null && c.moveToFirst()) {
                result = c.getLong(0);
            } else {
                result = db.insert(UpgradeTaskDBHelper.TABLE_UPGRADETASK, null,
                        contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * Load upgrade task by id.
     * 
     * @param taskid:
     *            the id need to be load
     */
    public TaskModel loadUpgradeTask(long taskid) {
        // Returns null when no row has this id.
        SQLiteDatabase db = upgradeHelper.getReadableDatabase();
        Cursor c = null;
        TaskModel task = null;
        try {
            c = db.rawQuery("select * from "
                    + UpgradeTaskDBHelper.TABLE_UPGRADETASK + " where "
                    + UpgradeTaskDBHelper.TASK_ID + "=" + taskid, null);
            if (c.moveToFirst()) {
                task = convertCursorToUpgradeTask(c);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return task;
    }

    /**
     * Update upgrade task.
     * 
     * @param ut
     *            : the upgradeTask to store
     */
    public int updateUpgradeTask(TaskModel ut) {
        // Every column except the id is rewritten from the model, so the model must carry all
        // current values; whatever it holds replaces the stored row.
        ContentValues contentValues = new ContentValues();
        contentValues.put(UpgradeTaskDBHelper.TASK_DOWNLOAD_TOTAL_SIZE,
                ut.getTotalSize());
        contentValues.put(UpgradeTaskDBHelper.TASK_DOWNLOAD_URL,
                ut.getDownloadUrl());
        contentValues.put(UpgradeTaskDBHelper.TASK_LOCAL_PATH,ut.getLocalUrl());
        contentValues.put(UpgradeTaskDBHelper.TASK_MODULE_PKGNAME,
                ut.getPackageName());
        contentValues.put(UpgradeTaskDBHelper.TASK_MODULE_TYPE, ut.getType());
        contentValues.put(UpgradeTaskDBHelper.TASK_MODULE_VERSION,
                ut.getModuleVersion());
        contentValues.put(UpgradeTaskDBHelper.TASK_NAME, ut.getTaskName());
        contentValues.put(UpgradeTaskDBHelper.TASK_STATUS, ut.getStatus());
        int result = -1;
        try {
            // Returns the number of rows changed: 0 when the id is not stored, and -1 if the
            // update throws.
            result = db.update(UpgradeTaskDBHelper.TABLE_UPGRADETASK,
                    contentValues,
                    UpgradeTaskDBHelper.TASK_ID + " = " + ut.getTaskId(), null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Delete upgrade task by id.
     * 
     * @param taskId
     *            : the upgrade task id need to be delete
     */
    public int deleteUpgradeTask(int taskId) {
        // Returns the number of rows removed, 0 when the id does not exist.
        String whereClause = UpgradeTaskDBHelper.TASK_ID + "=?";
        String[] whereArgs = new String[] { String.valueOf(taskId) };
        return db.delete(UpgradeTaskDBHelper.TABLE_UPGRADETASK, whereClause,
                whereArgs);
    }

    /**
     * delete upgrade task.
     * 
     * @param localPath
     *            : the local path of the upgrade task
     */
    public int deleteUpgradeTask(String localPath) {
        // Every row with this exact local path is removed, and the count of deleted rows is
        // returned.
        String whereClause = UpgradeTaskDBHelper.TASK_LOCAL_PATH + "=?";
        String[] whereArgs = new String[] { localPath };
        return db.delete(UpgradeTaskDBHelper.TABLE_UPGRADETASK, whereClause,
                whereArgs);
    }

    /**
     * Get all upgrade tasks of the given type.
     */
    public TaskModel[] getAllActiveUpgradeTask(int type) {
        SQLiteDatabase db = upgradeHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("select * from "
                    + UpgradeTaskDBHelper.TABLE_UPGRADETASK + " where "
                    + UpgradeTaskDBHelper.TASK_MODULE_TYPE + "=" + type, null);
            // The array is sized from the row count before the loop, so each row fills one slot in
            // cursor order; no matches give an empty array.
            TaskModel[] uts = new TaskModel[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                uts[i] = convertCursorToUpgradeTask(c);
                i++;
            }
            return uts;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Cursor converts to upgrade task.
     * 
     * @param cursor:
     *            database cursor
     */
    public TaskModel convertCursorToUpgradeTask(Cursor cursor) {
        // Columns are found by name, so the cursor must come from a query that selects all of them
        // and must be positioned on a row. The id is read as an int.
        TaskModel task = new TaskModel();
        task.setDownloadUrl(cursor
                .getString(cursor
                        .getColumnIndex(UpgradeTaskDBHelper.TASK_DOWNLOAD_URL)));
        task.setLocalUrl(cursor.getString(cursor
                .getColumnIndex(UpgradeTaskDBHelper.TASK_LOCAL_PATH)));
        task.setModuleVersion(cursor
                .getString(cursor
                        .getColumnIndex(UpgradeTaskDBHelper.TASK_MODULE_VERSION)));
        task.setPackageName(cursor
                .getString(cursor
                        .getColumnIndex(UpgradeTaskDBHelper.TASK_MODULE_PKGNAME)));
        task.setStatus(cursor.getInt(cursor
                .getColumnIndex(UpgradeTaskDBHelper.TASK_STATUS)));
        task.setTaskId(cursor.getInt(cursor
                .getColumnIndex(UpgradeTaskDBHelper.TASK_ID)));
        task.setTaskName(cursor.getString(cursor
                .getColumnIndex(UpgradeTaskDBHelper.TASK_NAME)));
        task.setTotalSize(cursor
                .getLong(cursor
                        .getColumnIndex(UpgradeTaskDBHelper.TASK_DOWNLOAD_TOTAL_SIZE)));
        task.setType(cursor.getInt(cursor
                .getColumnIndex(UpgradeTaskDBHelper.TASK_MODULE_TYPE)));
        return task;
    }
}
