/*
 * Maps PrescriptionData objects to the SQLite table "prescription_data" through greenDAO, keyed by
 * the auto-assigned _id. The property ordinals 0 to 4 set three things that must change together:
 * the column order in createTable, the bind index (ordinal + 1) in both bindValues overloads, and
 * the cursor index (offset + ordinal) in readKey and readEntity. Unlike PrescriptionDao, it keeps
 * no session field and does not override attachEntity, so the session goes only to the base class.
 */
package com.lorretix.e_medicinepatient.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "prescription_data".
*/
public class PrescriptionDataDao extends AbstractDao<PrescriptionData, Long> {

    public static final String TABLENAME = "prescription_data";

    /**
     * Properties of entity PrescriptionData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * createTable declares no foreign key, so PRESCRIPTION_ID is a plain nullable integer
         * column.
         */
        public final static Property PrescriptionId = new Property(1, Long.class, "prescriptionId", false, "PRESCRIPTION_ID");
        public final static Property Date = new Property(2, String.class, "date", false, "DATE");
        /**
         * TIME_LEFT is a nullable Long, while Type is a primitive int stored in a NOT NULL column.
         */
        public final static Property Time_left = new Property(3, Long.class, "time_left", false, "TIME_LEFT");
        public final static Property Type = new Property(4, int.class, "type", false, "TYPE");
    }


    public PrescriptionDataDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; this DAO keeps no copy of it.
     */
    public PrescriptionDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + constraint + "\"prescription_data\" (");
        // As an INTEGER PRIMARY KEY, _id is SQLite's row id. AUTOINCREMENT stops the ids of
        // deleted rows from being reused.
        builder.append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"); // 0: id
        builder.append("\"PRESCRIPTION_ID\" INTEGER,"); // 1: prescriptionId
        builder.append("\"DATE\" TEXT,"); // 2: date
        builder.append("\"TIME_LEFT\" INTEGER,"); // 3: time_left
        builder.append("\"TYPE\" INTEGER NOT NULL );"); // 4: type
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"prescription_data\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PrescriptionData entity) {
        // Cleared first so that fields skipped for being null end up NULL, not leftovers from the
        // previous entity bound to a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, one above the ordinal. A null id stays unbound, so SQLite
            // assigns _id.
            stmt.bindLong(1, id);
        }
 
        Long prescriptionId = entity.getPrescriptionId();
        if (prescriptionId != null) {
            stmt.bindLong(2, prescriptionId);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(3, date);
        }
 
        Long time_left = entity.getTime_left();
        if (time_left != null) {
            stmt.bindLong(4, time_left);
        }
        // type is a primitive, so it is always bound, matching the NOT NULL TYPE column.
        stmt.bindLong(5, entity.getType());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PrescriptionData entity) {
        // Mirror of the overload above, for a raw SQLiteStatement. Keep both in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long prescriptionId = entity.getPrescriptionId();
        if (prescriptionId != null) {
            stmt.bindLong(2, prescriptionId);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(3, date);
        }
 
        Long time_left = entity.getTime_left();
        if (time_left != null) {
            stmt.bindLong(4, time_left);
        }
        stmt.bindLong(5, entity.getType());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor. With offset 5, _id is at
        // index 5 and TYPE at index 9.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public PrescriptionData readEntity(Cursor cursor, int offset) {
        // Arguments follow column order 0 to 4. Only TYPE is read without an isNull check, because
        // its column is NOT NULL.
        PrescriptionData entity = new PrescriptionData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // prescriptionId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // date
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // time_left
            cursor.getInt(offset + 4) // type
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, PrescriptionData entity, int offset) {
        // Fills an existing instance from the same cursor positions as the method above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPrescriptionId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTime_left(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setType(cursor.getInt(offset + 4));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(PrescriptionData entity, long rowId) {
        // The rowId from the insert is the new _id. It is stored in the entity and returned as the
        // entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(PrescriptionData entity) {
        // Returns null for a null entity and for an entity not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PrescriptionData entity) {
        // Unlike getKey, this requires a non-null entity. It returns false when the entity has no
        // id yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returns true; the three-argument readEntity updates instances in place through their
        // setters.
        return true;
    }
    
}
