/*
 * Maps EcgRecord to a greenDAO table keyed by a Long id. Each Property constant carries the
 * field's ordinal, Java type, field name, primary-key flag and column name, and only the id is a
 * key. RecordStore builds its filtered, newest-first query from the userFlag, deviceAddress and
 * date constants.
 */
package com.cynenix.micms.database;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

public class EcgRecordDao extends AbstractDao<EcgRecord, Long> {

    public EcgRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static class EcgRecordProperties {
        // Properties for data storage
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinals run from 0 to 5 in the same order as the arguments of EcgRecord's six-value
         * constructor.
         */
        public final static Property deviceAddress = new Property(1, String.class, "mDeviceAddress", false, "M_DEVICE_ADDRESS");
        public final static Property userFlag = new Property(2, String.class, "mUserFlag", false, "M_USER_FLAG");
        public final static Property code = new Property(3, int.class, "mCode", false, "M_CODE");
        public final static Property dataSrc = new Property(4, String.class, "mDataSrc", false, "M_DATA_SRC");
        public final static Property date = new Property(5, Date.class, "mDate", false, "M_DATE");
    }
}
