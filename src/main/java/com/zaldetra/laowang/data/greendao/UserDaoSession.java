/*
 * Builds one UserDao from a cloned copy of the master's UserDao config. The copy gets an identity
 * scope of the requested type, and the DAO is registered so the session's User-level calls reach
 * it.
 */
package com.zaldetra.laowang.data.greendao;

import android.database.sqlite.SQLiteDatabase;

import com.zaldetra.laowang.data.model.User;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class UserDaoSession extends AbstractDaoSession {

    private final DaoConfig userDaoConfig;
    private final UserDao userDao;

    public UserDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);
        // The config is cloned so this session gets its own identity scope.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);
        userDao = new UserDao(userDaoConfig, this);
        registerDao(User.class, userDao);
    }

    /**
     * Empties only this session's identity scope, so later loads read rows afresh instead of
     * returning cached User instances. The database itself is left as it is.
     */
    public void clear() {
        userDaoConfig.getIdentityScope().clear();
    }

    public UserDao getUserDao() {
        return userDao;
    }

}
