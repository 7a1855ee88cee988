/*
 * Bottom dialog with two layouts chosen by the mode argument: mode 0 offers album and camera for a
 * MyInfoActivity host, and mode 1 acts on a web image for a WebBrowserActivity host. Each button
 * dismisses the dialog and stores its action in pendingRequest. It then asks the host activity to
 * check permissions, with this fragment as the callback. onPermissionsGranted and
 * onPermissionResult branch on that stored code to open the camera or album, save the image, or
 * show a toast. In mode 1, onViewCreated loads the image into qrBitmap on a background thread, and
 * saveImage later writes that bitmap out.
 */
package com.caldanor.nmg.ui.dialogfragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.caldanor.core.base.QuickActivity;
import com.caldanor.core.dialog.dialogfragment.BaseDialogFragment;
import com.caldanor.core.permission.EasyPermissions;
import com.caldanor.core.util.CaldanorNetUtil;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.ImageUtil;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.core.util.PhotoUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.ui.activity.MyInfoActivity;
import com.caldanor.nmg.ui.activity.WebBrowserActivity;
import com.caldanor.nmg.ui.activity.WebViewActivity;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class SavePicFragment extends BaseDialogFragment implements QuickActivity.PermissionCallback {

    @BindView(R.id.tv_album_choice)
    TextView albumChoiceTv;
    @BindView(R.id.tv_take_photos)
    TextView takePhotosTv;
    @BindView(R.id.tv_cancel)
    public TextView cancelTv;
    @BindView(R.id.divider_line_top)
    ImageView dividerLineTop;
    @BindView(R.id.tv_btn_3)
    TextView btn3;
    @BindView(R.id.divider_line_3)
    ImageView dividerLine3;

    private String qrContent;
    private String imageUrl;
    private int mode; // 0 - 选择照片 1 - 二维码
    /**
     * Action waiting on a permission answer: 1000 camera and 1001 album in mode 0, 1002 save image
     * in mode 1. It stays 0 until a button sets it, so callbacks that arrive earlier match no
     * case.
     */
    private int pendingRequest;
    /**
     * Image at imageUrl, requested from Glide at 480 by 480 in onViewCreated; null until that load
     * completes.
     */
    private Bitmap qrBitmap;
    /**
     * Created only in mode 1, so it stays null in mode 0; the background load posts to it from its
     * worker thread.
     */
    private Handler handler;

    /**
     * Mode 1 (the host is a WebBrowserActivity): acts on the image at imageUrl; qrContent is the text of the QR
     * code the host read in it, or empty when it holds none.
     */
    public static SavePicFragment newInstance(int mode, String imageUrl, String qrContent) {
        SavePicFragment fragment = new SavePicFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("imageUrl", imageUrl);
        args.putString("qrContent", qrContent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_save_pic_dialog;
    }

    @Override
    public int getAnimStyle() {
        return 0;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public int getDialogHeight() {
        // Reads the fields that onViewCreated fills from the arguments. Mode 1 with empty
        // qrContent gives 92, since only the save row and cancel stay visible. Mode 1 with QR text
        // gives 184, and mode 0 gives 138.
        return mode == 1 ? (StringUtil.isEmpty(qrContent) ? 92 : 92 * 2) : 138;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
            imageUrl = getArguments().getString("imageUrl");
            qrContent = getArguments().getString("qrContent");
        }
        // Mode 1 relabels the three rows for the image and its QR code. With no QR text, the
        // second and third rows and their dividers are hidden.
        if(mode == 1) {
            albumChoiceTv.setText("保存到相册");
            takePhotosTv.setText("识别二维码");
            btn3.setText("分享二维码");
            if(StringUtil.isEmpty(qrContent)) {
                takePhotosTv.setVisibility(View.GONE);
                dividerLineTop.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);
                dividerLine3.setVisibility(View.GONE);
            }
            handler = new Handler(Looper.getMainLooper());
            FragmentUtils.runInBackground(()-> {
                try {
                    // Glide's blocking get() cannot run on the main thread, which is why this sits
                    // inside runInBackground; it waits for the download and decode to finish.
                    qrBitmap = Glide.with(context).asBitmap().load(imageUrl).submit(480, 480).get();
                    if (qrBitmap == null) {
                        return;
                    }
                    // Message 0 means the image loaded and has QR text, and 1 means it loaded
                    // without any. Both failure branches also send 1, while a null bitmap sends
                    // nothing.
                    if(!StringUtil.isEmpty(qrContent)) {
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
    }

    private void saveImage() {
        // Appending System.currentTimeMillis() gives saves made at least a millisecond apart
        // different file names.
        String fileName = "ihealthy_nmg_export_img_" + System.currentTimeMillis();
        // Called from onPermissionsGranted after the dialog is already dismissed, which is why
        // onDestroyView keeps qrBitmap while request 1002 is pending.
        ImageUtil.saveBitmap(context, qrBitmap, fileName + ".png", true);
    }

    public void openCamera() {
        if(context instanceof BaseActivity) {
            PhotoUtil.openCamera((BaseActivity)context, MyInfoActivity.REQUEST_CAMERA);
        }
    }

    public void openAlbum() {
        if(context instanceof BaseActivity) {
            PhotoUtil.openAlbum((MyInfoActivity)context, MyInfoActivity.REQUEST_ALBUM);
        }
    }


    @Override
    public void onPermissionResult(List<String> denied, List<String> permission, Boolean alwaysDenied) {
        // alwaysDenied picks toasts that point the user to system settings; otherwise a shorter
        // denied notice is shown. Both branch on pendingRequest to name the refused permission.
        if (alwaysDenied) {
            switch (pendingRequest) {
                case 1000:
                    // Request 1000 asked for camera and storage together. A single denial names
                    // whichever was refused, two give a combined message, and any other count
                    // shows nothing.
                    switch (denied.size()) {
                        case 1:
                            if(denied.contains(Manifest.permission.CAMERA)) {
                                ToastUtil.show("摄像头权限未开启，请前往系统设置中开启摄像头权限", false);
                            } else if(denied.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                ToastUtil.show("存储权限未开启，请前往系统设置中开启存储权限", false);
                            }
                            break;
                        case 2:
                            ToastUtil.show("摄像头、存储权限未开启，请前往系统设置中开启摄像头、存储权限", false);
                            break;
                    }
                    break;
                // 1001 and 1002 asked only for storage, so they share one settings message here;
                // in the branch below, 1002 also says the image save failed.
                case 1001:
                case 1002:
                    ToastUtil.show("存储权限未开启，请前往系统设置中开启存储权限", false);
                    break;
            }
        } else {
            switch (pendingRequest) {
                case 1000:
                    switch (denied.size()) {
                        case 1:
                            if(denied.contains(Manifest.permission.CAMERA)) {
                                ToastUtil.show("摄像头权限 被禁用", false);
                            } else if(denied.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                ToastUtil.show("存储权限 被禁用", false);
                            }
                            break;
                        case 2:
                            ToastUtil.show("摄像头、存储权限 被禁用", false);
                            break;
                    }
                    break;
                case 1001:
                    ToastUtil.show("存储权限 被禁用", false);
                    break;
                case 1002:
                    ToastUtil.show("保存图片失败，存储权限 被禁用", false);
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the QR text and the bitmap (kept while a save waits for the storage grant), and
        // drops messages already queued by the background load so they do not reach views that
        // are being destroyed.
        qrContent = "";
        if(pendingRequest != 1002) {
            qrBitmap = null;
        }
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onPermissionsGranted(List<String> permissions) {
        // Runs the action that onViewClicked recorded. The dialog is already gone by now, so these
        // calls rely on context and, for 1002, on the retained qrBitmap.
        switch (pendingRequest) {
            case 1000:
                openCamera();
                break;
            case 1001:
                openAlbum();
                break;
            case 1002:
                saveImage();
                break;
        }
    }

    @Override
    public void showRationale(int requestCode, EasyPermissions.RationaleCallback callback) {
        // Only requestCode 1 continues at once, with no rationale shown; for any other code the
        // callback is never called.
        if (requestCode == 1) {
            if (null != callback) {
                callback.proceed();
            }
        }
    }

    @OnClick({R.id.tv_album_choice, R.id.tv_take_photos, R.id.tv_cancel, R.id.tv_btn_3})
    public void onViewClicked(View view) {

        switch (view.getId()) {
            case R.id.tv_album_choice:
                dismissAllowingStateLoss();
                // Mode 0 needs a MyInfoActivity host and mode 1 a WebBrowserActivity host; with
                // any other host, the click only closes the dialog.
                if (mode == 0) {
                    if(context instanceof MyInfoActivity) {
                        pendingRequest = 1001;
                        ((MyInfoActivity) context).checkAndRequestPermissions(1, 2000, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, this);
                    }
                } else if(mode == 1) {
                    if(context instanceof WebBrowserActivity) {
                        pendingRequest = 1002;
                        ((WebBrowserActivity) context).checkAndRequestPermissions(1, 2000, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, this);
                    }
                }
                break;
            case R.id.tv_take_photos:
                dismissAllowingStateLoss();
                if (mode == 0) {
                    if(context instanceof MyInfoActivity) {
                        pendingRequest = 1000;
                        ((MyInfoActivity) context).checkAndRequestPermissions(1, 2000, new String[]{ Manifest.permission.CAMERA , Manifest.permission.WRITE_EXTERNAL_STORAGE }, this);
                    }
                } else if (mode == 1) {
                    // Needs both the network and a non-empty qrContent; if either is missing, a
                    // toast is shown and the method returns, so WebViewActivity opens only with
                    // the QR text passed to newInstance.
                    if (!CaldanorNetUtil.isNetworkAvailable(context)) {
                        ToastUtil.show(R.string.network_error, false);
                        return;
                    }
                    if (StringUtil.isEmpty(qrContent)) {
                        ToastUtil.show("识别失败", false);
                        return;
                    }
                    WebViewActivity.start(context, "识别结果", qrContent);
                }
                break;
            case R.id.tv_cancel:
            case R.id.tv_btn_3:
                dismissAllowingStateLoss();
                break;
        }
    }

}
