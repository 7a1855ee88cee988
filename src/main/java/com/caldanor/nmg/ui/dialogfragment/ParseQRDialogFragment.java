/*
 * Shows a bottom action sheet for an image named in the arguments. On view creation it loads the
 * image with Glide off the main thread, tries to read a barcode from it and posts the outcome to a
 * main-looper Handler. While no code has been read, only the save and cancel rows show and the
 * height is 92; message 0 reveals the recognise row and resizes the window to 138. Saving goes
 * through the host BaseActivity's permission check with this fragment as callback, and
 * permissionRequestCode, set before the request, decides which action onPermissionsGranted runs
 * and which message a denial shows.
 */
package com.caldanor.nmg.ui.dialogfragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.caldanor.core.barcode.BarcodeDecoder;
import com.caldanor.core.base.QuickActivity;
import com.caldanor.core.dialog.dialogfragment.BaseDialogFragment;
import com.caldanor.core.permission.EasyPermissions;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.ImageUtil;
import com.caldanor.core.util.CaldanorNetUtil;
import com.caldanor.core.util.DensityUtil;
import com.caldanor.core.util.PhotoUtil;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.ui.activity.MyInfoActivity;
import com.caldanor.nmg.ui.activity.WebViewActivity;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * @Description 二维码识别底部弹框
 */

public class ParseQRDialogFragment extends BaseDialogFragment implements QuickActivity.PermissionCallback {

    @BindView(R.id.tv_album_choice)
    public TextView albumChoiceTv;
    @BindView(R.id.tv_take_photos)
    public TextView takePhotosTv;
    @BindView(R.id.tv_btn_3)
    TextView btn3;
    @BindView(R.id.tv_cancel)
    public TextView cancelTv;

    @BindView(R.id.divider_line_top)
    ImageView dividerLineTop;
    @BindView(R.id.divider_line_3)
    ImageView dividerLine3;

    private int sourceMode;// 标识有资源进入

    private String imagePath;
    /**
     * Filled by the background load and handed to both the decoder and saveImageToAlbum; it can
     * outlive the view while a save is waiting for its grant.
     */
    private Bitmap bitmap;
    private Handler handler;
    /**
     * Decoded text, where empty means nothing was read; it is written on the background thread and
     * read by the height, visibility and click logic.
     */
    private String scanResult;
    /**
     * Selects the branch in the permission callbacks: 1000 and 1001 lead to camera and album, 1002
     * to saving; only 1002 is assigned in this class.
     */
    private int permissionRequestCode;

    @Override
    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public int getDialogHeight() {
        //无识别结果时只展示保存与取消
        if (StringUtil.isEmpty(scanResult)) {
            // Room for two rows, save and cancel; the handler passes this value through
            // DensityUtil.dp2px when it resizes the window.
            return 92;
        } else {
            // 138 = 92 + 46, the extra room for the recognise row and its divider that message 0
            // reveals; the share row stays hidden.
            return 138;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_dialog_parse_qrcode_bitmap;
    }

    @Override
    public int getDialogWidth() {
        return 0;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @OnClick({R.id.tv_take_photos, R.id.tv_album_choice, R.id.tv_cancel, R.id.tv_btn_3})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel: //取消
                dismissAllowingStateLoss();
                break;
            case R.id.tv_album_choice: //保存到相册
                dismissAllowingStateLoss();
                // Only a BaseActivity host can run the permission request; with any other host the
                // tap just closes the sheet.
                if (context instanceof BaseActivity) {
                    // Set before the request so the permission callbacks take the save branch, and
                    // so onDestroyView keeps the bitmap for it.
                    permissionRequestCode = 1002;
                    final String[] neededPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ((BaseActivity) context).checkAndRequestPermissions(1, 2000, neededPermissions, this);
                }
                break;
            case R.id.tv_take_photos: //识别二维码
                dismissAllowingStateLoss();
                // The network check comes first, so even a decoded result is not opened while
                // offline.
                if (!CaldanorNetUtil.isNetworkAvailable(context)) {
                    ToastUtil.showTextRes(R.string.network_error, false);
                    break;
                }
                if (StringUtil.isEmpty(scanResult)) {
                    ToastUtil.showText("识别失败", false);
                } else {
                    // Passes the fixed title and the decoded text to WebViewActivity.start.
                    WebViewActivity.start(context, "识别结果", scanResult);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionResult(List<String> perms, List<String> allPerms, Boolean permanentlyDenied) {
        //授权不通过
        if (permanentlyDenied) { //被永久禁用
            // perms holds the denied permissions; this branch's messages tell the user to enable
            // them in system settings.
            switch (permissionRequestCode) {
                case 1000:
                    // For code 1000, one denied entry is matched to camera or storage, and two
                    // entries mean both were refused.
                    int size = perms.size();
                    if (size == 1) {
                        if (perms.contains(Manifest.permission.CAMERA)) {
                            ToastUtil.showText("摄像头权限未开启，请前往系统设置中开启摄像头权限", false);
                        } else if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ToastUtil.showText("存储权限未开启，请前往系统设置中开启存储权限", false);
                        }
                    } else if (size == 2) {
                        ToastUtil.showText("摄像头、存储权限未开启，请前往系统设置中开启摄像头、存储权限", false);
                    }
                    break;
                case 1001:
                // Album and save both need only storage, so they share the settings message.
                case 1002:
                    ToastUtil.showText("存储权限未开启，请前往系统设置中开启存储权限", false);
                    break;
                default:
                    break;
            }
        } else {
            // Not permanent: these shorter messages only report that the permission was refused.
            switch (permissionRequestCode) {
                case 1000:
                    int size = perms.size();
                    if (size == 1) {
                        if (perms.contains(Manifest.permission.CAMERA)) {
                            ToastUtil.showText("摄像头权限 被禁用", false);
                        } else if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ToastUtil.showText("存储权限 被禁用", false);
                        }
                    } else if (size == 2) {
                        ToastUtil.showText("摄像头、存储权限 被禁用", false);
                    }
                    break;
                case 1001:
                    ToastUtil.showText("存储权限 被禁用", false);
                    break;
                case 1002:
                    // A non-permanent refusal of the save request tells the user the image was not
                    // saved.
                    ToastUtil.showText("保存图片失败，存储权限 被禁用", false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void showRationale(int requestCode, EasyPermissions.RationaleCallback callback) {
        // Request code 1 is the one the save path passes; its rationale step is skipped by
        // proceeding at once, and other codes get no proceed call.
        if (requestCode == 1 && callback != null) {
            callback.proceed();
        }
    }

    @Override
    public void onPermissionsGranted(List<String> perms) {
        // Runs the action that permissionRequestCode recorded before the request was made.
        switch (permissionRequestCode) {
            case 1000:
                openCamera();
                break;
            case 1001:
                openAlbum();
                break;
            case 1002:
                saveImageToAlbum();
                break;
            default:
                break;
        }
    }

    public void openCamera() {
        // Opens the camera through PhotoUtil with request code 0, only when hosted by a
        // BaseActivity.
        if (context instanceof BaseActivity) {
            PhotoUtil.takePhoto((BaseActivity) context, 0);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments name the image: sourceMode 1 and imagePath (a URL or file Glide can load).
        if (getArguments() != null) {
            sourceMode = getArguments().getInt("sourceMode");
            imagePath = getArguments().getString("imagePath");
        }
        // The labels are set in code; the recognise and share rows and their dividers stay hidden
        // while scanResult is empty, and onDestroyView empties it.
        albumChoiceTv.setText("保存到相册");
        takePhotosTv.setText("识别二维码");
        btn3.setText("分享二维码");
        if (StringUtil.isEmpty(scanResult)) {
            takePhotosTv.setVisibility(View.GONE);
            dividerLineTop.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            dividerLine3.setVisibility(View.GONE);
        }
        // Message 0: a code was read, so the recognise row is shown and the dialog grows to fit it.
        handler = new Handler(Looper.getMainLooper(), msg -> {
            // The null checks skip the update when the view or dialog is already gone; message 1
            // and any other message fall through to return true and change nothing.
            if (msg.what == 0 && takePhotosTv != null && getDialog() != null) {
                takePhotosTv.setVisibility(View.VISIBLE);
                dividerLineTop.setVisibility(View.VISIBLE);
                // getDialogHeight returns 138 here because scanResult is written before message 0
                // is posted.
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(getDialogHeight()));
            }
            return true;
        });
        FragmentUtils.runInBackground(() -> {
            try {
                if (sourceMode == 1) {
                    // get() blocks this background thread until Glide delivers a bitmap requested
                    // at 480 by 480, which is why the load runs off the main thread.
                    bitmap = Glide.with(context).asBitmap().load(imagePath).submit(480, 480).get();
                }
                // When sourceMode is not 1 and no bitmap is held, nothing is decoded and no
                // message is sent, so the sheet keeps its two-row form.
                if (bitmap == null) return;
                scanResult = BarcodeDecoder.getInstance().decode(bitmap);
                if (!StringUtil.isEmpty(scanResult)) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(1);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Emptied so a recreated view starts with the recognise row hidden and the short height.
        scanResult = "";
        // A save waiting for the storage grant still needs the bitmap.
        if (permissionRequestCode != 1002) bitmap = null;
        // Drops queued messages so a pending reveal does not reach this destroyed view.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    public void openAlbum() {
        if (context instanceof BaseActivity) {
            // Picks an image from the album through PhotoUtil with request code 1.
            PhotoUtil.pickFromAlbum((MyInfoActivity) context, 1);
        }
    }

    //保存图片到相册
    private void saveImageToAlbum() {
        // The file name is the prefix plus the current millisecond count, so 123456 gives
        // ihealthy_export_img_123456.png; two saves get distinct names unless they fall in the
        // same millisecond.
        String tempFileName = "ihealthy_export_img_"
                + System.currentTimeMillis();
        ImageUtil.saveBitmapToGallery(context, bitmap, tempFileName + ".png", true);
    }
}
