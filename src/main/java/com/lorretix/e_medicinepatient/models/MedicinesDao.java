/*
 * Persists Medicines objects in the eight-column medicines table through greenDAO, keyed by the
 * Long _id, and resolves the to-many link from a prescription to its medicines. medicineId, days,
 * dosage and prescriptionId are primitives with NOT NULL columns, bound and read directly. The
 * nullable name and time strings are bound only when set and read through isNull. bindValues fills
 * parameters 1 to 8 and readEntity reads offsets offset to offset+7 in that order.
 * _queryPrescription_Medicines builds a query filtered on PRESCRIPTION_ID once, caches it in a
 * field, and reuses it with a new parameter on each call.
 */
package com.lorretix.e_medicinepatient.models;

import java.util.List;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "medicines".
*/
public class MedicinesDao extends AbstractDao<Medicines, Long> {

    public static final String TABLENAME = "medicines";

    /**
     * Properties of entity Medicines.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Typed long.class rather than Long.class, matching the primitive field and its NOT NULL
         * column.
         */
        public final static Property MedicineId = new Property(1, long.class, "medicineId", false, "MEDICINE_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Days = new Property(3, int.class, "days", false, "DAYS");
        public final static Property Dosage = new Property(4, int.class, "dosage", false, "DOSAGE");
        public final static Property Start_time = new Property(5, String.class, "start_time", false, "START_TIME");
        public final static Property End_date_time = new Property(6, String.class, "end_date_time", false, "END_DATE_TIME");
        /**
         * Ordinal 7 is the foreign value that the prescription query compares against.
         */
        public final static Property PrescriptionId = new Property(7, long.class, "prescriptionId", false, "PRESCRIPTION_ID");
    }

    /**
     * Built lazily and cached under this DAO's monitor; null until the first relationship lookup.
     */
    private Query<Medicines> prescription_MedicinesQuery;

    public MedicinesDao(DaoConfig config) {
        super(config);
    }
    
    public MedicinesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + constraint + "\"medicines\" (");
        builder.append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"); // 0: id
        // The primitive-backed columns (MEDICINE_ID, DAYS, DOSAGE, PRESCRIPTION_ID) are NOT NULL
        // because their fields always carry a value, 0 if unset.
        builder.append("\"MEDICINE_ID\" INTEGER NOT NULL ,"); // 1: medicineId
        builder.append("\"NAME\" TEXT,"); // 2: name
        builder.append("\"DAYS\" INTEGER NOT NULL ,"); // 3: days
        builder.append("\"DOSAGE\" INTEGER NOT NULL ,"); // 4: dosage
        builder.append("\"START_TIME\" TEXT,"); // 5: start_time
        builder.append("\"END_DATE_TIME\" TEXT,"); // 6: end_date_time
        // Closes the column list and the statement; the trailing semicolon ends the CREATE TABLE.
        builder.append("\"PRESCRIPTION_ID\" INTEGER NOT NULL );"); // 7: prescriptionId
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"medicines\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Medicines entity) {
        // Resets parameters so a null name, start_time or end_date_time ends up NULL instead of
        // keeping a previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMedicineId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        // int values widen to long for bindLong; days 7 and dosage 2 are stored as 7 and 2.
        stmt.bindLong(4, entity.getDays());
        stmt.bindLong(5, entity.getDosage());
 
        String start_time = entity.getStart_time();
        if (start_time != null) {
            stmt.bindString(6, start_time);
        }
 
        String end_date_time = entity.getEnd_date_time();
        if (end_date_time != null) {
            stmt.bindString(7, end_date_time);
        }
        stmt.bindLong(8, entity.getPrescriptionId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Medicines entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMedicineId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        // Same order and indexes as the DatabaseStatement overload; both must be edited together.
        stmt.bindLong(4, entity.getDays());
        stmt.bindLong(5, entity.getDosage());
 
        String start_time = entity.getStart_time();
        if (start_time != null) {
            stmt.bindString(6, start_time);
        }
 
        String end_date_time = entity.getEnd_date_time();
        if (end_date_time != null) {
            stmt.bindString(7, end_date_time);
        }
        stmt.bindLong(8, entity.getPrescriptionId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Medicines readEntity(Cursor cursor, int offset) {
        // Arguments follow column order 0 to 7; only id, name, start_time and end_date_time are
        // null-checked, matching the nullable columns.
        Medicines entity = new Medicines( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // medicineId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.getInt(offset + 3), // days
            cursor.getInt(offset + 4), // dosage
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // start_time
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // end_date_time
            cursor.getLong(offset + 7) // prescriptionId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Medicines entity, int offset) {
        // Refills an existing instance in place with the same per-column null rules as the
        // constructor-based read.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMedicineId(cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDays(cursor.getInt(offset + 3));
        entity.setDosage(cursor.getInt(offset + 4));
        entity.setStart_time(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEnd_date_time(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPrescriptionId(cursor.getLong(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Medicines entity, long rowId) {
        // Writes the assigned row id into the entity so a later update or delete can find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Medicines entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Medicines entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "medicines" to-many relationship of Prescription. */
    public List<Medicines> _queryPrescription_Medicines(long prescriptionId) {
        // The lock makes only one thread build and store the shared query, though the lock covers
        // only the construction, not the later list call.
        synchronized (this) {
            if (prescription_MedicinesQuery == null) {
                QueryBuilder<Medicines> queryBuilder = queryBuilder();
                // eq(null) creates the condition with an unset slot; parameter 0 receives the real
                // prescription id on every call.
                queryBuilder.where(Properties.PrescriptionId.eq(null));
                prescription_MedicinesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for the calling thread, so setting its
        // parameter does not disturb other threads using the cached query.
        Query<Medicines> query = prescription_MedicinesQuery.forCurrentThread();
        // Index 0 is the single placeholder from the where clause; for prescriptionId 5 the query
        // lists rows whose PRESCRIPTION_ID is 5.
        query.setParameter(0, prescriptionId);
        return query.list();
    }
    
}
