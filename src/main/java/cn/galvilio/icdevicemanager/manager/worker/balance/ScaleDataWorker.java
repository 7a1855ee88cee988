/*
 * Turns notification packets from a body-composition scale into measurement records and uploads
 * them, and writes unit and time commands back to the scale. Incoming bytes from
 * onCharacteristicChanged or onDataReceived are parsed by the protocol object and passed to
 * decodePacket, which dispatches each decoded map on its package_type. The flags inProgress and
 * completed, the records measuring, pending and snapshot, and the last temperature are shared
 * between decodePacket, scheduleFinalization and finalizeMeasurement, with pendingTask as the
 * single delayed finalization timer. onInitialize must run first, because it creates the protocol
 * object that every decode and encode uses.
 */
package cn.galvilio.icdevicemanager.manager.worker.balance;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.manager.worker.base.BaseWorker;
import cn.galvilio.icdevicemanager.measure.data.BodyFatData;
import cn.galvilio.icdevicemanager.measure.data.DataCopy;
import cn.galvilio.icdevicemanager.measure.data.StableWeightRecord;
import cn.galvilio.icdevicemanager.measure.device.DeviceState;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.BleCharacteristicData;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.BleNotifyData;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.support.DataFormatter;
import cn.galvilio.icdevicemanager.support.DelayedTask;
import cn.galvilio.icdevicemanager.support.Logger;
import cn.galvilio.icdevicemanager.support.WeightCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ScaleDataWorker
 * Handles scale data parsing, measurement processing, and data upload
 */
public class ScaleDataWorker extends BaseWorker {
    
    /**
     * Created only in onInitialize; until then any decode or command encode would dereference
     * null.
     */
    private ICBleProtocol protocol;
    /**
     * Set by the first nonzero-state packet and cleared by a state-0 packet or a disconnect; while
     * it is true, later nonzero-state packets only restart the finalization timer.
     */
    boolean inProgress;
    /**
     * Set once a final record has been uploaded (timer expiry, finalizeMeasurement or an 0xa6
     * packet) and cleared by onInitialize or a state-0 packet; it stops a second final upload and
     * makes 0xa9 packets be ignored.
     */
    boolean completed;
    /**
     * Assigned the same object as measuring, not a copy, so it still refers to the old record
     * after measuring is set to null; balance packets read bmi, boneMass, mode, stage and index
     * from it.
     */
    BodyFatData pending;
    /**
     * Record being filled during a measurement: created lazily by state packets, completed by 0xa6
     * packets, and set to null after finalizeMeasurement or an 0xa6 upload.
     */
    BodyFatData measuring;
    /**
     * Reusable balance record; a fresh one is created after each final upload, 0xa4 and 0xc4
     * packets set it to null, and a state-0 packet also clears it, so balance packets are
     * processed only in the window after a final upload.
     */
    StableWeightRecord snapshot;
    /**
     * Last value from an 0xa9 packet; it is copied into visceralFat of every final record, and
     * onInitialize resets it to 0.
     */
    double temperature;
    /**
     * At most one timer exists, because scheduleFinalization and finalizeMeasurement cancel any
     * previous one before acting.
     */
    private DelayedTask pendingTask;
    
    /**
     * Only packets with perfect status are decoded; error and verify-error statuses are just
     * logged, and any other status is ignored. Package types 0xa5 and 0xad go to the state branch
     * at the end, and every other type is matched against the balance, temperature, result and
     * 0xa8 cases. Several branches return early, which also skips the remaining maps of the same
     * packet.
     */
    private void decodePacket(ICBleProtocolPacketData data, String source) {
        ICBleProtocolPacketData.ICBlePacketStatus status = data.a;
        if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            Logger.warn(LogTag.get(), "packet data error");
        } else if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // Decodes the packet payload into zero or more maps; an empty list is logged with the
            // raw bytes after the loop.
            List<Map<String, Object>> decodedData = protocol.c(data.b, 0);
            for (Map<String, Object> object : decodedData) {
                // The value is unboxed in the comparisons below, so every map must carry
                // package_type or a NullPointerException ends the decode.
                Integer type = (Integer) object.get("package_type");
                // Logs the whole decoded list, so a packet that decodes into several maps logs it
                // once per map.
                Logger.info(LogTag.get(), "decode data:%s", DataFormatter.formatMaps(decodedData));
                // Types 0xa5 and 0xad skip this chain and are handled by the state branch at the
                // else below.
                if (type != 0xa5 && type != 0xad) {
                    if (type == 0xa0) {
                        // Each key is read with a cast and unboxed, so all of them must be present
                        // with the matching boxed type; of these, left kg, left/right grams,
                        // left/right percent and precision feed the snapshot.
                        double kgL = (Double) object.get("weight_kg_l");
                        double lbL = (Double) object.get("weight_lb_l");
                        int stL = (Integer) object.get("weight_st_l");
                        double stLbL = (Double) object.get("weight_st_lb_l");
                        double kgR = (Double) object.get("weight_kg_r");
                        double lbR = (Double) object.get("weight_lb_r");
                        int stR = (Integer) object.get("weight_st_r");
                        double stLbR = (Double) object.get("weight_st_lb_r");
                        int precision = (Integer) object.get("precision");
                        int percentL = (Integer) object.get("weight_percent_l");
                        int percentR = (Integer) object.get("weight_percent_r");
                        int gL = (Integer) object.get("weight_g_l");
                        int gR = (Integer) object.get("weight_g_r");
                        int kgScaleDivision = (Integer) object.get("kg_scale_division");
                        int lbScaleDivision = (Integer) object.get("lb_scale_division");
                        // A balance packet that arrives while a measurement is open closes it at
                        // once: finalizeMeasurement cancels the timer, uploads the final record
                        // and creates a new snapshot, which lets the block below run for this same
                        // packet.
                        if (pending != null && !completed && inProgress) {
                            // 算体脂
                            finalizeMeasurement();
                        }
                        
                        // Runs only once a final upload has created a snapshot and a state packet
                        // has set pending.
                        if (snapshot != null && pending != null) {
                            // Unstable balance readings are deduplicated on left kg: with a last
                            // value of 62.300, a reading of 62.3004 differs by 0.0004 and returns,
                            // while 62.310 is uploaded; the return leaves decodePacket entirely.
                            if (Math.abs(kgL - snapshot.weight) < 0.001) {
                                return;
                            }
                            double bmi = pending.bmi;
                            double weightKg = kgL;
                            // pending.bmi holds the total kg copied from the state packet, so this
                            // value is total minus left and is stored as rightWeight; for example,
                            // 70.0 - 34.5 = 35.5.
                            double weightLb = bmi - weightKg;
                            snapshot.leftWeightG = gL;
                            snapshot.rightWeightG = gR;
                            snapshot.type = 0;
                            snapshot.mode = pending.mode;
                            snapshot.stabilized = false;
                            snapshot.time = System.currentTimeMillis() / 1000;
                            snapshot.leftPercent = percentL;
                            snapshot.rightPercent = percentR;
                            snapshot.weight = weightKg;
                            snapshot.rightWeight = weightLb;
                            // Left kg is adjusted with pending.stage, and pending.boneMass holds
                            // the total lb from the state packet, so the right-side lb is that
                            // total minus the adjusted left value; with a total of 154.3 and an
                            // adjusted left of 76.1, the right side is 78.2.
                            double weightKg2 = DataFormatter.adjustWeight(weightKg, pending.stage);
                            double weightLb2 = pending.boneMass - weightKg2;
                            // Both the right-side and the left-side values are split into whole
                            // stones and remaining pounds; index 0 holds an Integer and index 1 a
                            // Double.
                            List stlb = splitStonePounds(weightLb2);
                            int stone = (Integer) stlb.get(0);
                            double pounds = (Double) stlb.get(1);
                            List stlb2 = splitStonePounds(weightKg2);
                            int stone2 = (Integer) stlb2.get(0);
                            double pounds2 = (Double) stlb2.get(1);
                            snapshot.weightLb = weightKg2;
                            snapshot.rightWeightLb = weightLb2;
                            snapshot.stone = stone2;
                            snapshot.rightStone = stone;
                            snapshot.stonePounds = pounds2;
                            snapshot.rightStonePounds = pounds;
                            snapshot.precision = precision;
                            snapshot.stage = pending.stage;
                            snapshot.index = pending.index;
                            // A clone is uploaded while snapshot itself is kept, so its weight is
                            // the comparison base for the next unstable balance packet.
                            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, snapshot.clone());
                        }
                    } else if (type == 0xa4) {
                        // Stable balance reading: the same fields as 0xa0, but with no duplicate
                        // check and with stabilized set to true.
                        double kgL = (Double) object.get("weight_kg_l");
                        double lbL = (Double) object.get("weight_lb_l");
                        int stL = (Integer) object.get("weight_st_l");
                        double stLbL = (Double) object.get("weight_st_lb_l");
                        double kgR = (Double) object.get("weight_kg_r");
                        double lbR = (Double) object.get("weight_lb_r");
                        int stR = (Integer) object.get("weight_st_r");
                        double stLbR = (Double) object.get("weight_st_lb_r");
                        int precision = (Integer) object.get("precision");
                        int percentL = (Integer) object.get("weight_percent_l");
                        int percentR = (Integer) object.get("weight_percent_r");
                        int gL = (Integer) object.get("weight_g_l");
                        int gR = (Integer) object.get("weight_g_r");
                        int kgScaleDivision = (Integer) object.get("kg_scale_division");
                        int lbScaleDivision = (Integer) object.get("lb_scale_division");
                        if (pending != null && !completed && inProgress) {
                            // 算体脂
                            finalizeMeasurement();
                        }
                        
                        if (snapshot != null && pending != null) {
                            double bmi = pending.bmi;
                            double weightKg = kgL;
                            double weightLb = bmi - weightKg;
                            snapshot.leftWeightG = gL;
                            snapshot.rightWeightG = gR;
                            snapshot.type = 0;
                            snapshot.mode = pending.mode;
                            snapshot.stabilized = true;
                            snapshot.time = System.currentTimeMillis() / 1000;
                            snapshot.leftPercent = percentL;
                            snapshot.rightPercent = percentR;
                            snapshot.weight = weightKg;
                            snapshot.rightWeight = weightLb;
                            double weightKg2 = DataFormatter.adjustWeight(weightKg, pending.stage);
                            double weightLb2 = pending.boneMass - weightKg2;
                            List stlb = splitStonePounds(weightLb2);
                            int stone = (Integer) stlb.get(0);
                            double pounds = (Double) stlb.get(1);
                            List stlb2 = splitStonePounds(weightKg2);
                            int stone2 = (Integer) stlb2.get(0);
                            double pounds2 = (Double) stlb2.get(1);
                            snapshot.weightLb = weightKg2;
                            snapshot.rightWeightLb = weightLb2;
                            snapshot.stone = stone2;
                            snapshot.rightStone = stone;
                            snapshot.stonePounds = pounds2;
                            snapshot.rightStonePounds = pounds;
                            snapshot.precision = precision;
                            snapshot.stage = pending.stage;
                            snapshot.index = pending.index;
                            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, snapshot.clone());
                            // Clearing snapshot after the stable upload makes every later balance
                            // packet skip this block until the next final upload creates a new
                            // one.
                            snapshot = null;
                        }
                    } else if (type == 0xc0) {
                        // Same handling as 0xa0, including the duplicate check, but the record is
                        // tagged with type 3 instead of 0.
                        double kgL = (Double) object.get("weight_kg_l");
                        double lbL = (Double) object.get("weight_lb_l");
                        int stL = (Integer) object.get("weight_st_l");
                        double stLbL = (Double) object.get("weight_st_lb_l");
                        double kgR = (Double) object.get("weight_kg_r");
                        double lbR = (Double) object.get("weight_lb_r");
                        int stR = (Integer) object.get("weight_st_r");
                        double stLbR = (Double) object.get("weight_st_lb_r");
                        int precision = (Integer) object.get("precision");
                        int percentL = (Integer) object.get("weight_percent_l");
                        int percentR = (Integer) object.get("weight_percent_r");
                        int gL = (Integer) object.get("weight_g_l");
                        int gR = (Integer) object.get("weight_g_r");
                        int kgScaleDivision = (Integer) object.get("kg_scale_division");
                        int lbScaleDivision = (Integer) object.get("lb_scale_division");
                        if (pending != null && !completed && inProgress) {
                            // 算体脂
                            finalizeMeasurement();
                        }
                        
                        if (snapshot != null && pending != null) {
                            if (Math.abs(kgL - snapshot.weight) < 0.001) {
                                return;
                            }
                            double bmi = pending.bmi;
                            double weightKg = kgL;
                            double weightLb = bmi - weightKg;
                            snapshot.leftWeightG = gL;
                            snapshot.rightWeightG = gR;
                            snapshot.type = 3;
                            snapshot.mode = pending.mode;
                            snapshot.stabilized = false;
                            snapshot.time = System.currentTimeMillis() / 1000;
                            snapshot.leftPercent = percentL;
                            snapshot.rightPercent = percentR;
                            snapshot.weight = weightKg;
                            snapshot.rightWeight = weightLb;
                            double weightKg2 = DataFormatter.adjustWeight(weightKg, pending.stage);
                            double weightLb2 = pending.boneMass - weightKg2;
                            List stlb = splitStonePounds(weightLb2);
                            int stone = (Integer) stlb.get(0);
                            double pounds = (Double) stlb.get(1);
                            List stlb2 = splitStonePounds(weightKg2);
                            int stone2 = (Integer) stlb2.get(0);
                            double pounds2 = (Double) stlb2.get(1);
                            snapshot.weightLb = weightKg2;
                            snapshot.rightWeightLb = weightLb2;
                            snapshot.stone = stone2;
                            snapshot.rightStone = stone;
                            snapshot.stonePounds = pounds2;
                            snapshot.rightStonePounds = pounds;
                            snapshot.precision = precision;
                            snapshot.stage = pending.stage;
                            snapshot.index = pending.index;
                            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, snapshot.clone());
                        }
                    } else if (type == 0xc4) {
                        // Stable counterpart of 0xc0: type 3, stabilized true, and snapshot
                        // cleared after the upload.
                        double kgL = (Double) object.get("weight_kg_l");
                        double lbL = (Double) object.get("weight_lb_l");
                        int stL = (Integer) object.get("weight_st_l");
                        double stLbL = (Double) object.get("weight_st_lb_l");
                        double kgR = (Double) object.get("weight_kg_r");
                        double lbR = (Double) object.get("weight_lb_r");
                        int stR = (Integer) object.get("weight_st_r");
                        double stLbR = (Double) object.get("weight_st_lb_r");
                        int precision = (Integer) object.get("precision");
                        int percentL = (Integer) object.get("weight_percent_l");
                        int percentR = (Integer) object.get("weight_percent_r");
                        int gL = (Integer) object.get("weight_g_l");
                        int gR = (Integer) object.get("weight_g_r");
                        int kgScaleDivision = (Integer) object.get("kg_scale_division");
                        int lbScaleDivision = (Integer) object.get("lb_scale_division");
                        if (pending != null && !completed && inProgress) {
                            // 算体脂
                            finalizeMeasurement();
                        }
                        
                        if (snapshot != null && pending != null) {
                            double bmi = pending.bmi;
                            double weightKg = kgL;
                            double weightLb = bmi - weightKg;
                            snapshot.leftWeightG = gL;
                            snapshot.rightWeightG = gR;
                            snapshot.type = 3;
                            snapshot.mode = pending.mode;
                            snapshot.stabilized = true;
                            snapshot.time = System.currentTimeMillis() / 1000;
                            snapshot.leftPercent = percentL;
                            snapshot.rightPercent = percentR;
                            snapshot.weight = weightKg;
                            snapshot.rightWeight = weightLb;
                            double weightKg2 = DataFormatter.adjustWeight(weightKg, pending.stage);
                            double weightLb2 = pending.boneMass - weightKg2;
                            List stlb = splitStonePounds(weightLb2);
                            int stone = (Integer) stlb.get(0);
                            double pounds = (Double) stlb.get(1);
                            List stlb2 = splitStonePounds(weightKg2);
                            int stone2 = (Integer) stlb2.get(0);
                            double pounds2 = (Double) stlb2.get(1);
                            snapshot.weightLb = weightKg2;
                            snapshot.rightWeightLb = weightLb2;
                            snapshot.stone = stone2;
                            snapshot.rightStone = stone;
                            snapshot.stonePounds = pounds2;
                            snapshot.rightStonePounds = pounds;
                            snapshot.precision = precision;
                            snapshot.stage = pending.stage;
                            snapshot.index = pending.index;
                            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, snapshot.clone());
                            snapshot = null;
                        }
                    } else if (type == 0xa9) {
                        // Temperature packets are ignored once the final record is uploaded; the
                        // return also drops the rest of this packet's maps.
                        if (completed) {
                            return;
                        }
                        double value = (Double) object.get("temperature");
                        // When the scale reports a unit different from the stored one, the stored
                        // unit is replaced and a map with that unit and type 1 is uploaded; the
                        // same check appears in every branch that reads a unit.
                        ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.fromValue((Integer) object.get("unit"));
                        if (weightUnit != context.deviceState.weightUnit) {
                            context.deviceState.weightUnit = weightUnit;
                            HashMap map = new HashMap<>();
                            map.put("unit", (Integer) object.get("unit"));
                            map.put("type", 1);
                            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
                        }
                        // Kept for records that are finalized later, and also written straight
                        // into the record being measured.
                        this.temperature = value;
                        if (measuring != null) {
                            measuring.visceralFat = value;
                        }
                    } else if (type == 0xa6) {
                        // Result packet; if no record is being measured, only the unit check takes
                        // effect.
                        double adc = (Double) object.get("adc1");
                        ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.fromValue((Integer) object.get("unit"));
                        if (weightUnit != context.deviceState.weightUnit) {
                            context.deviceState.weightUnit = weightUnit;
                            HashMap map = new HashMap<>();
                            map.put("unit", (Integer) object.get("unit"));
                            map.put("type", 1);
                            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
                        }
                        if (measuring != null) {
                            measuring.weight = adc;
                            // The ordinals of the gender, analysis-type and communication-type
                            // enums are passed as plain integers, so reordering those enums
                            // changes the calculator inputs.
                            Integer gender = deviceState.gender.ordinal();
                            Integer age = deviceState.age;
                            Integer height = deviceState.height;
                            double bmi = measuring.bmi;
                            // Body age is computed from the record's bmi field, which holds the kg
                            // value from the state packet, and the user's height.
                            measuring.bodyAge = WeightCalculator.calculateBodyAge(bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
                            measuring.athlete = true;
                            measuring.visceralFat = temperature;
                            measuring.timestamp = System.currentTimeMillis() / 1000;
                            // A positive value produces the full set of derived values, with the
                            // value truncated to int first (512.9 becomes 512) and 0 as the second
                            // argument. The record is then marked complete, uploaded and released,
                            // and a new snapshot starts accepting balance packets.
                            if (adc > 0) {
                                cancelPendingTask();
                                measuring.weight = adc;
                                measuring.bodyAge = WeightCalculator.calculateBodyAge(bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
                                measuring.fatFree = WeightCalculator.calculateFatFree((int) adc, 0, gender, age, bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
                                measuring.skeletalMuscle = WeightCalculator.calculateSkeletalMuscle((int) adc, 0, gender, age, bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
                                measuring.bodyScore = WeightCalculator.calculateBodyScore((int) adc, 0, gender, age, bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
                                measuring.bmr = WeightCalculator.calculateBmr((int) adc, 0, gender, age, bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
                                measuring.code = WeightCalculator.calculateCode((int) adc, 0, gender, age, bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
                                measuring.leanMass = WeightCalculator.calculateLeanMass((int) adc, 0, gender, age, bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
                                measuring.waist = WeightCalculator.calculateWaist((int) adc, 0, gender, age, bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
                                measuring.hip = WeightCalculator.calculateHip((int) adc, 0, gender, age, bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal()).intValue();
                                measuring.neck = WeightCalculator.calculateNeck((int) adc, 0, gender, age, bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
                                measuring.chest = WeightCalculator.calculateChest((int) adc, 0, gender, age, bmi, height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
                                completed = true;
                                upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, measuring.clone());
                                measuring = null;
                                snapshot = new StableWeightRecord();
                            } else {
                                cancelPendingTask();
                                completed = true;
                                upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, measuring.clone());
                                completed = true;
                                measuring = null;
                                snapshot = new StableWeightRecord();
                            }
                        }
                    } else if (type == 0xa8) {
                        // Like the other packets, every key must be present with the matching
                        // boxed type; the reported unit goes through the same change check before
                        // the upload.
                        int precisionLb = (Integer) object.get("precision_lb");
                        int precisionKg = (Integer) object.get("precision_kg");
                        double stLb = (Double) object.get("weight_st_lb");
                        int st = (Integer) object.get("weight_st");
                        double lb = (Double) object.get("weight_lb");
                        int g = (Integer) object.get("weight_g");
                        double kg = (Double) object.get("weight_kg");
                        int kgScaleDivision = (Integer) object.get("kg_scale_division");
                        int lbScaleDivision = (Integer) object.get("lb_scale_division");
                        int time = (Integer) object.get("time");
                        int hr = (Integer) object.get("hr");
                        int adc = (Integer) object.get("adc");
                        int dianji = (Integer) object.get("dianji");
                        ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.fromValue((Integer) object.get("unit"));
                        if (weightUnit != context.deviceState.weightUnit) {
                            context.deviceState.weightUnit = weightUnit;
                            HashMap map = new HashMap<>();
                            map.put("unit", (Integer) object.get("unit"));
                            map.put("type", 1);
                            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
                        }
                        DataCopy dataCopy = new DataCopy();
                        // A center entry, when present, is a nested HashMap that uses the same
                        // left/right keys as the balance packets.
                        if (object.containsKey("center")) {
                            HashMap centerMap = (HashMap) object.get("center");
                            double centerKgL = (Double) centerMap.get("weight_kg_l");
                            double centerLbL = (Double) centerMap.get("weight_lb_l");
                            int centerStL = (Integer) centerMap.get("weight_st_l");
                            double centerStLbL = (Double) centerMap.get("weight_st_lb_l");
                            double centerKgR = (Double) centerMap.get("weight_kg_r");
                            double centerLbR = (Double) centerMap.get("weight_lb_r");
                            int centerStR = (Integer) centerMap.get("weight_st_r");
                            double centerStLbR = (Double) centerMap.get("weight_st_lb_r");
                            int centerPrecision = (Integer) centerMap.get("precision");
                            int centerPercentL = (Integer) centerMap.get("weight_percent_l");
                            int centerPercentR = (Integer) centerMap.get("weight_percent_r");
                            int centerGL = (Integer) centerMap.get("weight_g_l");
                            int centerGR = (Integer) centerMap.get("weight_g_r");
                            int centerKgScaleDivision = (Integer) centerMap.get("kg_scale_division");
                            int centerLbScaleDivision = (Integer) centerMap.get("lb_scale_division");
                            StableWeightRecord stableWeightRecord = new StableWeightRecord();
                            stableWeightRecord.weight = centerKgL;
                        }
                        upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dataCopy);
                    }
                } else {
                    // State packet (0xa5 or 0xad); every key below must be present, or the cast or
                    // unboxing throws.
                    int state = (Integer) object.get("state");
                    int dianji = (Integer) object.get("dianji");
                    int supportZx = (Integer) object.get("supportZx");
                    int supportPh = (Integer) object.get("supportPh"); // 平衡
                    int supportHr = (Integer) object.get("supportHr"); // 心率
                    int unit = (Integer) object.get("unit");
                    int precisionLb = (Integer) object.get("precision_lb");
                    int precisionKg = (Integer) object.get("precision_kg");
                    double stLb = (Double) object.get("weight_st_lb");
                    int st = (Integer) object.get("weight_st");
                    double lb = (Double) object.get("weight_lb");
                    int g = (Integer) object.get("weight_g");
                    double kg = (Double) object.get("weight_kg");
                    int kgScaleDivision = (Integer) object.get("kg_scale_division");
                    int lbScaleDivision = (Integer) object.get("lb_scale_division");
                    int hasTemperature = (Integer) object.get("has_temperature");
                    // State 0 resets the cycle: it cancels the timer if a measurement was running,
                    // clears both flags and drops snapshot and pending, so the next nonzero state
                    // starts a new measurement. An existing measuring record is kept.
                    if (state == 0) {
                        if (inProgress) {
                            cancelPendingTask();
                        }
                        completed = false;
                        inProgress = false;
                        snapshot = null;
                        pending = null;
                        if (measuring == null) {
                            measuring = new BodyFatData();
                            ICConstant.ICBFAType bfaType = deviceState.bfaType;
                        }
                        ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.fromValue(unit);
                        if (weightUnit != context.deviceState.weightUnit) {
                            context.deviceState.weightUnit = weightUnit;
                            HashMap map = new HashMap<>();
                            map.put("unit", unit);
                            map.put("type", 1);
                            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
                        }
                        // The record's bmi field holds the last kg, so the fields are refreshed
                        // and uploaded only when kg moves by more than 0.0001: 70.0 to 70.00005 is
                        // skipped, 70.0 to 70.1 is uploaded as a live reading with athlete set to
                        // false.
                        boolean isKgChanged = false;
                        if (Math.abs(kg - measuring.bmi) > 0.0001f) {
                            isKgChanged = true;
                        }
                        // Updated on every state packet, even when the weight has not changed.
                        measuring.measured = supportHr == 1 ? true : false;
                        if (isKgChanged) {
                            measuring.version = kgScaleDivision;
                            measuring.mode = lbScaleDivision;
                            // Stores 8 when the reported flag is 1 and 4 for any other value.
                            measuring.age = dianji == 1 ? 8 : 4;
                            measuring.kcal = precisionKg;
                            measuring.index = precisionLb;
                            measuring.stage = precisionLb;
                            measuring.level = g;
                            measuring.bmi = kg;
                            measuring.boneMass = lb;
                            measuring.activity = st;
                            measuring.water = stLb;
                            measuring.timestamp = System.currentTimeMillis() / 1000;
                            measuring.athlete = false;
                            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, measuring.clone());
                        }
                    } else {
                        // Nonzero state: the unit check always runs first, even when the packet
                        // only restarts the timer.
                        ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.fromValue(unit);
                        if (weightUnit != context.deviceState.weightUnit) {
                            context.deviceState.weightUnit = weightUnit;
                            HashMap map = new HashMap<>();
                            map.put("unit", unit);
                            map.put("type", 1);
                            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
                        }
                        // While a measurement is open, each further packet restarts the
                        // finalization timer and returns, so the record fields are not refreshed;
                        // the final upload therefore happens once packets stop arriving for the
                        // timer's delay.
                        if (inProgress) {
                            scheduleFinalization();
                            return;
                        }
                        if (measuring == null) {
                            measuring = new BodyFatData();
                            ICConstant.ICBFAType bfaType = deviceState.bfaType;
                        }
                        boolean isKgChanged = false;
                        // The first nonzero packet of a cycle always counts as changed, so it
                        // always fills the record, uploads it and starts the timer.
                        if (!inProgress) {
                            isKgChanged = true;
                        }
                        inProgress = true;
                        if (Math.abs(kg - measuring.bmi) > 0.0001f) {
                            isKgChanged = true;
                        }
                        measuring.measured = supportHr == 1 ? true : false;
                        if (isKgChanged) {
                            measuring.version = kgScaleDivision;
                            measuring.mode = lbScaleDivision;
                            measuring.age = dianji == 1 ? 8 : 4;
                            measuring.kcal = precisionKg;
                            measuring.index = precisionLb;
                            measuring.stage = precisionLb;
                            measuring.level = g;
                            measuring.bmi = kg;
                            measuring.boneMass = lb;
                            measuring.activity = st;
                            measuring.water = stLb;
                            // pending points at the same record as measuring, so later writes to
                            // measuring are visible through pending.
                            pending = measuring;
                            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, measuring.clone());
                            scheduleFinalization();
                        }
                    }
                }
            }
            // An empty decode result means the payload yielded no maps; the raw bytes are logged
            // for inspection.
            if (decodedData.size() == 0) {
                Logger.warn(LogTag.get(), "decode failed:%s", DataFormatter.formatBytes(data.b));
            }
        } else if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            Logger.warn(LogTag.get(), "verify data error");
        }
    }
    
    /**
     * Splits a pound value into whole stones (14 lb each), truncated toward zero, plus the
     * remainder: 150.5 becomes 10 and 10.5, and -20 becomes -1 and -6.
     */
    private List splitStonePounds(double weightLb2) {
        ArrayList result = new ArrayList();
        int stone = (int) (weightLb2 / 14);
        result.add(stone);
        result.add(weightLb2 - stone * 14);
        return result;
    }
    
    /**
     * Encodes the unit with device type 0x14 and command code 4; each encoded chunk is written in
     * order, with response, to characteristic FFB1 of service FFB0.
     */
    private void sendWeightUnit(ICConstant.ICWeightUnit unit) {
        Logger.info(LogTag.get(), "update weight unit:%s", unit);
        HashMap<String, Object> param = new HashMap<>();
        param.put("device_type", 0x14);
        param.put("unit", unit.getValue());
        List<byte[]> list = protocol.d(param, 4);
        for (byte[] datum : list) {
            writeData(datum, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Broadcast devices are never connected, so they only start scanning and refresh state; all
     * other devices use the base start sequence.
     */
    @Override
    public void startWorking() {
        if (device.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            startBroadcastScan();
            refreshState();
        } else {
            super.startWorking();
        }
    }

    /**
     * Returns false without touching the timer once completed is set; otherwise measuring must be
     * non-null. The final record is cloned now, so it carries the values as of this call. Each
     * call cancels the previous timer and starts a new one with a delay of 5000, so repeated calls
     * keep pushing the upload back. On expiry the record is uploaded and a new snapshot is
     * created, but measuring is left set.
     */
    public boolean scheduleFinalization() {
        if (completed) {
            return false;
        }
        cancelPendingTask();
        BodyFatData data = measuring.clone();
        data.athlete = true;
        data.visceralFat = temperature;
        data.bodyAge = WeightCalculator.calculateBodyAge(measuring.bmi, deviceState.height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
        data.timestamp = System.currentTimeMillis() / 1000;
        pendingTask = DelayedTask.schedule(5000, new DelayedTask.TaskCallback() {
            @Override
            public void onTimeout() {
                // The callback clears its own handle, so a later cancelPendingTask finds nothing
                // to cancel.
                if (pendingTask != null) {
                    pendingTask.cancel();
                    pendingTask = null;
                }
                completed = true;
                upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                snapshot = new StableWeightRecord();
            }
        });
        pendingTask.start();
        return true;
    }


    /**
     * Immediate version of the timer's work, called when a balance packet arrives mid-measurement;
     * it also sets measuring to null, so the next state packet must create a new record before
     * finalizing again.
     */
    public void finalizeMeasurement() {
        if (completed) {
            return;
        }
        cancelPendingTask();
        BodyFatData data = measuring.clone();
        data.athlete = true;
        data.visceralFat = temperature;
        data.bodyAge = WeightCalculator.calculateBodyAge(measuring.bmi, deviceState.height, deviceState.bfaType.ordinal(), deviceState.communicationType.ordinal());
        data.timestamp = System.currentTimeMillis() / 1000;
        completed = true;
        upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
        snapshot = new StableWeightRecord();
        measuring = null;
    }


    /**
     * Can be called repeatedly; it only acts when a timer is set and then forgets it.
     */
    public void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    /**
     * Sends the current Unix time in seconds as an int, encoded with device type 0x20 and command
     * code 6; only the first encoded chunk is written, and an empty result would throw on get(0).
     */
    void sendTimeSync() {
        Logger.info(LogTag.get(), "update time");
        HashMap<String, Object> param = new HashMap<>();
        param.put("device_type", 0x20);
        param.put("time", (int) (System.currentTimeMillis() / 1000));
        List<byte[]> list = protocol.d(param, 6);
        writeData(list.get(0), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
    }

    /**
     * The timer is cancelled before teardown so its callback cannot upload after the worker is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
        super.onDestroy();
    }
    
    /**
     * Resets the flags and temperature but leaves measuring, pending and snapshot as they are. The
     * protocol object is created before connecting, so data that arrives afterwards can be
     * decoded. Broadcast devices are reported as connected immediately, because no link is set up.
     */
    @Override
    public void onInitialize() {
        inProgress = false;
        completed = false;
        temperature = 0;
        protocol = ICBleProtocol.b(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerScaleNew);
        if (context.device.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            startBroadcast();
        } else {
            connect();
        }
    }
    
    /**
     * Any Bluetooth adapter state change only refreshes the worker state.
     */
    @Override
    public void onBleStateChanged(ICConstant.ICBleState state) {
        refreshState();
    }
    
    /**
     * A successful connection continues with service discovery. Any other state cancels the timer
     * and clears inProgress, while completed and measuring are kept, and then reports the
     * disconnect.
     */
    @Override
    public void onConnectStateChanged(ICConstant.ICDeviceConnectState state, Exception error) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (pendingTask != null) {
                pendingTask.cancel();
                pendingTask = null;
            }
            inProgress = false;
            refreshState();
            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }
    
    /**
     * Only service FFB0 is handled: notifications on FFB2 are enabled, the time is written, and
     * the connection is then reported as ready, in that order.
     */
    @Override
    public void onNotifyEnabled(String serviceUuid, List<BleNotifyData> notifyList, Exception error) {
        if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            enableNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            sendTimeSync();
            upload(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }
    
    /**
     * When service discovery fails, notifications on service FFB0 are turned off.
     */
    @Override
    public void onServicesFailed(List<String> serviceUuids, Exception error) {
        disableNotify("0000FFB0-0000-1000-8000-00805F9B34FB");
    }
    
    /**
     * Values that are null are ignored; the rest are parsed and decoded with the fixed source
     * label "A".
     */
    @Override
    public void onDataReceived(BleCharacteristicData data) {
        byte[] value = data.value;
        if (value != null) {
            ICBleProtocolPacketData protocolPacketData = protocol.a(value);
            decodePacket(protocolPacketData, "A");
        }
    }
    
    @Override
    public void onSettingChanged(Integer settingId, ICSettingPublishEvent.ICSettingPublishCode code, Object data) {
        if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            // The payload must be an ICWeightUnit for this setting, or the cast throws before any
            // state changes.
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) data;
            // The stored unit is updated before writing and success is reported once the write is
            // issued; any setting other than the scale unit is reported as not supported.
            context.deviceState.weightUnit = unit;
            sendWeightUnit(unit);
            context.notifySettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            context.notifySettingResult(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }
    
    /**
     * The base handler runs first; the scale is sent the new unit only when the unit field
     * actually differs between the two states.
     */
    @Override
    public void onStateChanged(DeviceState newState, DeviceState oldState) {
        super.onStateChanged(newState, oldState);
        if (newState.weightUnit != oldState.weightUnit) {
            sendWeightUnit(newState.weightUnit);
        }
    }

    /**
     * Only notifications from service FFB0 are decoded, and the notification's own source is
     * passed through as the label.
     */
    @Override
    public void onCharacteristicChanged(byte[] value, String serviceUuid, BleNotifyData notifyData, Exception error) {
        // 接收数据处理
        if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            ICBleProtocolPacketData protocolPacketData = protocol.a(value);
            decodePacket(protocolPacketData, notifyData.source);
        }
    }
}
