/*
 * Parses the fixed-layout configuration block that a band reports into a version record and a
 * status block, and keeps the input array. It reads fields in a fixed order by moving one offset
 * through consecutive slices, so each slice's start depends on the sizes of all slices before it.
 * The static parse method is the guarded entry point and rejects null or short input, while the
 * constructor assumes the length is enough.
 */
package com.garmetor.wristband.entity;

import androidx.annotation.RestrictTo;

import com.garmetor.wristband.entity.config.BaseConfig;
import com.garmetor.wristband.entity.config.FrameConfig;
import com.garmetor.wristband.entity.config.HealthConfig;
import com.garmetor.wristband.entity.config.NotificationConfig;
import com.garmetor.wristband.entity.config.PairConfig;
import com.garmetor.wristband.entity.config.PrimarySwitchConfig;
import com.garmetor.wristband.entity.config.StatusConfig;
import com.garmetor.wristband.entity.config.SwitchConfig;

public class WristbandPacket {

    /**
     * Holds the caller's array itself rather than a copy, so later changes to it show through
     * getRawBytes.
     */
    private byte[] rawBytes;

    private WristbandVersion deviceInfo;
    private StatusConfig statusBlock;

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public WristbandPacket(byte[] bytes) {
        rawBytes = bytes;

        // Base layout: 4+2+2+32+5+5+2+1 = 53 bytes at offsets 0 to 52. With fewer bytes,
        // System.arraycopy throws an IndexOutOfBoundsException.
        int off = 0;
        byte[] headerBytes = new byte[4];
        System.arraycopy(bytes, off, headerBytes, 0, headerBytes.length);
        off += headerBytes.length;
        NotificationConfig notificationConfig = new NotificationConfig(headerBytes);

        byte[] frameBytes = new byte[2];
        System.arraycopy(bytes, off, frameBytes, 0, frameBytes.length);
        off += frameBytes.length;
        FrameConfig frameHeader = new FrameConfig(frameBytes);

        byte[] statusBytes = new byte[2];
        System.arraycopy(bytes, off, statusBytes, 0, statusBytes.length);
        off += statusBytes.length;
        statusBlock = new StatusConfig(statusBytes);

        byte[] internalBytes = new byte[32];
        System.arraycopy(bytes, off, internalBytes, 0, internalBytes.length);
        off += internalBytes.length;
        // The 32-byte version slice at offsets 8 to 39 decides below whether the extended section
        // is read.
        deviceInfo = WristbandVersion.parse(internalBytes);

        byte[] baseBytes = new byte[5];
        System.arraycopy(bytes, off, baseBytes, 0, baseBytes.length);
        off += baseBytes.length;
        BaseConfig baseInfo = new BaseConfig(baseBytes);

        byte[] healthBytes = new byte[5];
        System.arraycopy(bytes, off, healthBytes, 0, healthBytes.length);
        off += healthBytes.length;
        HealthConfig healthInfo = new HealthConfig(healthBytes);

        byte[] pairBytes = new byte[2];
        System.arraycopy(bytes, off, pairBytes, 0, pairBytes.length);
        off += pairBytes.length;
        PairConfig pairInfo = new PairConfig(pairBytes);

        byte[] notificationSwitchBytes = new byte[1];
        System.arraycopy(bytes, off, notificationSwitchBytes, 0, notificationSwitchBytes.length);
        off += notificationSwitchBytes.length;
        SwitchConfig notificationSwitch = new SwitchConfig(notificationSwitchBytes);

        // The extended section adds two 9-byte slices at offsets 53 to 61 and 62 to 70, so it
        // needs 53 + 18 = 71 bytes; a device that reports extended config with only 53 to 70 bytes
        // skips it.
        if (deviceInfo.hasExtendedConfig() && bytes.length >= 71) {

            byte[] commandSwitchBytes = new byte[9];
            System.arraycopy(bytes, off, commandSwitchBytes, 0, commandSwitchBytes.length);
            off += commandSwitchBytes.length;
            SwitchConfig commandSwitch = new SwitchConfig(commandSwitchBytes);

            byte[] primarySwitchBytes = new byte[9];
            System.arraycopy(bytes, off, primarySwitchBytes, 0, primarySwitchBytes.length);
            PrimarySwitchConfig primarySwitch = new PrimarySwitchConfig(primarySwitchBytes);

            // Clears flag 0 of the kept status block only when the extended section was read.
            statusBlock.setFlag(0, false);
        }

    }

    public static WristbandPacket parse(byte[] bytes) {
        // This is the only length check: 53 covers the base layout, so shorter input yields null
        // instead of an exception.
        if (bytes == null || bytes.length < 53) {
            return null;
        }
        return new WristbandPacket(bytes);
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public WristbandVersion getDeviceInfo() {
        return deviceInfo;
    }
}
