/*
 * Maps CompletedLevels objects to the completed_levels table through greenDAO's hooks. The table
 * has three columns: an auto-assigned id, a nullable game name and a required game level. The
 * Properties ordinals, the DDL, the bind indexes and the cursor offsets all follow this one column
 * order, so a change to one must be made in all. Inserts bind fields into a statement, and loads
 * build entities from cursor columns at an offset. The rowid from an insert is written back as the
 * id.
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
 * DAO for table "completed_levels".
*/
public class CompletedLevelsDao extends AbstractDao<CompletedLevels, Long> {

    public static final String TABLENAME = "completed_levels";

    /**
     * Properties of entity CompletedLevels.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 2 equal the cursor offsets used in readEntity, and Id is the only
         * primary-key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Game_name = new Property(1, String.class, "game_name", false, "GAME_NAME");
        public final static Property Game_level = new Property(2, int.class, "game_level", false, "GAME_LEVEL");
    }


    public CompletedLevelsDao(DaoConfig config) {
        super(config);
    }
    
    public CompletedLevelsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + constraint + "\"completed_levels\" (");
        // A NULL id on insert lets AUTOINCREMENT choose a rowid not used before in this table.
        builder.append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"); // 0: id
        builder.append("\"GAME_NAME\" TEXT,"); // 1: game_name
        // GAME_LEVEL is NOT NULL to match the entity's int field, which is always bound.
        builder.append("\"GAME_LEVEL\" INTEGER NOT NULL );"); // 2: game_level
        db.execSQL(builder.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"completed_levels\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CompletedLevels entity) {
        // Clearing drops values left from any earlier use of the statement, so a null id or name
        // binds as NULL rather than as a stale value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String game_name = entity.getGame_name();
        if (game_name != null) {
            stmt.bindString(2, game_name);
        }
        // The level is bound at index 3, one past its ordinal of 2, with no null check because it
        // is a primitive int.
        stmt.bindLong(3, entity.getGame_level());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CompletedLevels entity) {
        // Mirrors the DatabaseStatement overload for Android's SQLiteStatement; keep both
        // identical.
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
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CompletedLevels readEntity(Cursor cursor, int offset) {
        // With offset 0 the columns read are 0, 1 and 2. game_level needs no null check because
        // its column is NOT NULL.
        CompletedLevels entity = new CompletedLevels( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // game_name
            cursor.getInt(offset + 2) // game_level
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CompletedLevels entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGame_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGame_level(cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(CompletedLevels entity, long rowId) {
        // Stores the inserted rowid as the id, so hasKey and getKey report it from then on.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CompletedLevels entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(CompletedLevels entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
