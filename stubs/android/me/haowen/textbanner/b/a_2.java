// Stand-in for the TextBanner library (me.haowen.textbanner), which no registry serves.
// Only the members the app's code calls; the short names are the ones the callers use.
// The adapter base class of TextBanner: d(...) makes an item view, c(...) binds it.
package me.haowen.textbanner.b;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class a_2<T> {
    /** Inflater for item views, made from the constructor's context. */
    protected LayoutInflater b;
    private final List<T> items;

    public a_2(Context context, List<T> items) {
        this.b = LayoutInflater.from(context);
        this.items = items;
    }

    /** Number of items; 0 for a null list. */
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /** The item at position. */
    public T f(int position) {
        return items.get(position);
    }

    /** Creates an item view for parent (not attached). */
    public abstract View d(ViewGroup parent);

    /** Binds the item at position into view. */
    public abstract void c(View view, int position);
}
