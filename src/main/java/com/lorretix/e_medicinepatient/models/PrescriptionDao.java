/*
 * Maps Prescription objects to rows of the SQLite table "prescription" through greenDAO's
 * AbstractDao, keyed by the auto-assigned _id column. Each Properties entry's ordinal fixes a
 * column's place in three spots that must stay aligned: the column order in createTable, the
 * 1-based parameter index in both bindValues methods (ordinal + 1), and the cursor index in
 * readKey and readEntity (offset + ordinal). On insert, a null id leaves _id unbound, so SQLite
 * picks the row id, and updateKeyAfterInsert then writes it back into the entity. When this DAO is
 * built with a session, attachEntity hands that session to each entity it attaches.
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
 * DAO for table "prescription".
*/
public class PrescriptionDao extends AbstractDao<Prescription, Long> {

    /**
     * Table name. createTable and dropTable spell the same name as a literal, so a rename must
     * change all three.
     */
    public static final String TABLENAME = "prescription";

    /**
     * Properties of entity Prescription.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, entity field name, primary-key flag and column
         * name. Only Id is the key, and it maps to the column _id, not ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Prescription_id = new Property(1, Long.class, "prescription_id", false, "PRESCRIPTION_ID");
        public final static Property Prescribed_date = new Property(2, String.class, "prescribed_date", false, "PRESCRIBED_DATE");
        public final static Property Appointment_date = new Property(3, String.class, "appointment_date", false, "APPOINTMENT_DATE");
        /**
         * The four int.class properties are primitives. createTable declares their columns NOT
         * NULL, bindValues binds them with no null check, and readEntity reads them with getInt
         * and no isNull check.
         */
        public final static Property Masking_frequency = new Property(4, int.class, "masking_frequency", false, "MASKING_FREQUENCY");
        public final static Property Masking_time = new Property(5, int.class, "masking_time", false, "MASKING_TIME");
        public final static Property Masking_amplitude = new Property(6, int.class, "masking_amplitude", false, "MASKING_AMPLITUDE");
        public final static Property Diversion_time = new Property(7, int.class, "diversion_time", false, "DIVERSION_TIME");
        public final static Property User = new Property(8, String.class, "user", false, "USER");
    }

    /**
     * Only the two-argument constructor sets this field. With the one-argument constructor it
     * stays null, and attachEntity passes null to each entity.
     */
    private DaoSession daoSession;

    public PrescriptionDao(DaoConfig config) {
        super(config);
    }
    
    public PrescriptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Either empty or "IF NOT EXISTS ". With ifNotExists true, a second call leaves an
        // existing table alone instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + constraint + "\"prescription\" (");
        // _id is an INTEGER PRIMARY KEY, so it is SQLite's row id. AUTOINCREMENT keeps the ids of
        // deleted rows from being handed out again.
        builder.append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"); // 0: id
        builder.append("\"PRESCRIPTION_ID\" INTEGER,"); // 1: prescription_id
        builder.append("\"PRESCRIBED_DATE\" TEXT,"); // 2: prescribed_date
        builder.append("\"APPOINTMENT_DATE\" TEXT,"); // 3: appointment_date
        builder.append("\"MASKING_FREQUENCY\" INTEGER NOT NULL ,"); // 4: masking_frequency
        builder.append("\"MASKING_TIME\" INTEGER NOT NULL ,"); // 5: masking_time
        builder.append("\"MASKING_AMPLITUDE\" INTEGER NOT NULL ,"); // 6: masking_amplitude
        builder.append("\"DIVERSION_TIME\" INTEGER NOT NULL ,"); // 7: diversion_time
        builder.append("\"USER\" TEXT);"); // 8: user
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"prescription\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Prescription entity) {
        // Clearing first matters because a null field below is skipped rather than bound. An
        // unbound parameter is NULL only if no earlier entity's value is left on a reused
        // statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Parameter indexes are 1-based, one above the property ordinal. A null id stays
            // unbound, which means NULL, so SQLite assigns a new _id on insert.
            stmt.bindLong(1, id);
        }
 
        Long prescription_id = entity.getPrescription_id();
        if (prescription_id != null) {
            stmt.bindLong(2, prescription_id);
        }
 
        String prescribed_date = entity.getPrescribed_date();
        if (prescribed_date != null) {
            stmt.bindString(3, prescribed_date);
        }
 
        String appointment_date = entity.getAppointment_date();
        if (appointment_date != null) {
            stmt.bindString(4, appointment_date);
        }
        // Primitive getters cannot return null, so these four values are bound unconditionally to
        // fill the NOT NULL columns.
        stmt.bindLong(5, entity.getMasking_frequency());
        stmt.bindLong(6, entity.getMasking_time());
        stmt.bindLong(7, entity.getMasking_amplitude());
        stmt.bindLong(8, entity.getDiversion_time());
 
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(9, user);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Prescription entity) {
        // Same binding as the DatabaseStatement overload, but on a raw Android SQLiteStatement.
        // Edit the two together, or the two statement paths will write different rows.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long prescription_id = entity.getPrescription_id();
        if (prescription_id != null) {
            stmt.bindLong(2, prescription_id);
        }
 
        String prescribed_date = entity.getPrescribed_date();
        if (prescribed_date != null) {
            stmt.bindString(3, prescribed_date);
        }
 
        String appointment_date = entity.getAppointment_date();
        if (appointment_date != null) {
            stmt.bindString(4, appointment_date);
        }
        stmt.bindLong(5, entity.getMasking_frequency());
        stmt.bindLong(6, entity.getMasking_time());
        stmt.bindLong(7, entity.getMasking_amplitude());
        stmt.bindLong(8, entity.getDiversion_time());
 
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(9, user);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column; it is non-zero when these
        // columns follow others in a joined query. With offset 3, _id is read from index 3 and
        // USER from index 11.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Prescription readEntity(Cursor cursor, int offset) {
        // Values go to the constructor in column order 0 to 8. Nullable columns become null
        // through isNull, while the NOT NULL int columns are read directly with getInt.
        Prescription entity = new Prescription( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // prescription_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // prescribed_date
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // appointment_date
            cursor.getInt(offset + 4), // masking_frequency
            cursor.getInt(offset + 5), // masking_time
            cursor.getInt(offset + 6), // masking_amplitude
            cursor.getInt(offset + 7), // diversion_time
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // user
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Prescription entity, int offset) {
        // Refills an existing instance from the same cursor positions instead of creating a new
        // one. It must read the same indexes as the creating readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPrescription_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPrescribed_date(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAppointment_date(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMasking_frequency(cursor.getInt(offset + 4));
        entity.setMasking_time(cursor.getInt(offset + 5));
        entity.setMasking_amplitude(cursor.getInt(offset + 6));
        entity.setDiversion_time(cursor.getInt(offset + 7));
        entity.setUser(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Prescription entity, long rowId) {
        // After an insert, SQLite returns the new row id, which equals _id because _id is the
        // INTEGER PRIMARY KEY. For example, inserting with a null id and getting rowId 42 sets the
        // entity's id to 42 and returns 42.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Prescription entity) {
        // Null-safe: a null entity yields a null key, and so does an entity that has not been
        // inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Prescription entity) {
        // Unlike getKey, this dereferences the entity directly, so callers must pass a non-null
        // entity. An unsaved Prescription with a null id returns false.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returns true because the entity has setters, which the three-argument readEntity uses to
        // update an instance in place.
        return true;
    }

    @Override
    protected final void attachEntity(Prescription entity) {
        // The base hook runs first, then the entity receives this DAO's session, so it can reach
        // the session after being loaded or inserted.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }
    
}
