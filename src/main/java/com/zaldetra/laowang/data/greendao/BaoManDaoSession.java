/*
 * Holds the data-access objects for one session. The constructor takes the BaoManDao config from
 * the master's map and clones it, gives the copy its own identity scope of the requested type,
 * then builds one BaoManDao from it and registers that DAO for the BaoMan class. getArticleDao
 * returns that DAO, and clear empties its entity cache.
 */
package com.zaldetra.laowang.data.greendao;

import android.database.sqlite.SQLiteDatabase;

import com.zaldetra.laowang.data.model.BaoMan;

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
public class BaoManDaoSession extends AbstractDaoSession {

    private final DaoConfig articleDaoConfig;
    private final BaoManDao articleDao;

    public BaoManDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig>daoConfigMap) {
        super(db);
        // Cloning keeps each session's identity scope separate, so cached entities are not shared
        // between sessions; the map must contain BaoManDao, which BaoManMaster registers in its
        // constructor.
        articleDaoConfig = daoConfigMap.get(BaoManDao.class).clone();
        articleDaoConfig.initIdentityScope(type);
        articleDao = new BaoManDao (articleDaoConfig, this);
        registerDao(BaoMan.class, articleDao);
    }
    
    public void clear() {
        // After this, reads build fresh objects from the database instead of returning cached
        // instances.
        articleDaoConfig.getIdentityScope().clear();
    }
    
    public BaoManDao getArticleDao() {
        return articleDao;
    }
    
}
