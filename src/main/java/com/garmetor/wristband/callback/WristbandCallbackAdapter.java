/*
 * Gives every WristbandCallback method an empty default, so a listener overrides only the events
 * it needs, except the methods redeclared abstract here, which each concrete subclass must still
 * implement. These cover live health readings, the data-sync callbacks other than sleep totals and
 * ECG results, find-phone, unbinding, battery reports and command-send reports, so no subclass can
 * silently ignore them.
 */
package com.garmetor.wristband.callback;

import com.garmetor.wristband.entity.MetricListener;
import com.garmetor.wristband.entity.SyncListener;
import com.garmetor.wristband.entity.TodayTotalData;
import com.garmetor.wristband.entity.WristbandAlarm;
import com.garmetor.wristband.entity.WristbandPacket;
import com.garmetor.wristband.entity.WristbandSettings;
import com.garmetor.wristband.entity.WristbandVersion;
import com.garmetor.wristband.entity.config.NotificationConfig;

import java.util.List;

public abstract class WristbandCallbackAdapter implements WristbandCallback {

    @Override
    public void onResponseWristbandVersion(WristbandVersion info) {

    }

    @Override
    public void onResponseWristbandConfig(WristbandPacket packet) {

    }

    /**
     * Redeclared abstract with no empty body, so a subclass that does not handle live heart rate,
     * step, distance, calorie and sport values fails to compile.
     */
    @Override
    public abstract void onResultHealthyRealTimeData(
            int heartRate, int step, int distance, int calorie, int sport);

    @Override
    public void onOpenHealthyRealTimeData(int type, boolean status) {

    }

    @Override
    public void onCloseHealthyRealTimeData(int type) {

    }

    @Override
    public void onResultGSensor(byte[] rawData) {

    }

    @Override
    public void onOpenGSensor(boolean success) {

    }

    @Override
    public void onCloseGSensor() {

    }

    @Override
    public void onResultEcgRealTimeData(byte[] rawData) {

    }

    @Override
    public void onResponseAlarmList(List<WristbandAlarm> alarmList) {

    }

    @Override
    public void onResponseNotificationConfig(NotificationConfig notificationSwitchSettings) {

    }

    /**
     * Sync start, result list, end status and today's totals are all abstract, while the sleep and
     * ECG sync callbacks keep empty defaults.
     */
    @Override
    public abstract void onSyncDataStart(int count);

    @Override
    public abstract void onSyncDataResult(List<WristbandSettings> settingsList);

    @Override
    public void onSyncDataSleepTotalData(List<MetricListener> metricListeners) {

    }

    @Override
    public void onSyncDataEcgResult(List<SyncListener> ecgResults) {

    }

    @Override
    public abstract void onSyncDataEnd(boolean status);

    @Override
    public abstract void onSyncDataTodayTotalData(TodayTotalData totalData);

    @Override
    public abstract void onFindPhone();

    @Override
    public void onHungUpPhone() {

    }

    @Override
    public void onCameraTakePhoto() {

    }

    @Override
    public abstract void onUserUnBind(boolean status);

    @Override
    public abstract void onResponseBattery(int charge, int batteryStatus);

    @Override
    public void onResponseEnterOTA(boolean success, int reason) {

    }

    /**
     * Abstract like the battery and unbind reports; receives the response flag and the command
     * value as given.
     */
    @Override
    public abstract void onCommandSend(boolean response, int command);
}
