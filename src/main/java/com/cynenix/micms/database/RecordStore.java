/*
 * Keeps one process-wide store over the greenDAO database file rencare.db. getDaoMaster opens the
 * file writable on first use, getDaoSession makes one session from that master, and getInstance
 * takes the session's EcgRecordDao. The master, session and open helper are static, so every
 * caller shares one connection. insert and queryRecords use the DAO that getInstance sets, so
 * getInstance must run before either.
 */
package com.cynenix.micms.database;

import android.content.Context;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class RecordStore {
    private static RecordStore instance;
    private EcgRecordDao dao;
    private static DaoMaster daoMaster;
    private static DaoSession daoSession;
    private static DaoMaster.DevOpenHelper openHelper;

    private RecordStore() {
    }

    public static DaoMaster getDaoMaster(Context context) {
        if (daoMaster == null) {
            openHelper = new DaoMaster.DevOpenHelper(context, "rencare.db", null);
            daoMaster = new DaoMaster(openHelper.getWritableDatabase());
        }
        return daoMaster;
    }

    public static DaoSession getDaoSession(Context context) {
        if (daoSession == null) {
            if (daoMaster == null) {
                daoMaster = getDaoMaster(context);
            }
            daoSession = daoMaster.newSession();
        }

        return daoSession;
    }

    public static RecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new RecordStore();
            // The session comes through getDaoSession, so a session made by an earlier direct call
            // is reused rather than replaced.
            daoSession = getDaoSession(context);
            instance.dao = daoSession.getEcgRecordDao();
        }
        return instance;
    }

    public void insert(EcgRecord record){
        dao.insert(record);
    }

    public List<EcgRecord> queryRecords(String userFlag, String deviceAddress){
        QueryBuilder<EcgRecord> builder = dao.queryBuilder();
        // Both conditions must hold, so the list holds one user's records from one device, newest
        // date first.
        builder.where(EcgRecordDao.EcgRecordProperties.userFlag.eq(userFlag),
                EcgRecordDao.EcgRecordProperties.deviceAddress.eq(deviceAddress))
        .orderDesc(EcgRecordDao.EcgRecordProperties.date);
        return builder.list();
    }
}
