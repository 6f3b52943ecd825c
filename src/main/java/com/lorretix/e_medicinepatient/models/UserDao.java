/*
 * Maps User objects to the SQLite table "user" through greenDAO, keyed by the text column NAME
 * rather than an auto-assigned number. Property ordinals 0 to 9 fix the column order in
 * createTable, the 1-based bind index in both bindValues overloads, and the cursor index offset +
 * ordinal in readKey and readEntity. The four Boolean fields are stored as INTEGER 1 or 0, with
 * NULL for a null field, and on reading any non-zero value means true. Because the key comes from
 * the entity itself, updateKeyAfterInsert ignores the row id that SQLite returns.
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
 * DAO for table "user".
*/
public class UserDao extends AbstractDao<User, String> {

    public static final String TABLENAME = "user";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Name is the only primary-key property, and it keeps the column name NAME instead of the
         * _id used by the other DAOs.
         */
        public final static Property Name = new Property(0, String.class, "name", true, "NAME");
        public final static Property Password = new Property(1, String.class, "password", false, "PASSWORD");
        public final static Property Token = new Property(2, String.class, "token", false, "TOKEN");
        public final static Property First_name = new Property(3, String.class, "first_name", false, "FIRST_NAME");
        public final static Property Last_name = new Property(4, String.class, "last_name", false, "LAST_NAME");
        public final static Property Initials = new Property(5, String.class, "initials", false, "INITIALS");
        /**
         * Declared as Boolean.class, but createTable gives these columns INTEGER type; bindValues
         * and readEntity do the conversion.
         */
        public final static Property Is_email_verified = new Property(6, Boolean.class, "is_email_verified", false, "IS_EMAIL_VERIFIED");
        public final static Property Is_mobile_verified = new Property(7, Boolean.class, "is_mobile_verified", false, "IS_MOBILE_VERIFIED");
        public final static Property Has_agreed = new Property(8, Boolean.class, "has_agreed", false, "HAS_AGREED");
        public final static Property Is_fcm_sent = new Property(9, Boolean.class, "is_fcm_sent", false, "IS_FCM_SENT");
    }


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + constraint + "\"user\" (");
        // NAME must be non-null and unique, so a second insert with a name already stored violates
        // the primary-key constraint.
        builder.append("\"NAME\" TEXT PRIMARY KEY NOT NULL ,"); // 0: name
        builder.append("\"PASSWORD\" TEXT,"); // 1: password
        builder.append("\"TOKEN\" TEXT,"); // 2: token
        builder.append("\"FIRST_NAME\" TEXT,"); // 3: first_name
        builder.append("\"LAST_NAME\" TEXT,"); // 4: last_name
        builder.append("\"INITIALS\" TEXT,"); // 5: initials
        // Nullable INTEGER columns that hold 1, 0 or NULL for the Boolean fields.
        builder.append("\"IS_EMAIL_VERIFIED\" INTEGER,"); // 6: is_email_verified
        builder.append("\"IS_MOBILE_VERIFIED\" INTEGER,"); // 7: is_mobile_verified
        builder.append("\"HAS_AGREED\" INTEGER,"); // 8: has_agreed
        builder.append("\"IS_FCM_SENT\" INTEGER);"); // 9: is_fcm_sent
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"user\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, User entity) {
        // Cleared first so that the nullable fields skipped below are NULL, not values left from
        // the previous entity.
        stmt.clearBindings();
        // Bound without a null check because NAME is the NOT NULL key. The entity's name must be
        // set before it is saved.
        stmt.bindString(1, entity.getName());
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(2, password);
        }
 
        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(3, token);
        }
 
        String first_name = entity.getFirst_name();
        if (first_name != null) {
            stmt.bindString(4, first_name);
        }
 
        String last_name = entity.getLast_name();
        if (last_name != null) {
            stmt.bindString(5, last_name);
        }
 
        String initials = entity.getInitials();
        if (initials != null) {
            stmt.bindString(6, initials);
        }
 
        Boolean is_email_verified = entity.getIs_email_verified();
        if (is_email_verified != null) {
            // true binds 1 and false binds 0. A null field stays unbound and is stored as NULL,
            // which keeps the three states distinct.
            stmt.bindLong(7, is_email_verified ? 1L: 0L);
        }
 
        Boolean is_mobile_verified = entity.getIs_mobile_verified();
        if (is_mobile_verified != null) {
            stmt.bindLong(8, is_mobile_verified ? 1L: 0L);
        }
 
        Boolean has_agreed = entity.getHas_agreed();
        if (has_agreed != null) {
            stmt.bindLong(9, has_agreed ? 1L: 0L);
        }
 
        Boolean is_fcm_sent = entity.getIs_fcm_sent();
        if (is_fcm_sent != null) {
            stmt.bindLong(10, is_fcm_sent ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, User entity) {
        // Same binding for a raw SQLiteStatement; the two overloads must stay identical.
        stmt.clearBindings();
        stmt.bindString(1, entity.getName());
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(2, password);
        }
 
        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(3, token);
        }
 
        String first_name = entity.getFirst_name();
        if (first_name != null) {
            stmt.bindString(4, first_name);
        }
 
        String last_name = entity.getLast_name();
        if (last_name != null) {
            stmt.bindString(5, last_name);
        }
 
        String initials = entity.getInitials();
        if (initials != null) {
            stmt.bindString(6, initials);
        }
 
        Boolean is_email_verified = entity.getIs_email_verified();
        if (is_email_verified != null) {
            stmt.bindLong(7, is_email_verified ? 1L: 0L);
        }
 
        Boolean is_mobile_verified = entity.getIs_mobile_verified();
        if (is_mobile_verified != null) {
            stmt.bindLong(8, is_mobile_verified ? 1L: 0L);
        }
 
        Boolean has_agreed = entity.getHas_agreed();
        if (has_agreed != null) {
            stmt.bindLong(9, has_agreed ? 1L: 0L);
        }
 
        Boolean is_fcm_sent = entity.getIs_fcm_sent();
        if (is_fcm_sent != null) {
            stmt.bindLong(10, is_fcm_sent ? 1L: 0L);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // No isNull check, because NAME is declared NOT NULL. With offset 2, the key is read from
        // index 2.
        return cursor.getString(offset + 0);
    }    

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Arguments follow column order 0 to 9. Each Boolean column reads NULL as null and
        // otherwise compares getShort with 0, so a stored 1 gives true, 0 gives false, and any
        // other non-zero value also gives true.
        User entity = new User( //
            cursor.getString(offset + 0), // name
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // password
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // token
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // first_name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // last_name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // initials
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // is_email_verified
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // is_mobile_verified
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // has_agreed
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0 // is_fcm_sent
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Refills an existing instance from the same cursor positions as the creating readEntity.
        entity.setName(cursor.getString(offset + 0));
        entity.setPassword(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setToken(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFirst_name(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLast_name(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setInitials(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIs_email_verified(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setIs_mobile_verified(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setHas_agreed(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setIs_fcm_sent(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
     }
    
    @Override
    protected final String updateKeyAfterInsert(User entity, long rowId) {
        // The key is the name the caller set. rowId is SQLite's internal row id for the new row
        // and is not stored in the entity.
        return entity.getName();
    }
    
    @Override
    public String getKey(User entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getName();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(User entity) {
        // Requires a non-null entity. Returns true whenever a name is set, whether or not the row
        // exists in the table.
        return entity.getName() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returns true; the three-argument readEntity relies on the setters to update an instance
        // in place.
        return true;
    }
    
}
