package com.peltara.acron.greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session holding the acron DAOs. Written by hand in the form greenDAO 1.3 generates.
 */
public class DaoSession extends AbstractDaoSession {
    private final TaskInfoModelDao taskInfoModelDao;
    private final TaskStatusModelDao taskStatusModelDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        DaoConfig taskInfoConfig = daoConfigMap.get(TaskInfoModelDao.class).clone();
        taskInfoConfig.initIdentityScope(type);
        DaoConfig taskStatusConfig = daoConfigMap.get(TaskStatusModelDao.class).clone();
        taskStatusConfig.initIdentityScope(type);
        taskInfoModelDao = new TaskInfoModelDao(taskInfoConfig, this);
        taskStatusModelDao = new TaskStatusModelDao(taskStatusConfig, this);
        registerDao(TaskInfoModel.class, taskInfoModelDao);
        registerDao(TaskStatusModel.class, taskStatusModelDao);
    }

    public TaskInfoModelDao getTaskInfoModelDao() {
        return taskInfoModelDao;
    }

    public TaskStatusModelDao getTaskStatusModelDao() {
        return taskStatusModelDao;
    }
}
