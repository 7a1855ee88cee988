/*
 * Bottom dialog with album, camera and cancel rows that opens the album or camera through
 * PhotoUtil for a BaseActivity host. On Android 6.0 and later, each action first checks the one
 * permission it needs. If that permission is missing, it requests it through ActivityCompat on the
 * host activity, so the answer goes to that activity rather than to this fragment. Each row
 * dismisses the dialog before acting, and any host that is not a BaseActivity gets nothing but the
 * dismissal.
 */
package com.caldanor.nmg.ui.dialogfragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import butterknife.OnClick;

import com.caldanor.core.dialog.dialogfragment.BaseDialogFragment;
import com.caldanor.core.permission.EasyPermissions;
import com.caldanor.core.util.PhotoUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.ui.activity.MyInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectPhotoFragment extends BaseDialogFragment implements EasyPermissions.PermissionCallbacks {

  public static SelectPhotoFragment newInstance() {
    return new SelectPhotoFragment();
  }

  /**
   * Synchronized on this instance, and always shown under the same fixed tag.
   */
  public synchronized void showDialog(FragmentManager supportFragmentManager) {
    show(supportFragmentManager, "BottomSelectDialogFragment");
  }

  @Override
  public int getLayoutRes() {
    return R.layout.fragment_select_photo_dialog;
  }

  @Override
  public int getAnimStyle() {
    return 0;
  }

  @Override
  public int getDialogGravity() {
    return Gravity.BOTTOM;
  }

  @OnClick({R.id.tv_album_choice, R.id.tv_take_photos, R.id.tv_cancel})
  public void onViewClicked(View view) {
    switch (view.getId()) {
      case R.id.tv_album_choice:
        dismissAllowingStateLoss();
        int deviceVersion = Build.VERSION.SDK_INT;
        if(context instanceof BaseActivity) {
          // Below API 23 permissions are granted at install time, so the album opens with no
          // check.
          if (deviceVersion >= Build.VERSION_CODES.M ) {
            // android 6.0  动态权限处理
            List<String> permissions = new ArrayList<>();
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When storage is already granted, the album opens at once and the list stays empty,
            // so no request follows.
            if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) { // 有权限
              PhotoUtil.openAlbum((BaseActivity) context, MyInfoActivity.REQUEST_ALBUM);
            } else { // 没权限
              permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // The list holds at most one permission, giving a one-element array. The host receives
            // the answer under MyInfoActivity.PERMISSION_ALBUM, and nothing in this class opens
            // the album after a grant.
            if (permissions.size() != 0) {
              String[] permissionArray = new String[permissions.size()];
              permissions.toArray(permissionArray);
              ActivityCompat.requestPermissions((BaseActivity) context, permissionArray, MyInfoActivity.PERMISSION_ALBUM);
            }
          } else { // android 6.0以下
            PhotoUtil.openAlbum((BaseActivity)context, MyInfoActivity.REQUEST_ALBUM);
          }
        }
        break;
      case R.id.tv_take_photos:
        dismissAllowingStateLoss();
        if(context instanceof BaseActivity) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            // android 6.0  动态权限处理
            List<String> permissions = new ArrayList<>();
            int hasCameraPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA);
            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) { // 有权限

              PhotoUtil.openCamera((BaseActivity) context, MyInfoActivity.REQUEST_CAMERA);

            } else { // 没权限
              permissions.add(Manifest.permission.CAMERA);
            }
            // Same pattern as the album branch, with CAMERA and MyInfoActivity.PERMISSION_CAMERA;
            // unlike SavePicFragment's mode 0, storage is not requested together with the camera.
            if (permissions.size() != 0) {
              String[] permissionArray = new String[permissions.size()];
              permissions.toArray(permissionArray);
              ActivityCompat.requestPermissions((BaseActivity) context, permissionArray, MyInfoActivity.PERMISSION_CAMERA);
            }
          } else { // android 6.0以下

            PhotoUtil.openCamera((BaseActivity) context, MyInfoActivity.REQUEST_CAMERA);
          }
        }
        break;
      case R.id.tv_cancel:
        dismissAllowingStateLoss();
        break;
    }
  }

  @Override
  public int getDialogHeight() {
    // Fixed height, the same value SavePicFragment returns for its mode 0 layout with the same
    // three rows.
    return 138;
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {

  }
  @Override
  public boolean isCancelable() {
    return true;
  }

}
