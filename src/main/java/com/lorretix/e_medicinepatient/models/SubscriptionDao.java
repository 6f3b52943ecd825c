/*
 * Maps Subscription objects to the two-column SQLite table "subscription" through greenDAO, keyed
 * by the auto-assigned _id. The ordinals of Id and Expiry_date fix the column order in
 * createTable, the bind indexes 1 and 2 in both bindValues overloads, and the cursor indexes
 * offset and offset + 1 when reading. Inserting with a null id lets SQLite choose the row id,
 * which updateKeyAfterInsert copies back into the entity.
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
 * DAO for table "subscription".
*/
public class SubscriptionDao extends AbstractDao<Subscription, Long> {

    public static final String TABLENAME = "subscription";

    /**
     * Properties of entity Subscription.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * EXPIRY_DATE is plain TEXT, so any string or null can be stored; no date type or check
         * applies.
         */
        public final static Property Expiry_date = new Property(1, String.class, "expiry_date", false, "EXPIRY_DATE");
    }


    public SubscriptionDao(DaoConfig config) {
        super(config);
    }
    
    public SubscriptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + constraint + "\"subscription\" (");
        // _id is SQLite's row id here. AUTOINCREMENT keeps deleted ids from coming back.
        builder.append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"); // 0: id
        builder.append("\"EXPIRY_DATE\" TEXT);"); // 1: expiry_date
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"subscription\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Subscription entity) {
        // Cleared first so that a null id or expiry date is bound as NULL, not as a value left
        // over from an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Index 1 is ordinal 0 plus one. A null id stays unbound, so SQLite assigns it.
            stmt.bindLong(1, id);
        }
 
        String expiry_date = entity.getExpiry_date();
        if (expiry_date != null) {
            stmt.bindString(2, expiry_date);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Subscription entity) {
        // Same binding for a raw SQLiteStatement; both overloads must match.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String expiry_date = entity.getExpiry_date();
        if (expiry_date != null) {
            stmt.bindString(2, expiry_date);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor. For example, offset 0 reads
        // _id at index 0 and EXPIRY_DATE at index 1.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Subscription readEntity(Cursor cursor, int offset) {
        Subscription entity = new Subscription( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // expiry_date
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Subscription entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setExpiry_date(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Subscription entity, long rowId) {
        // The rowId returned by the insert is the new _id. For example, rowId 7 becomes both the
        // entity's id and its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Subscription entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Subscription entity) {
        // Requires a non-null entity. False means the entity has not been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
