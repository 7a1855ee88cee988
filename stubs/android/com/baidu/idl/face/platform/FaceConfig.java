// Stand-in for FaceConfig of the Baidu face SDK (com.baidu.idl.face.platform), which no registry serves.
// Only the fields the app's code reads: the detection thresholds handed to the FaceTracker.
package com.baidu.idl.face.platform;

public class FaceConfig {
    public boolean isCheckFaceQuality;
    public float notFaceValue;
    public int minFaceSize;
    public int cropFaceValue;
    public float brightnessValue;
    public float blurnessValue;
    public float occlusionValue;
    public boolean isVerifyLive;
    public int maxCropImageNum;
    public int headPitchValue;
    public int headYawValue;
    public int headRollValue;
    public int faceDecodeNumberOfThreads;
}
