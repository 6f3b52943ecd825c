/*
 * Builds one DAO per table for a single unit of work, each with its own copy of the master's
 * DaoConfig so the identity cache belongs to this session alone. The constructor clones every
 * config and initialises it with the requested scope type. It then constructs the DAOs over those
 * configs and registers each DAO under its entity class, so the generic session methods can find
 * the right DAO for an object. clear() empties those caches, and the getters hand out the same DAO
 * instances for the session's lifetime.
 */
package com.lorretix.e_medicinepatient.models;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * The configs are kept so clear() can reach each DAO's identity scope after construction.
     */
    private final DaoConfig maskerUsageDaoConfig;
    private final DaoConfig completedLevelsDaoConfig;
    private final DaoConfig prescriptionDataDaoConfig;
    private final DaoConfig medicineIntakeDaoConfig;
    private final DaoConfig prescriptionDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig medicineUsageDaoConfig;
    private final DaoConfig medicinesDaoConfig;
    private final DaoConfig attentionDiversionUsageDaoConfig;
    private final DaoConfig maskerDaoConfig;
    private final DaoConfig subscriptionDaoConfig;

    /**
     * Created once in the constructor and returned by the getters, so every DAO here belongs to
     * this session.
     */
    private final MaskerUsageDao maskerUsageDao;
    private final CompletedLevelsDao completedLevelsDao;
    private final PrescriptionDataDao prescriptionDataDao;
    private final MedicineIntakeDao medicineIntakeDao;
    private final PrescriptionDao prescriptionDao;
    private final UserDao userDao;
    private final MedicineUsageDao medicineUsageDao;
    private final MedicinesDao medicinesDao;
    private final AttentionDiversionUsageDao attentionDiversionUsageDao;
    private final MaskerDao maskerDao;
    private final SubscriptionDao subscriptionDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the master's shared map untouched, so two sessions never share a cache.
        // get returns null for an unregistered DAO class, and the clone call then throws.
        maskerUsageDaoConfig = daoConfigMap.get(MaskerUsageDao.class).clone();
        // Sets the cache kind, for example Session for one object per key or None for no caching.
        maskerUsageDaoConfig.initIdentityScope(type);

        completedLevelsDaoConfig = daoConfigMap.get(CompletedLevelsDao.class).clone();
        completedLevelsDaoConfig.initIdentityScope(type);

        prescriptionDataDaoConfig = daoConfigMap.get(PrescriptionDataDao.class).clone();
        prescriptionDataDaoConfig.initIdentityScope(type);

        medicineIntakeDaoConfig = daoConfigMap.get(MedicineIntakeDao.class).clone();
        medicineIntakeDaoConfig.initIdentityScope(type);

        prescriptionDaoConfig = daoConfigMap.get(PrescriptionDao.class).clone();
        prescriptionDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        medicineUsageDaoConfig = daoConfigMap.get(MedicineUsageDao.class).clone();
        medicineUsageDaoConfig.initIdentityScope(type);

        medicinesDaoConfig = daoConfigMap.get(MedicinesDao.class).clone();
        medicinesDaoConfig.initIdentityScope(type);

        attentionDiversionUsageDaoConfig = daoConfigMap.get(AttentionDiversionUsageDao.class).clone();
        attentionDiversionUsageDaoConfig.initIdentityScope(type);

        maskerDaoConfig = daoConfigMap.get(MaskerDao.class).clone();
        maskerDaoConfig.initIdentityScope(type);

        subscriptionDaoConfig = daoConfigMap.get(SubscriptionDao.class).clone();
        subscriptionDaoConfig.initIdentityScope(type);

        // The DAOs are built only after all configs are initialised, and each receives this
        // session as its owner.
        maskerUsageDao = new MaskerUsageDao(maskerUsageDaoConfig, this);
        completedLevelsDao = new CompletedLevelsDao(completedLevelsDaoConfig, this);
        prescriptionDataDao = new PrescriptionDataDao(prescriptionDataDaoConfig, this);
        medicineIntakeDao = new MedicineIntakeDao(medicineIntakeDaoConfig, this);
        prescriptionDao = new PrescriptionDao(prescriptionDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        medicineUsageDao = new MedicineUsageDao(medicineUsageDaoConfig, this);
        medicinesDao = new MedicinesDao(medicinesDaoConfig, this);
        attentionDiversionUsageDao = new AttentionDiversionUsageDao(attentionDiversionUsageDaoConfig, this);
        maskerDao = new MaskerDao(maskerDaoConfig, this);
        subscriptionDao = new SubscriptionDao(subscriptionDaoConfig, this);

        // Maps entity classes to DAOs, which lets calls such as insert(entity) or load(Class, key)
        // on the session route to the right table.
        registerDao(MaskerUsage.class, maskerUsageDao);
        registerDao(CompletedLevels.class, completedLevelsDao);
        registerDao(PrescriptionData.class, prescriptionDataDao);
        registerDao(MedicineIntake.class, medicineIntakeDao);
        registerDao(Prescription.class, prescriptionDao);
        registerDao(User.class, userDao);
        registerDao(MedicineUsage.class, medicineUsageDao);
        registerDao(Medicines.class, medicinesDao);
        registerDao(AttentionDiversionUsage.class, attentionDiversionUsageDao);
        registerDao(Masker.class, maskerDao);
        registerDao(Subscription.class, subscriptionDao);
    }
    
    public void clear() {
        // Emptying the caches makes later loads read fresh rows from the database instead of
        // returning objects held from earlier in the session; the DAOs and configs stay usable.
        maskerUsageDaoConfig.clearIdentityScope();
        completedLevelsDaoConfig.clearIdentityScope();
        prescriptionDataDaoConfig.clearIdentityScope();
        medicineIntakeDaoConfig.clearIdentityScope();
        prescriptionDaoConfig.clearIdentityScope();
        userDaoConfig.clearIdentityScope();
        medicineUsageDaoConfig.clearIdentityScope();
        medicinesDaoConfig.clearIdentityScope();
        attentionDiversionUsageDaoConfig.clearIdentityScope();
        maskerDaoConfig.clearIdentityScope();
        subscriptionDaoConfig.clearIdentityScope();
    }

    /**
     * Returns the DAO created in the constructor, never a new one, so all callers share its
     * identity cache.
     */
    public MaskerUsageDao getMaskerUsageDao() {
        return maskerUsageDao;
    }

    public CompletedLevelsDao getCompletedLevelsDao() {
        return completedLevelsDao;
    }

    public PrescriptionDataDao getPrescriptionDataDao() {
        return prescriptionDataDao;
    }

    public MedicineIntakeDao getMedicineIntakeDao() {
        return medicineIntakeDao;
    }

    public PrescriptionDao getPrescriptionDao() {
        return prescriptionDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public MedicineUsageDao getMedicineUsageDao() {
        return medicineUsageDao;
    }

    public MedicinesDao getMedicinesDao() {
        return medicinesDao;
    }

    /**
     * The DAO for diversion_usage rows, tied to this session's cache.
     */
    public AttentionDiversionUsageDao getAttentionDiversionUsageDao() {
        return attentionDiversionUsageDao;
    }

    public MaskerDao getMaskerDao() {
        return maskerDao;
    }

    /**
     * The DAO built from the subscription config cloned for this session.
     */
    public SubscriptionDao getSubscriptionDao() {
        return subscriptionDao;
    }

}
