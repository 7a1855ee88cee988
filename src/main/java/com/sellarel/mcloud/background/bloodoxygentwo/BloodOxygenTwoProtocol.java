/*
 * Adds no member to BloodOxygenAllProtocol; BloodOxygenTwoBleDevice holds its protocol as this
 * type.
 */
package com.sellarel.mcloud.background.bloodoxygentwo;

import com.sellarel.mcloud.background.bloodoxygenall.BloodOxygenAllProtocol;

public abstract class BloodOxygenTwoProtocol extends BloodOxygenAllProtocol {

}
