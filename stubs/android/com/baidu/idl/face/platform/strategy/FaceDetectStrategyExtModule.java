// Stand-in for the face detection strategy module of the Baidu face SDK
// (com.baidu.idl.face.platform.strategy), which no registry serves. Only the members the app's code
// calls; it detects nothing (the stand-in licence check refuses, so detection never starts).
package com.baidu.idl.face.platform.strategy;

import android.content.Context;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.IDetectStrategy;
import com.baidu.idl.facesdk.FaceTracker;

public class FaceDetectStrategyExtModule implements IDetectStrategy {

    private FaceConfig config;

    public FaceDetectStrategyExtModule(Context context, FaceTracker tracker) {
    }

    /** Takes the detection config. */
    public void setConfigValue(FaceConfig config) {
        this.config = config;
    }
}
