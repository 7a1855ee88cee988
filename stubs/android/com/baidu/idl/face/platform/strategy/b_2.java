// Stand-in for the face detection strategy module of the Baidu face SDK
// (com.baidu.idl.face.platform.strategy), which no registry serves. Only the members the app's code
// calls; it detects nothing (the stand-in licence check refuses, so detection never starts).
package com.baidu.idl.face.platform.strategy;

import android.content.Context;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.c_2;
import com.baidu.idl.facesdk.FaceTracker;

public class b_2 implements c_2 {

    private FaceConfig config;

    public b_2(Context context, FaceTracker tracker) {
    }

    /** Takes the detection config. */
    public void q(FaceConfig config) {
        this.config = config;
    }
}
