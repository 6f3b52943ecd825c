/*
 * greenDAO data-access class that maps Masker objects to the "masker" SQLite table. Each column's
 * ordinal in Properties is the shared contract. createTable lays out the columns in that order,
 * bindValues binds ordinal n to statement parameter n+1, and readEntity reads ordinal n from
 * cursor column offset+n. Null object fields are left unbound or read back as null, while the
 * three int fields are always bound and map to NOT NULL columns. After an insert the new row id is
 * written back into the entity, so later updates find the row.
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
 * DAO for table "masker".
*/
public class MaskerDao extends AbstractDao<Masker, Long> {

    /**
     * The same name also appears as a literal in createTable and dropTable, so renaming the table
     * means changing all three.
     */
    public static final String TABLENAME = "masker";

    /**
     * Properties of entity Masker.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, field name, primary-key flag and column
         * name. Only Id is the key, stored in column "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MaskerID = new Property(1, int.class, "maskerID", false, "MASKER_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Amplitude = new Property(3, int.class, "amplitude", false, "AMPLITUDE");
        public final static Property Category = new Property(4, String.class, "category", false, "CATEGORY");
        public final static Property Option = new Property(5, int.class, "option", false, "OPTION");
        public final static Property FileUrl = new Property(6, String.class, "fileUrl", false, "FILE_URL");
        public final static Property FilePath = new Property(7, String.class, "filePath", false, "FILE_PATH");
        public final static Property User = new Property(8, String.class, "user", false, "USER");
        /**
         * Ordinal 9 is the last one: readEntity reads offsets 0 through 9, and bindValues uses
         * parameters 1 through 10.
         */
        public final static Property Prescription_id = new Property(9, Long.class, "prescription_id", false, "PRESCRIPTION_ID");
    }


    public MaskerDao(DaoConfig config) {
        super(config);
    }
    
    public MaskerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, running this against an existing table does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + constraint + "\"masker\" (");
        // SQLite assigns the id when an insert leaves it NULL, and AUTOINCREMENT stops it from
        // reusing ids of deleted rows.
        builder.append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"); // 0: id
        // The NOT NULL columns pair with the primitive int fields, which can never be null.
        builder.append("\"MASKER_ID\" INTEGER NOT NULL ,"); // 1: maskerID
        builder.append("\"NAME\" TEXT,"); // 2: name
        builder.append("\"AMPLITUDE\" INTEGER NOT NULL ,"); // 3: amplitude
        builder.append("\"CATEGORY\" TEXT,"); // 4: category
        builder.append("\"OPTION\" INTEGER NOT NULL ,"); // 5: option
        builder.append("\"FILE_URL\" TEXT,"); // 6: fileUrl
        builder.append("\"FILE_PATH\" TEXT,"); // 7: filePath
        builder.append("\"USER\" TEXT,"); // 8: user
        // The last column also closes the column list and ends the statement.
        builder.append("\"PRESCRIPTION_ID\" INTEGER);"); // 9: prescription_id
        // Runs as one statement, so the table is either created whole or not at all.
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table deletes every stored masker. With ifExists set, it does nothing when
        // the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"masker\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Masker entity) {
        // Clearing resets every parameter to NULL. A field skipped below because it is null is
        // then stored as NULL instead of keeping a value bound earlier on this statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Leaving the id unbound keeps it NULL, so SQLite picks the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Parameters are 1-based, one above the property ordinal: maskerID has ordinal 1 and uses
        // parameter 2.
        stmt.bindLong(2, entity.getMaskerID());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.getAmplitude());
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(5, category);
        }
        stmt.bindLong(6, entity.getOption());
 
        String fileUrl = entity.getFileUrl();
        if (fileUrl != null) {
            stmt.bindString(7, fileUrl);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(8, filePath);
        }
 
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(9, user);
        }
 
        Long prescription_id = entity.getPrescription_id();
        if (prescription_id != null) {
            stmt.bindLong(10, prescription_id);
        }
    }

    /**
     * Same binding as the DatabaseStatement version, for a raw SQLiteStatement. The two methods
     * must stay in step when columns change.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Masker entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMaskerID());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.getAmplitude());
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(5, category);
        }
        stmt.bindLong(6, entity.getOption());
 
        String fileUrl = entity.getFileUrl();
        if (fileUrl != null) {
            stmt.bindString(7, fileUrl);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(8, filePath);
        }
 
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(9, user);
        }
 
        Long prescription_id = entity.getPrescription_id();
        if (prescription_id != null) {
            stmt.bindLong(10, prescription_id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first column of the slice that starts at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Masker readEntity(Cursor cursor, int offset) {
        // offset lets this read a masker whose columns start partway through a wider cursor row.
        // With offset 3, for example, name comes from column 5 and prescription_id from column 12.
        Masker entity = new Masker( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // maskerID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.getInt(offset + 3), // amplitude
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // category
            cursor.getInt(offset + 5), // option
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fileUrl
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // filePath
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // user
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // prescription_id
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Masker entity, int offset) {
        // Refills an existing instance instead of creating a new one. It must read exactly the
        // columns the other readEntity reads.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMaskerID(cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAmplitude(cursor.getInt(offset + 3));
        entity.setCategory(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOption(cursor.getInt(offset + 5));
        entity.setFileUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFilePath(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUser(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPrescription_id(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Masker entity, long rowId) {
        // Writes the SQLite row id back, so hasKey returns true and later updates target this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Masker entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Masker entity) {
        // True once an insert or a load has set the id.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Enables update calls for Masker, which match rows by id.
        return true;
    }
    
}
