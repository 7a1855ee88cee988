/*
 * Keeps a static registry that maps each DeviceType to its MeasureConfig and each numeric device
 * id back to its type. The register calls in the static block fill it when the class loads. On
 * first request it builds one ConnectionManager per type, chosen by the configured DeviceKind. It
 * also builds one CommandHelper per type, by reflection from the configured class, wired to that
 * connection. Both objects stay cached in the MeasureConfig until a reset method clears them, and
 * each receives whatever context and handler init has stored at the moment it is built.
 */
package com.sellarel.mcloud.background.abHelper;

import android.content.Context;
import android.os.Handler;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.MeasureConfig;
import com.sellarel.mcloud.background.audio.HeadsetAudioRouter;
import com.sellarel.mcloud.background.audio2.AudioRouteDevice;
import com.sellarel.mcloud.background.ble.DeviceChannelC;
import com.sellarel.mcloud.background.bloodoxygenbt.BloodOxygenBtDevice;
import com.sellarel.mcloud.background.bloodoxygenall.BloodOxygenAllDevice;
import com.sellarel.mcloud.background.bloodoxygentwo.BloodOxygenTwoBleDevice;
import com.sellarel.mcloud.background.bloodpressurebt.BloodPressureBtDevice;
import com.sellarel.mcloud.background.bloodpressureall.BloodPressureAllBleDevice;
import com.sellarel.mcloud.background.bloodpressurearm.BloodPressureArmBleDevice;
import com.sellarel.mcloud.background.bloodpressure.BloodPressureTwoDevice;
import com.sellarel.mcloud.background.bluetooth.BluetoothDeviceChannel;
import com.sellarel.mcloud.background.bodyfat.BodyFatDevice;
import com.sellarel.mcloud.background.temperature.EarTemperatureWorker;
import com.sellarel.mcloud.background.heartaudio.HeartAudioDevice;
import com.sellarel.mcloud.background.holter.HolterHelper;
import com.sellarel.mcloud.background.ecg.HolterRelay;
import com.sellarel.mcloud.background.modulev.DeviceModuleV;
import com.sellarel.mcloud.background.modulex.DeviceModuleX;
import com.sellarel.mcloud.background.moduley.DeviceModuleY;
import com.sellarel.mcloud.background.oxygenring.OxygenRingDevice;
import com.sellarel.mcloud.background.scale.ScaleHelper;
import com.sellarel.mcloud.background.welfare.WelfareCardChannel;
import com.sellarel.mcloud.background.welfare2.WelfareCardHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BFactory {
    /**
     * Picks both the ConnectionManager class that createDevice builds and the constructor
     * signature that getChannelInstance looks up: (Handler, Connection) for the two Bluetooth
     * kinds and (Context, Handler) for AUDIO.
     */
    public enum DeviceKind {
        BLUETOOTH_CLASSIC,
        BLE,
        AUDIO,
    }

    private static boolean enabled = true;
    private static boolean testMode = false;

    /**
     * setValue writes these values and getValueById reads them, storing 0 for any id not yet set.
     */
    private static HashMap<Integer, Integer> valueById = new HashMap<>();
    /**
     * A type with no entry here makes the lookups below return null, 0, -1 or false, except
     * isAvailable, which returns true.
     */
    private static HashMap<DeviceType, MeasureConfig> infoByType = new HashMap<>();
    /**
     * Reverse index from deviceId to type, written only by registerType.
     */
    private static HashMap<Integer, DeviceType> typeById = new HashMap<>();

    private static Context appContext;
    private static Handler mainHandler;
    private static boolean running = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    /**
     * Builds a new connection of the kind registered for the type and hands it the callback
     * handler; it does no caching itself, and getOrCreateDevice stores the result.
     */
    private static ConnectionManager createDevice(DeviceType type, Handler cb) {
        DeviceKind kind = getKind(type);
        switch (kind) {
            case BLUETOOTH_CLASSIC:
                return new BluetoothDeviceChannel(cb);
            case BLE:
                return new DeviceChannelC(cb);
            case AUDIO:
                return new HeadsetAudioRouter(cb);
            default:
                return null;
        }
    }

    /**
     * Dropping the cached connection makes the next getOrCreateDevice build a fresh one; the
     * cached CommandHelper stays and was built around the old connection, so resetChannel must
     * also run for the helper to use the new one.
     */
    public static void resetDeviceCache(DeviceType type) {
        MeasureConfig info = infoByType.get(type);
        if (info == null) {
            return;
        }
        info.connection = null;
    }

    /**
     * With the helper cleared, the next getChannelInstance constructs a new one by reflection.
     */
    public static void resetChannel(DeviceType type) {
        MeasureConfig info = infoByType.get(type);
        if (info == null) {
            return;
        }
        info.commandHelper = null;
    }

    /**
     * Returns only the cached helper and never creates one; getChannelInstance is the creating
     * variant.
     */
    public static CommandHelper getChannel(DeviceType type) {
        MeasureConfig info = infoByType.get(type);
        if (info == null) {
            return null;
        }
        return info.commandHelper;
    }

    public static DeviceKind getKind(DeviceType type) {
        MeasureConfig info = infoByType.get(type);
        if (info == null) {
            return null;
        }
        return info.connectionType;
    }

    /**
     * A missing id is stored as 0 before it is read, so unset ids read as 0 and are present in the
     * map from then on.
     */
    public static int getValueById(int valueId) {
        if (valueById.get(valueId) == null) {
            valueById.put(valueId, 0);
        }
        return valueById.get(valueId);
    }

    /**
     * Each channel's label is tried against the advertised name: a label ending in "-" matches as
     * a prefix, and any other label matches only exactly. With labels "ABC-" and "XY", the name
     * "ABC-42" matches the first and "XY" matches the second, while "XY1" matches neither. The
     * loop does not stop at a hit, so the last matching channel in the array wins; -1 means no
     * match.
     */
    public static int matchId(DeviceType type, final String name) {
        MeasureConfig info = infoByType.get(type);
        if (info == null || name == null) {
            return -1;
        }
        String label = null;
        int result = -1;
        for (int channelId : info.channels) {
            label = getDeviceLabel(channelId);
            if (label != null
                    && (label.endsWith("-") ? name.startsWith(label)
                    : name.equals(label))) {
                result = channelId;
            }
        }
        return result;

    }

    /**
     * Ids without a case return null, which matchId treats as no match; ids 13 and 22 share one
     * label, as do 101 and 104.
     */
    public static String getDeviceLabel(int deviceId) {
        switch (deviceId) {
            case 1:
                return "mCloud-P";
            case 2:
                return "mCloud-O";
            case 6:
                return "mCloud-E-";
            case 7:
                return "EMP-Ui";
            case 8:
                return "mCloud-T";
            case 9:
                return "mCloud-W";
            case 11:
                return "mCloud-P4";
            case 12:
                return "mCloud-P41";
            case 13:
            case 22:
                return "I can't be search";
            case 14:
                return "mCloud-W1";
            case 21:
                return "mCloud-O4";
            case 100:
                return "CVR-100B";
            case 101:
            case 104:
                return "Sellarel";
            case 200:
                return "mCloud-B";
            case 206:
                return "mCloud-E1-";
            default:
                return null;
        }
    }

    public static DeviceType getTypeById(int deviceId) {
        return typeById.get(deviceId);
    }

    /**
     * Ids are stored in MeasureConfig.deviceId. 0 means the type is not registered.
     */
    public static int getDeviceId(DeviceType type) {
        MeasureConfig info = infoByType.get(type);
        if (info == null) {
            return 0;
        }
        return info.deviceId;
    }

    /**
     * The connection is created lazily and cached in the MeasureConfig, so later calls return the
     * same object until resetDeviceCache clears it.
     */
    public static ConnectionManager getOrCreateDevice(DeviceType type) {
        MeasureConfig info = infoByType.get(type);
        if (info == null) {
            return null;
        }
        ConnectionManager connection = info.connection;
        if (connection != null) {
            return connection;
        }

        info.connection = createDevice(type, mainHandler);
        return info.connection;
    }

    /**
     * Maps a channel id to the device id of the type that lists it, looking only at types with two
     * or more channels. For a type registered with deviceId 7 and channels {3, 4}, passing 4
     * returns 7, and passing 9 returns 9 when no such type lists it. When several types list the
     * channel, the first one met in HashMap iteration order wins.
     */
    public static int resolveDeviceId(int channelId) {
        Set<Map.Entry<DeviceType, MeasureConfig>> rset = infoByType.entrySet();
        Iterator<Map.Entry<DeviceType, MeasureConfig>> ritr = rset.iterator();
        while (ritr.hasNext() && isRunning()) {
            Map.Entry<DeviceType, MeasureConfig> entry = ritr.next();
            MeasureConfig info = entry.getValue();
            if (info.channels == null || info.channels.length <= 1) {
                continue;
            }
            for (int i = 0; i < info.channels.length; i++) {
                if (info.channels[i] == channelId) {
                    return getDeviceId(info.deviceType);
                }
            }
        }
        return channelId;
    }

    public static CommandHelper getChannelInstance(DeviceType type) {
        // The connection is obtained first because the Bluetooth helper constructors receive it as
        // their Connection argument.
        ConnectionManager dc = getOrCreateDevice(type);
        CommandHelper cc = getChannel(type);
        if (cc != null) {
            return cc;
        }
        MeasureConfig info = infoByType.get(type);
        if (info == null) {
            return null;
        }
        try {
            switch (getKind(type)) {
                case BLUETOOTH_CLASSIC:
                // deviceClass needs a public (Handler, Connection) constructor here, or (Context,
                // Handler) for AUDIO. On a reflection failure the trace is printed and
                // commandHelper stays as it was.
                case BLE: {
                    Class argtype[] = {Handler.class,
                            Connection.class};
                    Object args[] = new Object[]{mainHandler,
                            (Connection) dc};
                    info.commandHelper = (CommandHelper) info.deviceClass
                            .getConstructor(argtype).newInstance(args);
                    break;
                }
                case AUDIO: {
                    Class argtype[] = {Context.class, Handler.class};
                    Object args[] = new Object[]{appContext, mainHandler};
                    info.commandHelper = (CommandHelper) info.deviceClass
                            .getConstructor(argtype).newInstance(args);
                    break;
                }
                default:
                    break;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return info.commandHelper;
    }

    /**
     * An unregistered type counts as available; a registered one reports its autoOpen flag.
     */
    public static boolean isAvailable(DeviceType dt) {
        MeasureConfig info = infoByType.get(dt);
        if (info == null) {
            return true;
        }
        return info.autoOpen;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Resolves parentId to its type through typeById, then looks for subId among that type's
     * channels; an unknown parentId gives false.
     */
    public static boolean hasSubId(int parentId, int subId) {
        MeasureConfig parent = infoByType
                .get(BFactory.getTypeById(parentId));
        if (parent == null) {
            return false;
        }
        for (int i = 0; i < parent.channels.length; i++) {
            if (parent.channels[i] == subId) {
                return true;
            }
        }
        return false;
    }

    static {
        // These calls run once, when BFactory is first loaded; WelfareCardChannel.registerType,
        // for one, builds its MeasureConfig and passes it to registerType. Static initializers run
        // in source order, so this block must stay after the map fields, or registerType would
        // write into maps that are still null.
        BloodPressureBtDevice.register();
        BodyFatDevice.register();
        ScaleHelper.register();
        BloodOxygenBtDevice.register();
        BloodOxygenTwoBleDevice.register();
        BloodOxygenAllDevice.register();
        BloodPressureTwoDevice.register();
        BloodPressureArmBleDevice.register();
        BloodPressureAllBleDevice.register();
        HolterRelay.register();
        HolterHelper.register();
        OxygenRingDevice.registerDevice();
        DeviceModuleX.register();
        DeviceModuleY.register();
        WelfareCardChannel.registerType();
        WelfareCardHelper.register();
        AudioRouteDevice.register();
        EarTemperatureWorker.registerWorker();
        HeartAudioDevice.registerDevice();
        DeviceModuleV.register();
    }

    public static void registerType(MeasureConfig info) {
        // Two types sharing a device id collide in typeById, and the last one registered wins.
        typeById.put(info.deviceId, info.deviceType);
        // Registering the same deviceType again replaces its MeasureConfig, so any connection or
        // helper cached in the old one is no longer returned.
        infoByType.put(info.deviceType, info);
    }

    /**
     * Must run before the first getOrCreateDevice or getChannelInstance, because objects built
     * earlier stay cached with null context and handler.
     */
    public static void init(Context context, Handler cb) {
        appContext = context;
        mainHandler = cb;
    }

    public static void setValue(int key, int value) {
        valueById.put(key, value);
    }

    public static void setTestMode(boolean testMode) {
        BFactory.testMode = testMode;
    }

    public static void setEnabled(boolean enabled) {
        BFactory.enabled = enabled;
    }
}
