/*
 * Stores MedicineIntake objects in the medicine_intake table through greenDAO, keyed by the Long
 * _id. medicineId and status are primitives, so their columns are NOT NULL and they are bound and
 * read without null checks. id, name and intake time may be NULL. bindValues writes fields to
 * parameters 1 to 5, readEntity reads them back from cursor offsets offset to offset+4, and
 * updateKeyAfterInsert puts the new row id into the entity after an insert.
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
 * DAO for table "medicine_intake".
*/
public class MedicineIntakeDao extends AbstractDao<MedicineIntake, Long> {

    public static final String TABLENAME = "medicine_intake";

    /**
     * Properties of entity MedicineIntake.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MedicineId = new Property(1, long.class, "medicineId", false, "MEDICINE_ID");
        public final static Property MedicineName = new Property(2, String.class, "medicineName", false, "MEDICINE_NAME");
        public final static Property Intake_time = new Property(3, String.class, "intake_time", false, "INTAKE_TIME");
        /**
         * Declared with boolean.class although the column is INTEGER; bindValues and readEntity
         * perform the 1/0 conversion.
         */
        public final static Property Status = new Property(4, boolean.class, "status", false, "STATUS");
    }


    public MedicineIntakeDao(DaoConfig config) {
        super(config);
    }
    
    public MedicineIntakeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + constraint + "\"medicine_intake\" (");
        builder.append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"); // 0: id
        // NOT NULL matches the primitive long field, which always has a value to bind.
        builder.append("\"MEDICINE_ID\" INTEGER NOT NULL ,"); // 1: medicineId
        builder.append("\"MEDICINE_NAME\" TEXT,"); // 2: medicineName
        builder.append("\"INTAKE_TIME\" TEXT,"); // 3: intake_time
        // SQLite has no boolean type, so status is kept as an INTEGER.
        builder.append("\"STATUS\" INTEGER NOT NULL );"); // 4: status
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"medicine_intake\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MedicineIntake entity) {
        // Resets every parameter so skipped null fields end up NULL instead of keeping values from
        // the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound unconditionally because a primitive long cannot be null; an unset field is stored
        // as 0.
        stmt.bindLong(2, entity.getMedicineId());
 
        String medicineName = entity.getMedicineName();
        if (medicineName != null) {
            stmt.bindString(3, medicineName);
        }
 
        String intake_time = entity.getIntake_time();
        if (intake_time != null) {
            stmt.bindString(4, intake_time);
        }
        // Writes true as 1 and false as 0.
        stmt.bindLong(5, entity.getStatus() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MedicineIntake entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMedicineId());
 
        String medicineName = entity.getMedicineName();
        if (medicineName != null) {
            stmt.bindString(3, medicineName);
        }
 
        String intake_time = entity.getIntake_time();
        if (intake_time != null) {
            stmt.bindString(4, intake_time);
        }
        // Uses the same 1/0 mapping as the DatabaseStatement overload; keep the two in step.
        stmt.bindLong(5, entity.getStatus() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MedicineIntake readEntity(Cursor cursor, int offset) {
        // Status reads back true for any nonzero stored value, so 1 gives true and 0 gives false;
        // medicineId and status skip isNull because their columns are NOT NULL.
        MedicineIntake entity = new MedicineIntake( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // medicineId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // medicineName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // intake_time
            cursor.getShort(offset + 4) != 0 // status
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MedicineIntake entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMedicineId(cursor.getLong(offset + 1));
        entity.setMedicineName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIntake_time(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Same rule as the constructor read: any nonzero short becomes true.
        entity.setStatus(cursor.getShort(offset + 4) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(MedicineIntake entity, long rowId) {
        // Stores the SQLite-assigned row id so later getKey calls return it.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MedicineIntake entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MedicineIntake entity) {
        // Throws NullPointerException on a null entity, unlike getKey, which returns null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
