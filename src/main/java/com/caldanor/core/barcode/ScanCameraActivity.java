/*
 * Runs a one-shot scan. onCreate starts the camera app's image capture. onActivityResult takes the
 * picture, first the inline "data" thumbnail and otherwise the image at the returned URI, and
 * decodes it with BarcodeDecoder. finishWith then returns the outcome and closes the activity.
 * Every path ends in finishWith, including a missing camera app, a cancelled capture or an
 * unreadable image, so the caller always gets RESULT_OK and must check result_type.
 */
package com.caldanor.core.barcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * Scans a code: it takes a picture with the device's camera app and reads the code in it. The
 * result goes back as extras: result_type 1 with result_string, or result_type 2 when nothing was
 * read.
 */
public class ScanCameraActivity extends Activity {

    private static final int TAKE_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no app to handle the capture intent there is nothing to scan, so the not-read
        // result is returned at once.
        if (camera.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(camera, TAKE_PICTURE);
        } else {
            finishWith(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        if (resultCode == RESULT_OK && data != null) {
            Object thumbnail = data.getExtras() == null ? null : data.getExtras().get("data");
            if (thumbnail instanceof Bitmap) {
                bitmap = (Bitmap) thumbnail;
            } else if (data.getData() != null) {
                bitmap = read(data.getData());
            }
        }
        // A null bitmap, from a cancelled capture or an unreadable image, decodes to null, which
        // finishWith reports as result_type 2.
        finishWith(BarcodeDecoder.getInstance().decode(bitmap));
    }

    private Bitmap read(Uri uri) {
        // Any failure to open or decode the stream yields null, which then counts as nothing read.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    private void finishWith(String text) {
        Intent result = new Intent();
        result.putExtra("result_type", text == null ? 2 : 1);
        result.putExtra("result_string", text == null ? "" : text);
        setResult(RESULT_OK, result);
        finish();
    }
}
