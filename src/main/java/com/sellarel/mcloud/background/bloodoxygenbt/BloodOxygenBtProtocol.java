/*
 * Adds no member to BloodOxygenAllProtocol; it only gives BloodOxygenBtDevice its own protocol
 * type.
 */
package com.sellarel.mcloud.background.bloodoxygenbt;

import com.sellarel.mcloud.background.bloodoxygenall.BloodOxygenAllProtocol;

public abstract class BloodOxygenBtProtocol extends BloodOxygenAllProtocol {
}
