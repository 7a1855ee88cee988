/*
 * Decodes a barcode from an Android bitmap through one shared instance. The bitmap's ARGB pixels
 * are copied into an int array, wrapped as a luminance source, binarized with ZXing's hybrid
 * binarizer and handed to a multi-format reader. The class has no fields besides the instance, so
 * calls share no state.
 */
package com.caldanor.core.barcode;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the QR code (or another barcode) in a bitmap (ZXing).
 */
public class BarcodeDecoder {

    private static final BarcodeDecoder INSTANCE = new BarcodeDecoder();

    public static BarcodeDecoder getInstance() {
        return INSTANCE;
    }

    /**
     * The text of the code in the bitmap, or null when there is none.
     */
    public String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Holds one int per pixel, row after row, with a stride equal to the width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // TRY_HARDER has ZXing spend more time searching, favouring accuracy over speed.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (NotFoundException e) {
            // When no code is found the result is null, the same answer as for a null bitmap.
            return null;
        }
    }
}
