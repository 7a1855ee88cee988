package com.sellarel.mcloud.background;

/**
 * The measuring devices the service knows. Each registered one has its id in BFactory (its
 * MeasureConfig); BASE_TEMPERATURE, SJM and URINE_ANALYSIS are named only by DeviceChannelC's
 * characteristic choice and registered by no device class here.
 */
public enum DeviceType {
    BLOOD_OXYGEN,
    BLOOD_OXYGEN_ALL,
    BLOOD_OXYGEN_TWO,
    BLOOD_PRESSURE,
    BLOOD_PRESSURE_ALL,
    BLOOD_PRESSURE_ARM,
    BLOOD_PRESSURE_TWO,
    BLOOD_SUGURE,
    BODAY_FAT,
    ELECTRONIC_SCALE,
    FETAL_HEART,
    HOLTER,
    HOLTER2,
    OXYGEN_RING,
    TEMPERATURE,
    WELFARE_CARD,
    WELFARE_CARD2,
    BASE_TEMPERATURE,
    SJM,
    URINE_ANALYSIS
}
