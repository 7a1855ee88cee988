package com.caldanor.core.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Opens the album or the camera app for a picture; the activity gets it in onActivityResult under
 * the request code.
 */
public class PhotoUtil {

    public static void openAlbum(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openCamera(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
    }

    public static void pickFromAlbum(Activity activity, int requestCode) { openAlbum(activity, requestCode); }

    public static void takePhoto(Activity activity, int requestCode) { openCamera(activity, requestCode); }
}
