/*
 * Persists MedicineUsage objects in the three-column medicine_usage table through greenDAO, keyed
 * by the Long _id. Every field is boxed or a String, so each one is bound only when non-null and
 * read back through an isNull check. bindValues fills parameters 1 to 3, readEntity reads cursor
 * offsets offset to offset+2 in the same order, and updateKeyAfterInsert writes the assigned row
 * id back into the inserted object.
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
 * DAO for table "medicine_usage".
*/
public class MedicineUsageDao extends AbstractDao<MedicineUsage, Long> {

    public static final String TABLENAME = "medicine_usage";

    /**
     * Properties of entity MedicineUsage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MedicineId = new Property(1, Long.class, "medicineId", false, "MEDICINE_ID");
        /**
         * Ordinal 2 is the last column, so readEntity reads offsets offset+0 through offset+2.
         */
        public final static Property Taken_time = new Property(2, String.class, "taken_time", false, "TAKEN_TIME");
    }


    public MedicineUsageDao(DaoConfig config) {
        super(config);
    }
    
    public MedicineUsageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        // With ifNotExists true the statement gains IF NOT EXISTS, making repeated creation
        // harmless.
        builder.append("CREATE TABLE " + constraint + "\"medicine_usage\" (");
        builder.append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"); // 0: id
        builder.append("\"MEDICINE_ID\" INTEGER,"); // 1: medicineId
        builder.append("\"TAKEN_TIME\" TEXT);"); // 2: taken_time
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"medicine_usage\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MedicineUsage entity) {
        // Cleared first so a null medicineId or taken_time leaves its parameter NULL instead of a
        // value left from the last bound entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // A null medicine id is stored as SQL NULL because the column has no NOT NULL constraint.
        Long medicineId = entity.getMedicineId();
        if (medicineId != null) {
            stmt.bindLong(2, medicineId);
        }
 
        String taken_time = entity.getTaken_time();
        if (taken_time != null) {
            stmt.bindString(3, taken_time);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MedicineUsage entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long medicineId = entity.getMedicineId();
        if (medicineId != null) {
            stmt.bindLong(2, medicineId);
        }
 
        String taken_time = entity.getTaken_time();
        if (taken_time != null) {
            stmt.bindString(3, taken_time);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id is reported as null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MedicineUsage readEntity(Cursor cursor, int offset) {
        // Each column passes through isNull, so a row with an empty MEDICINE_ID gives a
        // MedicineUsage whose getMedicineId returns null.
        MedicineUsage entity = new MedicineUsage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // medicineId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // taken_time
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MedicineUsage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMedicineId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTaken_time(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(MedicineUsage entity, long rowId) {
        // After an insert the entity carries the assigned key, so hasKey turns true.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MedicineUsage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MedicineUsage entity) {
        // Throws NullPointerException on a null entity; getKey returns null in that case.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
