package com.caldanor.nmg.bean;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.caldanor.nmg.R;
import com.kelin.banner.BannerEntry;

/**
 * One image page of the home page's BannerView: the entrance's image, loaded with Glide, with
 * default_rectangle_icon while loading and when loading fails.
 */
public class ImageBannerEntry implements BannerEntry {
    private final AppEntranceBean entrance;

    public ImageBannerEntry(AppEntranceBean entrance) {
        this.entrance = entrance;
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(parent.getContext())
                .load(entrance.getImage())
                .placeholder(R.drawable.default_rectangle_icon)
                .error(R.drawable.default_rectangle_icon)
                .into(imageView);
        return imageView;
    }
}
