/*
 * Entry point to the BAOMAN database. It holds the schema version and static methods that create
 * and drop the table. OpenHelper creates the table when the database file is first made, and
 * DevOpenHelper handles version changes. A BaoManMaster built on an open database registers
 * BaoManDao, and each newSession call turns that registration into a BaoManDaoSession.
 */
package com.zaldetra.laowang.data.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class BaoManMaster extends AbstractDaoMaster {

    /**
     * Passed to SQLiteOpenHelper; opening a database stored with a lower version calls onUpgrade.
     */
    public static final int SCHEMA_VERSION = 2;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        BaoManDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        BaoManDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	Log.i("greenDAO","Creating tables for schema version " + SCHEMA_VERSION);
            // Passing true means an existing table does not make the create fail.
            createAllTables(db, true);
        }
    }
    
    /** On upgrade to schema version 2, drops the old ARTICLE table. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // The switch is on the target version only: going from 1 to 2 runs the ARTICLE drop,
            // and no table is created or dropped for any other target.
            switch (newVersion) {
            case 2:
            	db.execSQL("drop table ARTICLE");
            	break;
            default:
            	break;
            
            }
        }
    }

    public BaoManMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // This registration adds the DaoConfig entry that BaoManDaoSession later looks up and
        // clones.
        registerDaoClass(BaoManDao.class);
    }

    @Override
    public BaoManDaoSession newSession() {
        // Without an argument, the session uses the Session identity scope, which caches entities
        // for the life of that session.
        return new BaoManDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public BaoManDaoSession newSession(IdentityScopeType type) {
        return new BaoManDaoSession(db, type, daoConfigMap);
    }
    
}
