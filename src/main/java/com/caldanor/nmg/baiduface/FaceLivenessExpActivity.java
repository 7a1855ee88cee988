/*
 * Picks the screen title from the "resource" extra: "1" gives the enable-face-login title, and any
 * other value gives the face-login title. initView first calls the face SDK setup with the two
 * license constants and then reads FaceSDK's authority status. Any status other than
 * AUTHORITY_SUCCESS replaces the tip text with face_license_refused, and nothing else on the
 * screen changes. The back icon only finishes the activity.
 */
package com.caldanor.nmg.baiduface;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.baidu.idl.face.platform.b_2;
import com.baidu.idl.facesdk.FaceSDK;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;

/**
 * description：人脸识别页
 * <p>
 * 由登录页（人脸登录，resource "0"）和账号设置页（开启人脸识别登录，resource "1"）打开。
 * 进入时先初始化百度人脸SDK并做授权校验，授权未通过时提示用户，不能进行人脸识别。
 */
public class FaceLivenessExpActivity extends BaseActivity {

    /** 百度人脸SDK的授权ID和授权文件名 */
    public static final String LICENSE_ID = "nmg-face-android";
    public static final String LICENSE_FILE_NAME = "idl-license.face-android";

    @BindView(R.id.tv_title)
    public TextView titleTv;
    @BindView(R.id.tv_face_tip)
    public TextView faceTipTv;

    /**
     * Defaults to "0", so the face-login title shows if no extra is read, and getBundleExtras
     * falls back to the same value.
     */
    private String resource = "0";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_liveness;
    }

    @Override
    protected boolean needTitleBar() {
        return false;
    }

    @Override
    protected void getBundleExtras(Bundle extras) {
        super.getBundleExtras(extras);
        resource = extras.getString("resource", "0");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        titleTv.setText("1".equals(resource) ? "开启人脸识别登录" : "人脸识别登录");
        // 初始化人脸SDK（含授权校验）
        b_2.c().e(this, LICENSE_ID, LICENSE_FILE_NAME);
        if (FaceSDK.getAuthorityStatus() != FaceSDK.AUTHORITY_SUCCESS) {
            faceTipTv.setText(R.string.face_license_refused);
        }
    }

    @OnClick(R.id.iv_back)
    void viewClick(View view) {
        finish();
    }
}
