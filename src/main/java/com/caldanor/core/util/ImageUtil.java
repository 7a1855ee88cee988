/*
 * Inserts a PNG entry into MediaStore's external images collection, writes the bitmap through the
 * returned URI, and reports the result to the caller and optionally as a toast.
 */
package com.caldanor.core.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Saves bitmaps to the device's picture album.
 */
public class ImageUtil {

    /**
     * Saves the bitmap as a PNG in the album; toasts the outcome when showToast is set. Returns
     * whether it was saved.
     */
    public static boolean saveBitmapToGallery(Context context, Bitmap bitmap, String fileName, boolean showToast) {
        boolean saved = false;
        if (context != null && bitmap != null) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // A null URI means MediaStore refused the entry; saved stays false and nothing is
            // written.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    // A null stream and a failed compress both count as failure;
                    // try-with-resources closes the stream either way.
                    saved = out != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    saved = false;
                }
            }
        }
        // The toast is shown even when context or bitmap was null, and then it reports failure.
        if (showToast) {
            ToastUtil.show(saved ? "图片已保存到相册" : "保存图片失败", saved);
        }
        return saved;
    }

    public static boolean saveBitmap(Context context, Bitmap bitmap, String fileName, boolean showToast) {
        return saveBitmapToGallery(context, bitmap, fileName, showToast);
    }
}
