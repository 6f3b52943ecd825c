/*
 * Maps MaskerUsage objects to rows of the masker_usage table through greenDAO's AbstractDao, keyed
 * by the Long _id column. createTable and dropTable issue the DDL for the five columns. The two
 * bindValues overloads write an entity's fields into statement parameters 1 to 5. readKey and both
 * readEntity methods turn cursor columns offset to offset+4 back into fields in the same order.
 * After an insert, updateKeyAfterInsert stores the new row id in the entity so getKey can return
 * it. The column order in Properties, the CREATE statement, the bind indexes and the cursor
 * offsets must all agree.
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
 * DAO for table "masker_usage".
*/
public class MaskerUsageDao extends AbstractDao<MaskerUsage, Long> {

    /**
     * The DDL below repeats this name as a literal instead of reading this constant, so renaming
     * the table means changing both places.
     */
    public static final String TABLENAME = "masker_usage";

    /**
     * Properties of entity MaskerUsage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (fourth argument true) mapped to _id; ordinals 0 to 4 are
         * the amounts readEntity adds to its offset argument.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MaskerId = new Property(1, Long.class, "maskerId", false, "MASKER_ID");
        public final static Property Start_date_time = new Property(2, String.class, "start_date_time", false, "START_DATE_TIME");
        public final static Property End_date_time = new Property(3, String.class, "end_date_time", false, "END_DATE_TIME");
        public final static Property Prescription_id = new Property(4, Long.class, "prescription_id", false, "PRESCRIPTION_ID");
    }


    public MaskerUsageDao(DaoConfig config) {
        super(config);
    }
    
    public MaskerUsageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "masker_usage"
        // (...), which does nothing on an existing table instead of failing with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + constraint + "\"masker_usage\" (");
        // AUTOINCREMENT lets SQLite assign the key when parameter 1 is left NULL; every other
        // column is nullable to match the boxed Long and String fields.
        builder.append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"); // 0: id
        builder.append("\"MASKER_ID\" INTEGER,"); // 1: maskerId
        builder.append("\"START_DATE_TIME\" TEXT,"); // 2: start_date_time
        builder.append("\"END_DATE_TIME\" TEXT,"); // 3: end_date_time
        builder.append("\"PRESCRIPTION_ID\" INTEGER);"); // 4: prescription_id
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"masker_usage\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MaskerUsage entity) {
        // A null field skips its bind, so without this reset a reused statement would keep the
        // previous entity's value in that parameter instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement parameters are 1-based, so the id goes to parameter 1 while cursor reads
            // use offset + 0.
            stmt.bindLong(1, id);
        }
 
        Long maskerId = entity.getMaskerId();
        if (maskerId != null) {
            stmt.bindLong(2, maskerId);
        }
 
        String start_date_time = entity.getStart_date_time();
        if (start_date_time != null) {
            stmt.bindString(3, start_date_time);
        }
 
        String end_date_time = entity.getEnd_date_time();
        if (end_date_time != null) {
            stmt.bindString(4, end_date_time);
        }
 
        Long prescription_id = entity.getPrescription_id();
        if (prescription_id != null) {
            stmt.bindLong(5, prescription_id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MaskerUsage entity) {
        // Same binding as the DatabaseStatement overload, but on a raw Android SQLiteStatement;
        // the two overloads must be changed together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long maskerId = entity.getMaskerId();
        if (maskerId != null) {
            stmt.bindLong(2, maskerId);
        }
 
        String start_date_time = entity.getStart_date_time();
        if (start_date_time != null) {
            stmt.bindString(3, start_date_time);
        }
 
        String end_date_time = entity.getEnd_date_time();
        if (end_date_time != null) {
            stmt.bindString(4, end_date_time);
        }
 
        Long prescription_id = entity.getPrescription_id();
        if (prescription_id != null) {
            stmt.bindLong(5, prescription_id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id comes back as null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MaskerUsage readEntity(Cursor cursor, int offset) {
        // Arguments follow column order 0 to 4, and each column is checked with isNull so SQL NULL
        // becomes a null Long or String.
        MaskerUsage entity = new MaskerUsage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // maskerId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // start_date_time
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // end_date_time
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // prescription_id
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MaskerUsage entity, int offset) {
        // Fills an existing instance in place using the same null rules as the constructor-based
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMaskerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStart_date_time(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEnd_date_time(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPrescription_id(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(MaskerUsage entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so an object inserted with a null id
        // now reports hasKey true.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MaskerUsage entity) {
        // A null entity yields a null key instead of throwing, unlike hasKey, which dereferences
        // its argument.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MaskerUsage entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
