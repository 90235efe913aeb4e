/*
 * Defines and creates the SQLite table that holds download tasks, and exposes its column names as
 * constants that TaskPersisManager uses to build queries and ContentValues. SQLiteOpenHelper runs
 * onCreate the first time the database file is opened. With the version fixed at 1, onUpgrade is
 * not called until that number is raised.
 */
package com.zalverex.sciflyui.thememanager.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

// UpgradeTaskDBHelper
public class UpgradeTaskDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "ThemeSample";

    public UpgradeTaskDBHelper(Context context) {
        // Name and version go to SQLiteOpenHelper, which opens or creates the file lazily on the
        // first getReadableDatabase or getWritableDatabase call.
        super(context, DB_NAME, null, DB_VERSION);
    }

    private static final String DB_NAME = "upgradeTask.db";// db name

    private static final int DB_VERSION = 1;

    /**
     * The one table that holds all task rows.
     */
    public static final String TABLE_UPGRADETASK = "core_upgrade_task";// table
                                                                       // name

    /**
     * 任务标识，自增长
     */
    public static final String TASK_ID = "_id";

    /**
     * 名称
     */
    public static final String TASK_NAME = "taskName";

    /**
     * 状态
     */
    public static final String TASK_STATUS = "status";

    /**
     * 本地路径
     */
    public static final String TASK_LOCAL_PATH = "localUrl";

    /**
     * 模块版本号
     */
    public static final String TASK_MODULE_VERSION = "moduleVersion";

    /**
     * 模块包名
     */
    public static final String TASK_MODULE_PKGNAME = "packagename";

    /**
     * 模块类型
     */
    public static final String TASK_MODULE_TYPE = "type";

    /**
     * 下载URL
     */
    public static final String TASK_DOWNLOAD_URL = "downloadUrl";

    /**
     * 总大小
     */
    public static final String TASK_DOWNLOAD_TOTAL_SIZE = "totalSize";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE(taskName, moduleVersion) pair allows one row per theme title and version,
        // which TaskPersisManager.createUpgradeTask relies on when it looks up an existing id.
        // AUTOINCREMENT keeps ids from being reused after deletes.
        String sql = "CREATE TABLE "
                + TABLE_UPGRADETASK
                + " ( "
                + TASK_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TASK_NAME
                + " TEXT NOT NULL, "
                + TASK_STATUS
                + " INTEGER NOT NULL, "
                + TASK_LOCAL_PATH
                + " TEXT NOT NULL, "
                + TASK_MODULE_VERSION
                + " TEXT,"
                + TASK_MODULE_PKGNAME
                + " TEXT NOT NULL,"
                + TASK_MODULE_TYPE
                + " INTEGER NOT NULL,"
                + TASK_DOWNLOAD_URL
                + " TEXT NOT NULL"
                + "," + TASK_DOWNLOAD_TOTAL_SIZE + " long, UNIQUE("
                + TASK_NAME + "," + TASK_MODULE_VERSION + "))";
        db.execSQL(sql);

        Log.v(TAG,
                "CREATE TABLE core_upgrade_task ( _id INTEGER PRIMARY KEY AUTOINCREMENT, taskName TEXT NOT NULL, status INTEGER NOT NULL, localUrl TEXT NOT NULL, moduleVersion TEXT NOT NULL,packagename TEXT NOT NULL,type INTEGER NOT NULL,downloadUrl TEXT, totalSize long, UNIQUE(taskName,moduleVersion))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; the stored schema is left as it is.
        Log.v(TAG, "opened database " + DB_NAME);

    }
}
