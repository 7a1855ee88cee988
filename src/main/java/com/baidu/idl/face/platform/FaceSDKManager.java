package com.baidu.idl.face.platform;

import android.content.Context;

import com.baidu.aip.face.stat.Ast;
import com.baidu.idl.face.platform.strategy.FaceDetectStrategyExtModule;
import com.baidu.idl.face.platform.strategy.FaceLivenessStrategyExtModule;
import com.baidu.idl.facesdk.FaceSDK;
import com.baidu.idl.facesdk.FaceTracker;

/**
 * Holds the shared FaceTracker, context and FaceConfig, and builds modules from them.
 */
public class FaceSDKManager {

    private static FaceSDKManager instance;
    private FaceTracker faceTracker;
    private Context context;
    private FaceConfig faceConfig = new FaceConfig();

    private FaceSDKManager() {

    }

    /**
     * Double-checked creation under the class lock so only one instance is made.
     */
    public static FaceSDKManager getInstance() {
        if (instance == null) {
            synchronized (FaceSDKManager.class) {
                if (instance == null) {
                    instance = new FaceSDKManager();
                }
            }
        }
        return instance;
    }

    /**
     * Requires initialize first; otherwise the module gets a null context and tracker. It
     * receives the current config.
     */
    public IDetectStrategy getDetectStrategyModule() {
        FaceDetectStrategyExtModule module = new FaceDetectStrategyExtModule(context, faceTracker);
        module.setConfigValue(faceConfig);
        return module;
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    /**
     * Before initialize creates the tracker, the config is only stored; initialize later sets its
     * own fixed thresholds, not this config.
     */
    public void setFaceConfig(FaceConfig config) {
        this.faceConfig = config;
        applyConfig(config);
    }

    /**
     * No-op when tracker or config is null; otherwise copies every threshold and the thread count
     * onto the tracker.
     */
    private void applyConfig(FaceConfig config) {
        if (faceTracker == null || config == null) {
            return;
        }
        faceTracker.set_isCheckQuality(config.isCheckFaceQuality);
        faceTracker.set_notFace_thr(config.notFaceValue);
        faceTracker.set_min_face_size(config.minFaceSize);
        faceTracker.set_cropFaceSize(config.cropFaceValue);
        faceTracker.set_illum_thr(config.brightnessValue);
        faceTracker.set_blur_thr(config.blurnessValue);
        faceTracker.set_occlu_thr(config.occlusionValue);
        faceTracker.set_isVerifyLive(config.isVerifyLive);
        faceTracker.set_max_reg_img_num(config.maxCropImageNum);
        faceTracker.set_eulur_angle_thr(config.headPitchValue, config.headYawValue, config.headRollValue);
        FaceSDK.setNumberOfThreads(config.faceDecodeNumberOfThreads);
    }

    public ILivenessStrategy getLivenessStrategyModule() {
        FaceLivenessStrategyExtModule module = new FaceLivenessStrategyExtModule(context, faceTracker);
        module.setConfigValue(faceConfig);
        return module;
    }

    /**
     * Must run before the modules or setFaceConfig take effect: keeps context, calls initLicense,
     * then builds the tracker with fixed defaults.
     */
    public void initialize(Context context, String licenseName, String cache) {
        this.context = context;
        // 鉴权接口
        FaceSDK.initLicense(context, licenseName, cache, true);

        // 初始化人脸识别
        faceTracker = new FaceTracker(context);
        faceTracker.set_isFineAlign(false);
        faceTracker.set_isVerifyLive(true);
        faceTracker.set_DetectMethodType(1);

        // 对图质量判断条件
        faceTracker.set_isCheckQuality(true); // 检测人脸质量
        faceTracker.set_notFace_thr(0.6F);
        faceTracker.set_min_face_size(200);
        faceTracker.set_cropFaceSize(400); // 裁剪图片大小

        faceTracker.set_illum_thr(40.0F);
        faceTracker.set_blur_thr(0.5F);
        faceTracker.set_occlu_thr(0.5F);
        faceTracker.set_max_reg_img_num(1);
        // Pitch, yaw and roll limits are each 10, in the same order applyConfig passes them.
        faceTracker.set_eulur_angle_thr(10, 10, 10);

        // 设置模型识别时间间隔
        faceTracker.set_track_by_detection_interval(800);

        FaceSDK.setNumberOfThreads(2);

        Ast.getInstance().init(context.getApplicationContext(), "3.3.0.0", "facenormal");
    }
}
