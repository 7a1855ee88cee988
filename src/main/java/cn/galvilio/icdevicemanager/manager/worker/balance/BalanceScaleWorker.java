/*
 * Runs a Bluetooth LE balance scale session. After connecting it discovers the FFB0 service,
 * enables notifications on FFB2, and queues three command batches for FFB1: user info, time sync
 * and weight unit. Batches wait in sendQueue and are written one packet at a time. Each write
 * completion advances to the next packet, and the head batch is removed only when the scale
 * returns an acknowledgement packet (type 204), which also starts the next batch. Incoming weight
 * packets update one shared BodyFatData, and a clone is published whenever the weight changes or a
 * reading locks. Connected is published only after an acknowledgement of type 3 reports success.
 */
package cn.galvilio.icdevicemanager.manager.worker.balance;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.entity.info.DeviceState;
import cn.galvilio.icdevicemanager.measure.data.BaseData;
import cn.galvilio.icdevicemanager.measure.data.BodyFatData;
import cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.BleNotifyData;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.support.DataFormatter;
import cn.galvilio.icdevicemanager.support.DelayedTask;
import cn.galvilio.icdevicemanager.support.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BalanceScaleWorker extends BaseWorker {
    private DelayedTask scheduler;
    /**
     * Reading built up across weight packets; the fields are set from the scale values (bmi holds
     * kilograms, visceralFat holds temperature). It is null again after a locked reading, so the
     * next reading starts from a new object.
     */
    private BodyFatData weightData;
    private ICBleProtocol protocol;
    /**
     * FIFO of outgoing batches; index 0 is the batch being written or awaiting its
     * acknowledgement.
     */
    private ArrayList<BaseWorker.PacketBatch> sendQueue;
    /**
     * Index of the packet within the head batch that was last written; it is set to -1 before
     * sendNextPacket so that the increment lands on 0.
     */
    private Integer sendIndex;
    /**
     * True while a write issued here has not yet completed.
     */
    private boolean sending;
    /**
     * Makes sure the Connected event is published only once per start().
     */
    private boolean connectNotified;
    /**
     * True after a locked reading (202/170) until the next live reading (206/174); it blocks
     * duplicate locked readings and gates the 193 packets.
     */
    private boolean measuring;
    /**
     * Last temperature reported by the scale, copied into weightData.visceralFat.
     */
    private double temperature;

    private void enqueuePacket(BaseWorker.PacketBatch packet) {
        // Null or empty batches are dropped so that sendNextPacket never indexes into an empty
        // list.
        if (packet == null || packet.packets.size() == 0) {
            return;
        }
        // The size is taken before the add, so a value of 0 means this batch is now the only
        // entry.
        Integer size = Integer.valueOf(this.sendQueue.size());
        this.sendQueue.add(packet);
        // start writing only when the queue was idle and empty
        if (!this.sending && size.intValue() == 0) {
            this.sendIndex = 0;
            List<byte[]> packetList = this.sendQueue.get(0).packets;
            this.sending = true;
            writeData(packetList.get(this.sendIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Wraps encoded packets with type 0; notifySettingResult later receives this type for every
     * acknowledged batch.
     */
    private void sendPackets(List<byte[]> packets) {
        BaseWorker.PacketBatch packet = new BaseWorker.PacketBatch();
        packet.type = 0;
        packet.packets = packets;
        enqueuePacket(packet);
    }

    /**
     * Picks the device_type code that is sent with every command. For example, a temperature fat
     * scale that connects gives 3 and a non-connecting one gives 1. A fat scale or balance that
     * connects gives 2, and every other case gives 0.
     */
    private Integer getDeviceTypeCode() {
        ICConstant.ICDeviceType deviceType = deviceInfo.deviceType;
        switch (deviceType) {
            case ICDeviceTypeFatScale:
                if (deviceInfo.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 2;
                }
                return 0;
            case ICDeviceTypeBalance:
                if (deviceInfo.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 2;
                }
                return 0;
            case ICDeviceTypeFatScaleWithTemperature:
                if (deviceInfo.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                    return 3;
                }
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Only Perfect packets are decoded. Error packets log "packet data error", VerifyError packets
     * log a warning, and any other status returns silently. The first decoded map selects the
     * branch through package_type.
     */
    private void handleDecodedPacket(ICBleProtocolPacketData packetData, String address) {
        ICBleProtocolPacketData.ICBlePacketStatus packetStatus = packetData.status;
        if (packetStatus != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            if (packetStatus != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                if (packetStatus != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect && packetStatus == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
                    Logger.warn(LogTag.tag(), "verify data error");
                    return;
                }
                return;
            }
            // The second argument 0 selects the decode mode passed to the protocol object; only
            // the first resulting map is used.
            List<Map<String, Object>> decodedData = this.protocol.decode(packetData.data, 0);
            if (decodedData.size() <= 0) {
                Logger.warn(LogTag.tag(), "decode failed:%s", DataFormatter.formatBytes(packetData.data));
                return;
            }
            Map<String, Object> entry = decodedData.get(0);
            Integer packetType = (Integer) entry.get("package_type");
            Logger.info(LogTag.tag(), "decode data:%s", DataFormatter.formatList(decodedData));
            // Any type other than 204 is measurement data; 204 acknowledgements are handled at the
            // end of the method.
            if (packetType.intValue() != 204) {
                // 206 and 174 are live readings. They clear measuring, so the next locked reading
                // is accepted again.
                if (packetType.intValue() == 206 || packetType.intValue() == 174) {
                    this.measuring = false;
                    if (this.weightData == null) {
                        this.weightData = new BodyFatData();
                        ICConstant.ICBFAType bfaType = userInfo.bfaType;
                    }
                    double weightKg = ((Double) entry.get("weight_kg")).doubleValue();
                    double weightLb = ((Double) entry.get("weight_lb")).doubleValue();
                    Integer weightSt = (Integer) entry.get("weight_st");
                    double weightStLb = ((Double) entry.get("weight_st_lb")).doubleValue();
                    Integer precision = (Integer) entry.get("precision");
                    Integer hasTemperature = (Integer) entry.get("has_temperature");
                    int weightG = ((Integer) entry.get("weight_g")).intValue();
                    Integer kgScaleDivision = (Integer) entry.get("kg_scale_division");
                    Integer lbScaleDivision = (Integer) entry.get("lb_scale_division");
                    boolean changed = false;
                    if (packetType.intValue() == 206) {
                        // Weight is compared against the stored kilograms with a tolerance of
                        // 1e-4. For example, 60.00 stored against 60.05 received differs by 0.05,
                        // which marks the reading as changed, while an identical weight does not.
                        if (Math.abs(weightKg - this.weightData.bmi) > 1.0E-4f) {
                            changed = true;
                        }
                        // For 206 with a temperature, a change of more than 0.001 in temperature
                        // alone is enough to publish, even when the weight is unchanged.
                        if (hasTemperature.intValue() == 1) {
                            double temperature = ((Double) entry.get("temperature")).doubleValue();
                            if (Math.abs(temperature - this.weightData.visceralFat) > 0.001f) {
                                this.temperature = temperature;
                                this.weightData.visceralFat = this.temperature;
                                changed = true;
                            }
                        }
                    } else {
                        changed = Math.abs(weightKg - this.weightData.bmi) > 1.0E-4f;
                    }
                    if (changed) {
                        this.weightData.level = weightG;
                        this.weightData.version = kgScaleDivision;
                        this.weightData.mode = lbScaleDivision;
                        this.weightData.kcal = precision;
                        this.weightData.index = precision;
                        this.weightData.stage = precision;
                        this.weightData.bmi = weightKg;
                        this.weightData.boneMass = weightLb;
                        this.weightData.activity = weightSt;
                        this.weightData.water = weightStLb;
                        // The timestamp is in epoch seconds.
                        this.weightData.timestamp = System.currentTimeMillis() / 1000;
                        this.weightData.athlete = false;
                        // A clone is published, so later updates to weightData happen on this
                        // worker's own object.
                        publishUploadEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                        return;
                    }
                    return;
                }
                // In 169 packets the temperature is always present and is stored unconditionally.
                // Only a weight change triggers publishing.
                if (packetType.intValue() == 169) {
                    this.temperature = ((Double) entry.get("temperature")).doubleValue();
                    double weightKg2 = ((Double) entry.get("weight_kg")).doubleValue();
                    double weightLb2 = ((Double) entry.get("weight_lb")).doubleValue();
                    Integer weightSt2 = (Integer) entry.get("weight_st");
                    double weightStLb2 = ((Double) entry.get("weight_st_lb")).doubleValue();
                    int weightG2 = ((Integer) entry.get("weight_g")).intValue();
                    Integer kgScaleDivision2 = (Integer) entry.get("kg_scale_division");
                    Integer lbScaleDivision2 = (Integer) entry.get("lb_scale_division");
                    Integer precision2 = (Integer) entry.get("precision");
                    if (this.weightData == null) {
                        this.weightData = new BodyFatData();
                    }
                    this.weightData.visceralFat = this.temperature;
                    if (Math.abs(weightKg2 - this.weightData.bmi) > 1.0E-4f) {
                        this.weightData.level = weightG2;
                        this.weightData.version = kgScaleDivision2;
                        this.weightData.mode = lbScaleDivision2;
                        this.weightData.kcal = precision2;
                        this.weightData.index = precision2;
                        this.weightData.stage = precision2;
                        this.weightData.bmi = weightKg2;
                        this.weightData.boneMass = weightLb2;
                        this.weightData.activity = weightSt2;
                        this.weightData.water = weightStLb2;
                        this.weightData.athlete = false;
                        this.weightData.timestamp = System.currentTimeMillis() / 1000;
                        publishUploadEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                        return;
                    }
                    return;
                }
                // 202 and 170 are locked readings. They are published once with athlete set to
                // true, then weightData is discarded, so the next live packet compares against a
                // fresh object whose stored weight is 0.
                if (packetType.intValue() == 202 || packetType.intValue() == 170) {
                    // A repeated lock notification is ignored until a live reading clears
                    // measuring.
                    if (this.measuring) {
                        return;
                    }
                    if (this.weightData == null) {
                        this.weightData = new BodyFatData();
                        ICConstant.ICBFAType bfaType = userInfo.bfaType;
                    }
                    this.measuring = true;
                    double weightKg3 = ((Double) entry.get("weight_kg")).doubleValue();
                    double weightLb3 = ((Double) entry.get("weight_lb")).doubleValue();
                    Integer weightSt3 = (Integer) entry.get("weight_st");
                    double weightStLb3 = ((Double) entry.get("weight_st_lb")).doubleValue();
                    int weightG3 = ((Integer) entry.get("weight_g")).intValue();
                    Integer kgScaleDivision3 = (Integer) entry.get("kg_scale_division");
                    Integer lbScaleDivision3 = (Integer) entry.get("lb_scale_division");
                    Integer precision3 = (Integer) entry.get("precision");
                    if (((Integer) entry.get("has_temperature")).intValue() == 1) {
                        double temperature2 = ((Double) entry.get("temperature")).doubleValue();
                        if (Math.abs(temperature2 - this.weightData.visceralFat) > 0.001f) {
                            this.temperature = temperature2;
                            this.weightData.visceralFat = this.temperature;
                        }
                    }
                    this.weightData.level = weightG3;
                    this.weightData.version = kgScaleDivision3;
                    this.weightData.mode = lbScaleDivision3;
                    this.weightData.kcal = precision3;
                    this.weightData.index = precision3;
                    this.weightData.stage = precision3;
                    this.weightData.bmi = weightKg3;
                    this.weightData.boneMass = weightLb3;
                    this.weightData.activity = weightSt3;
                    this.weightData.water = weightStLb3;
                    // Reassigns the latest stored temperature, so a lock packet without one still
                    // carries the last known value.
                    this.weightData.visceralFat = this.temperature;
                    this.weightData.timestamp = System.currentTimeMillis() / 1000;
                    this.weightData.athlete = true;
                    publishUploadEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                    this.weightData = null;
                    return;
                }
                // 193 packets are forwarded only while a locked reading is current. Their x and y
                // values go into a separate BaseData as count and precision.
                if (packetType.intValue() == 193 && this.measuring) {
                    Integer x = (Integer) entry.get("x");
                    Integer y = (Integer) entry.get("y");
                    BaseData weightData = new BaseData();
                    weightData.setTimestamp(System.currentTimeMillis() / 1000);
                    weightData.setCount(x);
                    weightData.setPrecision(y);
                    publishUploadEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, weightData);
                    return;
                }
                return;
            }
            // The acknowledgement carries the type of command it answers and a state, where 0
            // means failure.
            Integer ackType = (Integer) entry.get("type");
            Integer isSuccess = (Integer) entry.get("state");
            Logger.debug(ScaleWorker.class.getName(), "type : " + ackType + "\t" + isSuccess);
            if (this.sendQueue.size() > 0) {
                BaseWorker.PacketBatch packet = this.sendQueue.get(0);
                // Acknowledgement types 2, 3 and 4 produce a setting callback. Any other type
                // still removes the head batch without reporting it.
                if (ackType.intValue() == 2 || ackType.intValue() == 3 || ackType.intValue() == 4) {
                    ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                    if (isSuccess.intValue() == 0) {
                        code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                    }
                    // The first successful type 3 acknowledgement marks the session as connected.
                    if (ackType.intValue() == 3 && !this.connectNotified && code == ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess) {
                        this.connectNotified = true;
                        publishUploadEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
                    }
                    notifySettingResult(packet.type, code);
                }
                // Setting -1 lets the increment in sendNextPacket start the next batch at packet
                // 0. For example, head removed, then -1 plus 1 gives 0, and packet 0 of the new
                // head is written.
                this.sendIndex = -1;
                this.sendQueue.remove(0);
                sendNextPacket();
            }
        } else {
            Logger.warn(LogTag.tag(), "packet data error");
        }
    }

    private void sendTimeSync() {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceTypeCode());
        // Current time in whole epoch seconds, cast to int.
        data.put("time", Integer.valueOf((int) (System.currentTimeMillis() / 1000)));
        // Encode mode 3 is used for the time command; sendUserInfo uses 2 and sendWeightUnit uses
        // 4.
        List<byte[]> packets = this.protocol.encode(data, 3);
        sendPackets(packets);
    }

    private void sendWeightUnit(ICConstant.ICWeightUnit unit) {
        Logger.info(LogTag.tag(), "update weight unit:%s", unit);
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceTypeCode());
        // The unit travels as its numeric getValue(), not as its ordinal.
        data.put("unit", unit.getValue());
        List<byte[]> packets = this.protocol.encode(data, 4);
        sendPackets(packets);
    }

    private void sendUserInfo() {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceTypeCode());
        // Sex is sent as the enum ordinal, so reordering that enum changes what the scale
        // receives.
        data.put("sex", Integer.valueOf(userInfo.sex.ordinal()));
        data.put("age", userInfo.age);
        data.put("height", userInfo.height);
        data.put("user_index", userInfo.userIndex);
        List<byte[]> packets = this.protocol.encode(data, 2);
        sendPackets(packets);
    }

    /**
     * Runs after each write completion and after each acknowledgement. It writes the next packet
     * of the head batch, or stops when the batch is exhausted. With an empty queue it resets to
     * idle, so the next enqueuePacket starts writing immediately.
     */
    private void sendNextPacket() {
        if (this.sendQueue.size() == 0) {
            this.sendIndex = 0;
            this.sending = false;
            return;
        }
        Integer num = this.sendIndex;
        this.sendIndex = Integer.valueOf(num.intValue() + 1);
        // Cleared before the end-of-batch check, so sending stays false while an acknowledgement
        // is awaited.
        this.sending = false;
        List<byte[]> packets = this.sendQueue.get(0).packets;
        // the whole batch was written; wait for the acknowledgement before the next batch
        if (this.sendIndex.intValue() >= packets.size()) {
            this.sendIndex = 0;
            packets = null;
        }
        if (packets != null) {
            this.sending = true;
            writeData(packets.get(this.sendIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    @Override // cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker
    public void destroy() {
        // The scheduler is cancelled before the base teardown so that no delayed task runs against
        // a destroyed worker.
        if (this.scheduler != null) {
            this.scheduler.cancel();
            this.scheduler = null;
        }
        super.destroy();
    }

    @Override // cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker
    public void start() {
        Logger.debug(BalanceScaleWorker.class.getName(), "scanInfo: " + deviceInfo.scanInfo);
        this.sending = false;
        this.temperature = 0.0d;
        this.sendQueue = new ArrayList<>();
        this.sendIndex = 0;
        this.connectNotified = false;
        this.measuring = false;
        this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBalanceScale);
        connect();
    }

    @Override // cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker
    public void onBleStateChanged(ICConstant.ICBleState state) {
        resetState();
    }

    @Override // cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker
    public void onConnectStateChanged(ICConstant.ICDeviceConnectState connectState, Exception error) {
        // A connection that reports an error is dropped rather than used.
        if (error != null && connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            disconnect();
        } else if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            // On any state other than connected, pending work is cancelled and measuring is
            // cleared. Disconnected is published even if Connected was never sent.
            if (this.scheduler != null) {
                this.scheduler.cancel();
                this.scheduler = null;
            }
            this.measuring = false;
            resetState();
            publishUploadEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override // cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker
    public void onCharacteristicsDiscovered(String serviceUuid, List<BleNotifyData> notifyDataList, Exception exception) {
        // Only the FFB0 service triggers setup. The three commands are queued in this order, so
        // the user info batch is written first and the others follow acknowledgement by
        // acknowledgement.
        if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            sendUserInfo();
            sendTimeSync();
            sendWeightUnit(userInfo.weightUnit);
        }
    }

    @Override // cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker
    public void onServicesDiscovered(List<String> serviceUuidList, Exception exception) {
        discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
    }

    @Override // cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker
    public void onSettingPublish(Integer ctx, ICSettingPublishEvent.ICSettingPublishCode code, Object data) {
        if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            sendWeightUnit((ICConstant.ICWeightUnit) data);
        }
    }

    @Override // cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker
    public void onDeviceStateChanged(DeviceState oldState, DeviceState newState) {
        // User info is resent on any device state change, regardless of the old and new states.
        sendUserInfo();
    }

    @Override // cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker
    public void onCharacteristicChanged(byte[] bytes, String uuid, BleNotifyData data, Exception exception) {
        // Notifications are filtered on the FFB0 identifier. Bytes from any other uuid are
        // ignored.
        if (uuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            ICBleProtocolPacketData packetData = this.protocol.parse(bytes);
            handleDecodedPacket(packetData, data.address);
        }
    }

    @Override // cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker
    public void onWriteComplete(String address, BleNotifyData data, Exception error) {
        // Each completed write, including a failed one, advances the packet cursor.
        sendNextPacket();
    }
}
