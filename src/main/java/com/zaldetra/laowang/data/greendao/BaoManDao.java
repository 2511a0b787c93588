/*
 * Maps BaoMan objects to rows of the BAOMAN SQLite table for greenDAO. Properties fixes each
 * field's column ordinal and name, createTable and dropTable manage the schema, bindValues writes
 * an entity into a prepared insert or update statement, and readKey and the two readEntity methods
 * read a cursor row back. All of these depend on one shared column order: the property with
 * ordinal n is read from cursor position offset + n and bound at statement index n + 1. The key is
 * the nullable Long in _id, and after an insert updateKeyAfterInsert copies the new row id into
 * the entity.
 */
package com.zaldetra.laowang.data.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zaldetra.laowang.data.model.BaoMan;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class BaoManDao extends AbstractDao<BaoMan, Long> {

    /**
     * Table name used in the statements below; they spell 'BAOMAN' out themselves instead of
     * reading this constant.
     */
    public static final String TABLENAME = "BAOMAN";

    /**
     * Properties of entity BaoMan.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only this property has the primary-key flag set to true, and its column is _id; its
         * ordinal 0 matches bind index 1 and cursor position offset + 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Every non-key property is a String stored as TEXT, including the count, size and time
         * fields, so any numeric meaning has to be parsed by callers.
         */
        public final static Property BaoManId = new Property(1, String.class, "baoManId", false, "BAOMAN_ID");
        public final static Property BaoManTitle = new Property(2, String.class, "baoManTitle", false, "BAOMAN_TITLE");
        public final static Property BaoManUp = new Property(3, String.class, "baoManUp", false, "BAOMAN_UP");
        public final static Property BaoManDown = new Property(4, String.class, "baoManDown", false, "BAOMAN_DOWN");
        public final static Property BaoManRewardCount = new Property(5, String.class, "baoManRewardCount", false, "BAOMAN_REWARD_COUNT");
        public final static Property BaoManCommentCount = new Property(6, String.class, "baoManCommentCount", false, "BAOMAN_COMMENT_COUNT");
        public final static Property BaoManWatchedCount = new Property(7, String.class, "baoManWatchedCount", false, "BAOMAN_WATCHED_COUNT");
        public final static Property BaoManCreateTime = new Property(8, String.class, "baoManCreateTime", false, "BAOMAN_CREATE_TIME");
        public final static Property ImageUrl = new Property(9, String.class, "imageUrl", false, "IMAGE_URL");
        public final static Property ImageType = new Property(10, String.class, "imageType", false, "IMAGE_TYPE");
        public final static Property ImageHeight = new Property(11, String.class, "imageHeight", false, "IMAGE_HEIGHT");
        public final static Property ImageWidth = new Property(12, String.class, "imageWidth", false, "IMAGE_WIDTH");
        public final static Property UserId = new Property(13, String.class, "userId", false, "USER_ID");
        public final static Property Username = new Property(14, String.class, "username", false, "USERNAME");
        public final static Property UserAvatar = new Property(15, String.class, "userAvatar", false, "USER_AVATAR");
    }

    public BaoManDao(DaoConfig config) {
        super(config);
    }

    /**
     * Used by BaoManDaoSession so that this DAO is tied to that session.
     */
    public BaoManDao(DaoConfig config, BaoManDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With IF NOT EXISTS the CREATE is skipped without error when the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because _id is declared INTEGER PRIMARY KEY, SQLite uses it as the rowid, so inserting a
        // row whose _id is NULL makes SQLite assign a new id.
        db.execSQL("CREATE TABLE " + constraint + "'BAOMAN' (" +
                "'_id' INTEGER PRIMARY KEY ," +
                "'BAOMAN_ID' TEXT ," +
                "'BAOMAN_TITLE' TEXT ," +
                "'BAOMAN_UP' TEXT ," +
                "'BAOMAN_DOWN' TEXT ," +
                "'BAOMAN_REWARD_COUNT' TEXT ," +
                "'BAOMAN_COMMENT_COUNT' TEXT ," +
                "'BAOMAN_WATCHED_COUNT' TEXT ," +
                "'BAOMAN_CREATE_TIME' TEXT ," +
                "'IMAGE_URL' TEXT ," +
                "'IMAGE_TYPE' TEXT ," +
                "'IMAGE_HEIGHT' TEXT ," +
                "'IMAGE_WIDTH' TEXT ," +
                "'USER_ID' TEXT ," +
                "'USERNAME' TEXT ," +
                "'USER_AVATAR' TEXT);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BAOMAN'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BaoMan entity) {
        // The statement is reused across entities and null fields are skipped below, so clearing
        // is what makes a skipped field NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves index 1 as NULL, which makes SQLite pick the row id; that id then comes
        // back through updateKeyAfterInsert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Bind index is the property ordinal plus one, because SQLite parameters start at 1; for
        // example BaoManId has ordinal 1 and is bound at 2.
        if (entity.getBaoManId() != null) stmt.bindString(2, entity.getBaoManId());
        if (entity.getBaoManTitle() != null) stmt.bindString(3, entity.getBaoManTitle());
        if (entity.getBaoManUp() != null) stmt.bindString(4, entity.getBaoManUp());
        if (entity.getBaoManDown() != null) stmt.bindString(5, entity.getBaoManDown());
        if (entity.getBaoManRewardCount() != null) stmt.bindString(6, entity.getBaoManRewardCount());
        if (entity.getBaoManCommentCount() != null) stmt.bindString(7, entity.getBaoManCommentCount());
        if (entity.getBaoManWatchedCount() != null) stmt.bindString(8, entity.getBaoManWatchedCount());
        if (entity.getBaoManCreateTime() != null) stmt.bindString(9, entity.getBaoManCreateTime());
        if (entity.getImageUrl() != null) stmt.bindString(10, entity.getImageUrl());
        if (entity.getImageType() != null) stmt.bindString(11, entity.getImageType());
        if (entity.getImageHeight() != null) stmt.bindString(12, entity.getImageHeight());
        if (entity.getImageWidth() != null) stmt.bindString(13, entity.getImageWidth());
        if (entity.getUserId() != null) stmt.bindString(14, entity.getUserId());
        if (entity.getUsername() != null) stmt.bindString(15, entity.getUsername());
        if (entity.getUserAvatar() != null) stmt.bindString(16, entity.getUserAvatar());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read when this entity's columns do not begin at position 0 of
        // the cursor, for example in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public BaoMan readEntity(Cursor cursor, int offset) {
        // The argument order must match the constructor of BaoMan and the column order of the
        // table; only the id is checked with isNull, so a NULL key stays null instead of being
        // read as a number.
        BaoMan entity = new BaoMan( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // baoManId
            cursor.getString(offset + 2), // baoManTitle
            cursor.getString(offset + 3), // baoManUp
            cursor.getString(offset + 4), // baoManDown
            cursor.getString(offset + 5), // baoManRewardCount
            cursor.getString(offset + 6), // baoManCommentCount
            cursor.getString(offset + 7), // baoManWatchedCount
            cursor.getString(offset + 8), // baoManCreateTime
            cursor.getString(offset + 9), // imageUrl
            cursor.getString(offset + 10), // imageType
            cursor.getString(offset + 11), // imageHeight
            cursor.getString(offset + 12), // imageWidth
            cursor.getString(offset + 13), // userId
            cursor.getString(offset + 14), // username
            cursor.getString(offset + 15) // userAvatar
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BaoMan entity, int offset) {
        // Fills an existing instance in place, using the same positions as the constructor call
        // above, so both readEntity methods must be changed together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBaoManId(cursor.getString(offset + 1));
        entity.setBaoManTitle(cursor.getString(offset + 2));
        entity.setBaoManUp(cursor.getString(offset + 3));
        entity.setBaoManDown(cursor.getString(offset + 4));
        entity.setBaoManRewardCount(cursor.getString(offset + 5));
        entity.setBaoManCommentCount(cursor.getString(offset + 6));
        entity.setBaoManWatchedCount(cursor.getString(offset + 7));
        entity.setBaoManCreateTime(cursor.getString(offset + 8));
        entity.setImageUrl(cursor.getString(offset + 9));
        entity.setImageType(cursor.getString(offset + 10));
        entity.setImageHeight(cursor.getString(offset + 11));
        entity.setImageWidth(cursor.getString(offset + 12));
        entity.setUserId(cursor.getString(offset + 13));
        entity.setUsername(cursor.getString(offset + 14));
        entity.setUserAvatar(cursor.getString(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BaoMan entity, long rowId) {
        // Storing the row id returned by the insert lets later updates and deletes by key find
        // this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BaoMan entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells greenDAO that entities of this type may be updated after they are
        // inserted.
        return true;
    }
    
}
