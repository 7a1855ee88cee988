// Stand-in for FaceTracker of the Baidu face SDK (com.baidu.idl.facesdk), which no registry serves. Only
// the members the app's code calls. It tracks no faces: the settings are taken and not used (the licence
// check of the stand-in FaceSDK refuses, so no detection ever starts).
package com.baidu.idl.facesdk;

import android.content.Context;

public class FaceTracker {

    public FaceTracker(Context context) {
    }

    public void set_isFineAlign(boolean fineAlign) {
    }

    public void set_isVerifyLive(boolean verifyLive) {
    }

    public void set_DetectMethodType(int type) {
    }

    public void set_isCheckQuality(boolean checkQuality) {
    }

    public void set_notFace_thr(float threshold) {
    }

    public void set_min_face_size(int size) {
    }

    public void set_cropFaceSize(int size) {
    }

    public void set_illum_thr(float threshold) {
    }

    public void set_blur_thr(float threshold) {
    }

    public void set_occlu_thr(float threshold) {
    }

    public void set_max_reg_img_num(int count) {
    }

    public void set_eulur_angle_thr(int pitch, int yaw, int roll) {
    }

    public void set_track_by_detection_interval(int millis) {
    }
}
