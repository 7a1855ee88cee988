/*
 * Shows the stored name, or 未实名 when none is stored, and the stored phone in masked form. Tapping
 * the avatar opens SelectPhotoFragment. Its permission requests come back here, and only when
 * every requested permission is granted does this page open the album (request 1) or the camera
 * (request 0). onActivityResult then puts the album URI via Glide, or the camera's bitmap, into
 * the avatar view; the picture is only set on that view.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.PhotoUtil;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.ui.dialogfragment.SelectPhotoFragment;

/**
 * description：个人信息
 * <p>
 * 显示头像、姓名和手机号；点头像弹出"相册 / 拍照"（SelectPhotoFragment），选中或拍下的照片显示为头像。
 * 选图弹框向本页申请权限：1000 相册的存储权限，1001 拍照的摄像头权限；结果回到
 * onRequestPermissionsResult，授权后打开相册（请求码 1）或相机（请求码 0）。
 */
public class MyInfoActivity extends BaseActivity {

    /**
     * Activity request codes used by PhotoUtil when this page opens the camera or album;
     * onActivityResult tells the two sources apart by these.
     */
    public static final int REQUEST_CAMERA = 0;
    public static final int REQUEST_ALBUM = 1;
    /**
     * Permission request codes that SelectPhotoFragment must use, so that
     * onRequestPermissionsResult knows which source to open.
     */
    public static final int PERMISSION_ALBUM = 1000;
    public static final int PERMISSION_CAMERA = 1001;

    @BindView(R.id.tv_title)
    public TextView titleTv;
    @BindView(R.id.iv_avatar)
    public ImageView avatarIv;
    @BindView(R.id.tv_info_name)
    public TextView nameTv;
    @BindView(R.id.tv_info_phone)
    public TextView phoneTv;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_info;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        titleTv.setText("个人信息");
        String name = KeyValueLogger.getString("ownusername", "");
        nameTv.setText(StringUtil.isEmpty(name) ? "未实名" : name);
        phoneTv.setText(maskPhone(KeyValueLogger.getString("ownusermobile", "")));
    }

    /**
     * 13812345678 显示为 138****5678；不足 11 位时原样显示。
     */
    private static String maskPhone(String phone) {
        // Null becomes an empty string, and any length other than exactly 11, shorter or longer,
        // is shown unmasked.
        if (phone == null || phone.length() != 11) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    @OnClick({R.id.iv_back, R.id.ll_avatar})
    void viewClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_avatar:
                SelectPhotoFragment.newInstance().showDialog(getSupportFragmentManager());
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_ALBUM && requestCode != PERMISSION_CAMERA) {
            return;
        }
        // An empty result array, as when the request is interrupted, counts as denied; otherwise
        // every entry must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            ToastUtil.show(requestCode == PERMISSION_ALBUM ? "存储权限 被禁用" : "摄像头权限 被禁用");
        } else if (requestCode == PERMISSION_ALBUM) {
            PhotoUtil.openAlbum(this, REQUEST_ALBUM);
        } else {
            PhotoUtil.openCamera(this, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves the current avatar.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_ALBUM) {
            Uri uri = data.getData();
            if (uri != null) {
                Glide.with(this).load(uri).into(avatarIv);
            }
        } else if (requestCode == REQUEST_CAMERA) {
            Bundle extras = data.getExtras();
            // Reads the bitmap from the "data" extra; a missing extra or a value of another type
            // is ignored.
            Object photo = extras == null ? null : extras.get("data");
            if (photo instanceof Bitmap) {
                avatarIv.setImageBitmap((Bitmap) photo);
            }
        }
    }
}
