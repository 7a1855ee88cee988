/*
 * Puts images into ImageViews. URLs and resource ids go through Glide, which loads them
 * asynchronously and uses the placeholder both while loading and on error. Bitmaps are set
 * directly. A null view makes every call do nothing, and the Glide paths also return on a null
 * context.
 */
package com.caldanor.core.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads images into views with Glide (URLs, resources and bitmaps), with an optional placeholder.
 */
public class ImageLoader {

    public static void loadImage(Context context, String url, ImageView view) {
        if (context == null || view == null) {
            return;
        }
        Glide.with(context).load(url).into(view);
    }

    public static void loadImageWithPlaceholder(Context context, String url, int placeholder, ImageView view) {
        if (context == null || view == null) {
            return;
        }
        // Because the placeholder doubles as the error image, a failed or null URL leaves it
        // shown.
        Glide.with(context).load(url).placeholder(placeholder).error(placeholder).into(view);
    }

    public static void load(Context context, String url, int placeholder, ImageView view) {
        loadImageWithPlaceholder(context, url, placeholder, view);
    }

    public static void loadImage(Context context, int resId, int placeholder, ImageView view) {
        if (context == null || view == null) {
            return;
        }
        Glide.with(context).load(resId).placeholder(placeholder).error(placeholder).into(view);
    }

    public static void loadBitmap(Context context, Bitmap bitmap, ImageView view, int width, int height) {
        if (view == null) {
            return;
        }
        // Sets the bitmap synchronously without Glide; a null bitmap clears the image.
        view.setImageBitmap(bitmap);
    }

    public static void display(Context context, Bitmap bitmap, ImageView view, int width, int height) {
        loadBitmap(context, bitmap, view, width, height);
    }
}
