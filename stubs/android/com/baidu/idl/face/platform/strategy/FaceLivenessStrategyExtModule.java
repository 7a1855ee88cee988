// Stand-in for the liveness strategy module of the Baidu face SDK (com.baidu.idl.face.platform.strategy),
// which no registry serves. Only the members the app's code calls; it checks no liveness (the stand-in
// licence check refuses, so detection never starts).
package com.baidu.idl.face.platform.strategy;

import android.content.Context;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.ILivenessStrategy;
import com.baidu.idl.facesdk.FaceTracker;

public class FaceLivenessStrategyExtModule implements ILivenessStrategy {

    private FaceConfig config;

    public FaceLivenessStrategyExtModule(Context context, FaceTracker tracker) {
    }

    /** Takes the liveness config. */
    public void setConfigValue(FaceConfig config) {
        this.config = config;
    }
}
