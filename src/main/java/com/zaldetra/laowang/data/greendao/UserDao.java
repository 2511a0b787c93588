/*
 * Maps User objects to rows of the USER SQLite table for greenDAO. createTable and dropTable
 * manage the table, bindValues writes an entity's fields into a prepared statement, and readKey
 * and readEntity read them back from a cursor starting at a given column offset. The Properties
 * ordinals, the statement index minus one and the cursor offset all follow one column order: _id
 * first, then nine TEXT columns. After an insert, updateKeyAfterInsert puts the generated row id
 * on the entity, so later updates and key lookups find it.
 */
package com.zaldetra.laowang.data.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zaldetra.laowang.data.model.User;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for the USER table of the collection database, keyed by the Long _id column. The column
 * order is the order of User's 10-argument constructor.
 */
public class UserDao extends AbstractDao<User, Long> {

    /**
     * Must match the quoted table name written out in createTable and dropTable.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's cursor offset and its binding index minus one. Id alone is
         * flagged as the primary key and lives in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property UserAvatar = new Property(3, String.class, "userAvatar", false, "USER_AVATAR");
        public final static Property Email = new Property(4, String.class, "email", false, "EMAIL");
        public final static Property ArticlesCount = new Property(5, String.class, "articlesCount", false, "ARTICLES_COUNT");
        public final static Property FriendsCount = new Property(6, String.class, "friendsCount", false, "FRIENDS_COUNT");
        public final static Property FollowersCount = new Property(7, String.class, "followersCount", false, "FOLLOWERS_COUNT");
        public final static Property NimabiCount = new Property(8, String.class, "nimabiCount", false, "NIMABI_COUNT");
        public final static Property NewArticlesAmount = new Property(9, String.class, "newArticlesAmount", false, "NEW_ARTICLES_AMOUNT");
    }

    public UserDao(DaoConfig config) {
        super(config);
    }

    public UserDao(DaoConfig config, UserDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, creating a table that is already there does nothing instead of
        // failing. Every column but _id is TEXT, so the counts are stored and read back as
        // strings.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" +
                "'_id' INTEGER PRIMARY KEY ," +
                "'USERNAME' TEXT ," +
                "'USER_ID' TEXT ," +
                "'USER_AVATAR' TEXT ," +
                "'EMAIL' TEXT ," +
                "'ARTICLES_COUNT' TEXT ," +
                "'FRIENDS_COUNT' TEXT ," +
                "'FOLLOWERS_COUNT' TEXT ," +
                "'NIMABI_COUNT' TEXT ," +
                "'NEW_ARTICLES_AMOUNT' TEXT);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // The statement may already hold values from an earlier entity. Without clearing, an index
        // this entity leaves null would keep that earlier value.
        stmt.clearBindings();

        // A null value leaves its index as NULL; SQLite generates the key for a null id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The array order must match the column order. Element i binds to index i + 2 because
        // index 1 is _id: username (i = 0) goes to index 2, USERNAME, and the last element (i = 8)
        // goes to index 10, NEW_ARTICLES_AMOUNT.
        String[] values = {entity.getUsername(), entity.getUserId(), entity.getUserAvatar(), entity.getEmail(),
                entity.getArticlesCount(), entity.getFriendsCount(), entity.getFollowersCount(),
                entity.getNimabiCount(), entity.getNewArtclesAmount()};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                stmt.bindString(i + 2, values[i]);
            }
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the same reader work when the User columns start partway into a cursor
        // row. isNull is checked first so a missing key reads as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // The constructor's arguments are in column order, so a change to the columns must be made
        // here, in bindValues and in Properties together.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // username
            cursor.getString(offset + 2), // userId
            cursor.getString(offset + 3), // userAvatar
            cursor.getString(offset + 4), // email
            cursor.getString(offset + 5), // articlesCount
            cursor.getString(offset + 6), // friendsCount
            cursor.getString(offset + 7), // followersCount
            cursor.getString(offset + 8), // nimabiCount
            cursor.getString(offset + 9) // newArticlesAmount
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Refreshes an existing instance in place with the same column mapping, instead of
        // building a new User.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUsername(cursor.getString(offset + 1));
        entity.setUserId(cursor.getString(offset + 2));
        entity.setUserAvatar(cursor.getString(offset + 3));
        entity.setEmail(cursor.getString(offset + 4));
        entity.setArticlesCount(cursor.getString(offset + 5));
        entity.setFriendsCount(cursor.getString(offset + 6));
        entity.setFollowersCount(cursor.getString(offset + 7));
        entity.setNimabiCount(cursor.getString(offset + 8));
        entity.setNewArticlesAmount(cursor.getString(offset + 9));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // For an INTEGER PRIMARY KEY column the SQLite row id is the key itself, so a User
        // inserted with a null id leaves here carrying its new id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows existing rows to be rewritten through the DAO's update calls.
        return true;
    }

}
