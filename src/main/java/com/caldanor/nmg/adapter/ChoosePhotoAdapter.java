/*
 * Shows a list of photo entries, each row loading the entry's absolute image path into an image
 * view and marking its text view selected when the entry is checked. Rows are recycled through a
 * holder kept in the view's tag, so inflation and view lookups happen once per row view rather
 * than on every bind.
 */
package com.caldanor.nmg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldanor.core.glide.ImageLoader;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.PhotoInfo;

import java.util.ArrayList;

public class ChoosePhotoAdapter extends BaseAdapter {
    private ArrayList<PhotoInfo> photos;
    private Context context;

    public ChoosePhotoAdapter(ArrayList<PhotoInfo> data, Context context, int flags) {
        this.photos = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested from getView.
        return photos == null ? 0 : photos.size();
    }

    @Override
    public Object getItem(int i) {
        return photos == null ? null : photos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        PhotoViewHolder holder;
        if (view == null) {
            holder = new PhotoViewHolder();
            // With a null root, the layout_width and layout_height set on the item XML's root
            // element are not applied.
            view = LayoutInflater.from(context).inflate(R.layout.activity_choose_item, null, false);
            holder.image = view.findViewById(R.id.choose_item_img);
            holder.text = view.findViewById(R.id.choose_item_text);
            view.setTag(holder);
        } else {
            holder = (PhotoViewHolder) view.getTag();
        }
        PhotoInfo data = photos.get(i);
        if (data != null) {
            ImageLoader.loadImage(context, data.getPath_absolute(), holder.image);
            // The selected state is set on both branches, so a recycled row drops the previous
            // photo's check mark.
            if (data.isChecked) {
                holder.text.setSelected(true);
            } else {
                holder.text.setSelected(false);
            }
        }
        return view;
    }

    private class PhotoViewHolder {
        ImageView image;
        TextView text;
    }
}
