/*
 * Feeds a scrolling text banner from string pairs, showing each pair's second value and reporting
 * taps by position to an optional listener.
 */
package com.caldanor.nmg.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.caldanor.nmg.R;

import java.util.List;

import me.haowen.textbanner.adapter.BaseAdapter;

public class TextBannerAdapter extends BaseAdapter<Pair<String, String>> {

    private OnItemClickListener listener;

    public TextBannerAdapter(Context ctx, List<Pair<String, String>> mDatas) {
        super(ctx, mDatas);
    }

    @Override
    public void onBindViewData(@NonNull View view, final int position) {
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(getItem(position).second);
        // The listener field is read at click time, so a listener set after binding still receives
        // taps. With no listener set, taps are ignored.
        view.setOnClickListener(v -> {
            if(listener != null){
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public View onCreateView(@NonNull ViewGroup parent) {
        // The parent is used only to build the item's layout params. Because attachToRoot is
        // false, adding the view is left to the banner.
        return mInflater.inflate(R.layout.search_text_banner_custom_item, parent, false);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }
}
