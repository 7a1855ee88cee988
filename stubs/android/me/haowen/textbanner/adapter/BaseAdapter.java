// Stand-in for the TextBanner library (me.haowen.textbanner), which no registry serves.
// Only the members the app's code calls.
// The adapter base class of TextBanner: onCreateView(...) makes an item view, onBindViewData(...)
// binds it.
package me.haowen.textbanner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseAdapter<T> {
    /** Inflater for item views, made from the constructor's context. */
    protected LayoutInflater mInflater;
    private final List<T> items;

    public BaseAdapter(Context context, List<T> items) {
        this.mInflater = LayoutInflater.from(context);
        this.items = items;
    }

    /** Number of items; 0 for a null list. */
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /** The item at position. */
    public T getItem(int position) {
        return items.get(position);
    }

    /** Creates an item view for parent (not attached). */
    public abstract View onCreateView(ViewGroup parent);

    /** Binds the item at position into view. */
    public abstract void onBindViewData(View view, int position);
}
