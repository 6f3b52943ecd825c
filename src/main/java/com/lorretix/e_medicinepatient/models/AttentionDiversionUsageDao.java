/*
 * Maps AttentionDiversionUsage objects to rows of the diversion_usage table through the hooks
 * greenDAO calls from its generic insert, update, load and query methods. createTable and
 * dropTable issue the DDL. The bindValues pair copies the entity's seven fields into statement
 * parameters 1 to 7, and the readEntity pair copies cursor columns back starting at a caller-given
 * offset. The Properties ordinals, the DDL, the bind indexes and the cursor offsets all follow one
 * column order, so a change to one must be made in all four. The database assigns the id on
 * insert, and that id is written back into the entity.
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
 * DAO for table "diversion_usage".
*/
public class AttentionDiversionUsageDao extends AbstractDao<AttentionDiversionUsage, Long> {

    public static final String TABLENAME = "diversion_usage";

    /**
     * Properties of entity AttentionDiversionUsage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is its ordinal. It equals the cursor offset read in
         * readEntity and is one less than the bind index. Only Id is flagged as the primary key,
         * and it maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Game_name = new Property(1, String.class, "game_name", false, "GAME_NAME");
        public final static Property Game_level = new Property(2, int.class, "game_level", false, "GAME_LEVEL");
        public final static Property Score = new Property(3, int.class, "score", false, "SCORE");
        public final static Property Start_date_time = new Property(4, String.class, "start_date_time", false, "START_DATE_TIME");
        public final static Property End_date_time = new Property(5, String.class, "end_date_time", false, "END_DATE_TIME");
        public final static Property Prescription_id = new Property(6, Long.class, "prescription_id", false, "PRESCRIPTION_ID");
    }


    public AttentionDiversionUsageDao(DaoConfig config) {
        super(config);
    }
    
    public AttentionDiversionUsageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true the statement becomes CREATE TABLE IF NOT EXISTS, so it does
        // nothing on a database that already holds the table instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + constraint + "\"diversion_usage\" (");
        // An unset id binds as NULL on insert, and AUTOINCREMENT then picks a rowid not used
        // before in this table.
        builder.append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"); // 0: id
        builder.append("\"GAME_NAME\" TEXT,"); // 1: game_name
        // GAME_LEVEL and SCORE are NOT NULL because the entity holds them as int, which is why
        // they are always bound and read without a null check.
        builder.append("\"GAME_LEVEL\" INTEGER NOT NULL ,"); // 2: game_level
        builder.append("\"SCORE\" INTEGER NOT NULL ,"); // 3: score
        builder.append("\"START_DATE_TIME\" TEXT,"); // 4: start_date_time
        builder.append("\"END_DATE_TIME\" TEXT,"); // 5: end_date_time
        builder.append("\"PRESCRIPTION_ID\" INTEGER);"); // 6: prescription_id
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"diversion_usage\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, AttentionDiversionUsage entity) {
        // Clearing first matters if the statement is reused. A field that is null now is skipped
        // below, and without the clear it would keep the previous entity's value instead of
        // binding NULL.
        stmt.clearBindings();
 
        // Bind indexes are one-based, so the id at ordinal 0 goes to parameter 1. A null id leaves
        // the parameter NULL so the database assigns the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String game_name = entity.getGame_name();
        if (game_name != null) {
            stmt.bindString(2, game_name);
        }
        // Primitive ints cannot be null, so they are bound unconditionally; a level of 3 binds as
        // the long 3.
        stmt.bindLong(3, entity.getGame_level());
        stmt.bindLong(4, entity.getScore());
 
        String start_date_time = entity.getStart_date_time();
        if (start_date_time != null) {
            stmt.bindString(5, start_date_time);
        }
 
        String end_date_time = entity.getEnd_date_time();
        if (end_date_time != null) {
            stmt.bindString(6, end_date_time);
        }
 
        Long prescription_id = entity.getPrescription_id();
        if (prescription_id != null) {
            stmt.bindLong(7, prescription_id);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AttentionDiversionUsage entity) {
        // Performs the same bindings as the DatabaseStatement overload, but for Android's native
        // statement type; keep the two in step when a column changes.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String game_name = entity.getGame_name();
        if (game_name != null) {
            stmt.bindString(2, game_name);
        }
        stmt.bindLong(3, entity.getGame_level());
        stmt.bindLong(4, entity.getScore());
 
        String start_date_time = entity.getStart_date_time();
        if (start_date_time != null) {
            stmt.bindString(5, start_date_time);
        }
 
        String end_date_time = entity.getEnd_date_time();
        if (end_date_time != null) {
            stmt.bindString(6, end_date_time);
        }
 
        Long prescription_id = entity.getPrescription_id();
        if (prescription_id != null) {
            stmt.bindLong(7, prescription_id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset+0. With offset 0 it is the first column, and a NULL there yields
        // null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AttentionDiversionUsage readEntity(Cursor cursor, int offset) {
        // Reads columns offset through offset+6 in Properties order. Nullable columns are tested
        // with isNull first because getLong on a NULL column returns 0, which would look like a
        // real value.
        AttentionDiversionUsage entity = new AttentionDiversionUsage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // game_name
            cursor.getInt(offset + 2), // game_level
            cursor.getInt(offset + 3), // score
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // start_date_time
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // end_date_time
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // prescription_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AttentionDiversionUsage entity, int offset) {
        // Fills an existing instance in place rather than building a new one, and must mirror the
        // constructor-based overload column for column.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGame_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGame_level(cursor.getInt(offset + 2));
        entity.setScore(cursor.getInt(offset + 3));
        entity.setStart_date_time(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEnd_date_time(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPrescription_id(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(AttentionDiversionUsage entity, long rowId) {
        // The inserted rowid becomes the entity's id, so a row stored as rowid 12 leaves getId()
        // returning 12 and hasKey true.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AttentionDiversionUsage entity) {
        // Returns null both for a null entity and for an entity not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(AttentionDiversionUsage entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
