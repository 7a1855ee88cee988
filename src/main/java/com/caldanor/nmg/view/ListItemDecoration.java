/*
 * Adds nothing to DividerItemDecoration; it passes context and orientation straight through.
 */
package com.caldanor.nmg.view;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * 列表条目之间的分割线，图形由 setDrawable 指定；orientation 1 为竖直列表。
 */
public class ListItemDecoration extends DividerItemDecoration {

    public ListItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
