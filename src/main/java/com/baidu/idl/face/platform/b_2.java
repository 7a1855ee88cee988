/*
 * Keeps one FaceTracker and one FaceConfig for the process and builds detection and liveness
 * strategy modules from them. e must run first: it stores the context, sets up the license, and
 * creates the tracker with fixed defaults and the thread count. a and d then give that context,
 * tracker and the current config to a new module on each call. f swaps in a new config, and g
 * copies its values onto the tracker.
 */
package com.baidu.idl.face.platform;

import android.content.Context;

import com.baidu.aip.face.stat.Ast;
import com.baidu.idl.face.platform.strategy.FaceDetectStrategyExtModule;
import com.baidu.idl.face.platform.strategy.FaceLivenessStrategyExtModule;
import com.baidu.idl.facesdk.FaceSDK;
import com.baidu.idl.facesdk.FaceTracker;

public class b_2 {

    private static b_2 d;
    private FaceTracker b;
    private Context a;
    private FaceConfig c = new FaceConfig();

    private b_2() {

    }

    /**
     * Creates the single instance lazily, taking the class lock only while it is still null.
     */
    public static b_2 c() {
        if (d == null) {
            synchronized (b_2.class) {
                if (d == null) {
                    d = new b_2();
                }
            }
        }
        return d;
    }

    /**
     * Called before e, the module receives a null context and tracker.
     */
    public IDetectStrategy a() {
        FaceDetectStrategyExtModule module = new FaceDetectStrategyExtModule(a, b);
        module.setConfigValue(c);
        return module;
    }

    public FaceConfig b() {
        return c;
    }

    /**
     * The config replaces c even when null; g then leaves the tracker unchanged.
     */
    public void f(FaceConfig config) {
        this.c = config;
        g(config);
    }

    private void g(FaceConfig config) {
        // Before e creates the tracker nothing is applied, and a later e installs its fixed values
        // instead of this config.
        if (b == null || config == null) {
            return;
        }
        b.set_isCheckQuality(config.isCheckFaceQuality);
        b.set_notFace_thr(config.notFaceValue);
        b.set_min_face_size(config.minFaceSize);
        b.set_cropFaceSize(config.cropFaceValue);
        b.set_illum_thr(config.brightnessValue);
        b.set_blur_thr(config.blurnessValue);
        b.set_occlu_thr(config.occlusionValue);
        b.set_isVerifyLive(config.isVerifyLive);
        b.set_max_reg_img_num(config.maxCropImageNum);
        b.set_eulur_angle_thr(config.headPitchValue, config.headYawValue, config.headRollValue);
        // The thread count is set on FaceSDK through a static call, not on tracker b.
        FaceSDK.setNumberOfThreads(config.faceDecodeNumberOfThreads);
    }

    public ILivenessStrategy d() {
        FaceLivenessStrategyExtModule module = new FaceLivenessStrategyExtModule(a, b);
        module.setConfigValue(c);
        return module;
    }

    /**
     * Ignores c: the tracker starts with fixed values, such as minimum face size 200 and crop size
     * 400, until f is called.
     */
    public void e(Context context, String licenseName, String cache) {
        this.a = context;
        // 鉴权接口
        FaceSDK.initLicense(context, licenseName, cache, true);

        // 初始化人脸识别
        b = new FaceTracker(context);
        b.set_isFineAlign(false);
        b.set_isVerifyLive(true);
        b.set_DetectMethodType(1);

        // 对图质量判断条件
        b.set_isCheckQuality(true); // 检测人脸质量
        b.set_notFace_thr(0.6F);
        b.set_min_face_size(200);
        b.set_cropFaceSize(400); // 裁剪图片大小

        b.set_illum_thr(40.0F);
        b.set_blur_thr(0.5F);
        b.set_occlu_thr(0.5F);
        b.set_max_reg_img_num(1);
        b.set_eulur_angle_thr(10, 10, 10);

        // 设置模型识别时间间隔
        b.set_track_by_detection_interval(800);

        FaceSDK.setNumberOfThreads(2);

        Ast.getInstance().init(context.getApplicationContext(), "3.3.0.0", "facenormal");
    }
}
