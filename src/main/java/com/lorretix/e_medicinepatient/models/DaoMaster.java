/*
 * Holds the database at schema version 40, along with a DaoConfig for every DAO class registered
 * in the constructor, and opens DaoSession objects from them. createAllTables and dropAllTables
 * run each DAO's table DDL, and OpenHelper calls the first when the database is new. DevOpenHelper
 * handles a version change by dropping and recreating every table, which discards all stored rows.
 * newDevSession chains that helper, a DaoMaster and a session in one call.
 */
package com.lorretix.e_medicinepatient.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 40): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * The open helpers pass this version to Android's SQLiteOpenHelper logic, which calls
     * onUpgrade when the stored version is lower, so raising it is what triggers an upgrade.
     */
    public static final int SCHEMA_VERSION = 40;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        MaskerUsageDao.createTable(db, ifNotExists);
        CompletedLevelsDao.createTable(db, ifNotExists);
        PrescriptionDataDao.createTable(db, ifNotExists);
        MedicineIntakeDao.createTable(db, ifNotExists);
        PrescriptionDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        MedicineUsageDao.createTable(db, ifNotExists);
        MedicinesDao.createTable(db, ifNotExists);
        AttentionDiversionUsageDao.createTable(db, ifNotExists);
        MaskerDao.createTable(db, ifNotExists);
        SubscriptionDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // DevOpenHelper calls this with ifExists true, so tables missing from an older schema do
        // not make the drop fail.
        MaskerUsageDao.dropTable(db, ifExists);
        CompletedLevelsDao.dropTable(db, ifExists);
        PrescriptionDataDao.dropTable(db, ifExists);
        MedicineIntakeDao.dropTable(db, ifExists);
        PrescriptionDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        MedicineUsageDao.dropTable(db, ifExists);
        MedicinesDao.dropTable(db, ifExists);
        AttentionDiversionUsageDao.dropTable(db, ifExists);
        MaskerDao.dropTable(db, ifExists);
        SubscriptionDao.dropTable(db, ifExists);
    }
    
    /**
     * WARNING: Drops all tables on upgrade!
     * Convenience method using a {@link DevOpenHelper}.
     */
    public static DaoSession newDevSession(Context context, String name) {
        // Opening the writable database is what runs onCreate or onUpgrade, so on a version
        // mismatch this call deletes all existing data before the session is returned.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps Android's database in greenDAO's Database interface and delegates to the main
        // constructor.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds the DaoConfig that DaoSession later looks up by class. A DAO
        // left out here makes session construction fail.
        registerDaoClass(MaskerUsageDao.class);
        registerDaoClass(CompletedLevelsDao.class);
        registerDaoClass(PrescriptionDataDao.class);
        registerDaoClass(MedicineIntakeDao.class);
        registerDaoClass(PrescriptionDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(MedicineUsageDao.class);
        registerDaoClass(MedicinesDao.class);
        registerDaoClass(AttentionDiversionUsageDao.class);
        registerDaoClass(MaskerDao.class);
        registerDaoClass(SubscriptionDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Defaults to session-scoped identity caching, so loading the same key twice in one
        // session yields the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller choose the scope, for example IdentityScopeType.None to turn the cache
        // off.
        return new DaoSession(db, type, daoConfigMap);
    }
    
    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false omits IF NOT EXISTS because onCreate runs only for a new, empty database.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Drops with IF EXISTS, then reuses onCreate to rebuild the current schema.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
