package com.caldanor.nmg.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.util.DensityUtil;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.AppEntranceBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * The entries of one home function-card block (row types 21 to 26): icon, title and, where the
 * item layout has one, the subtitle. Taps are handled by the listener HomePageAdapter sets.
 */
public class FragmentHomeV2FunctionAdapter extends BaseQuickAdapter<AppEntranceBean, BaseViewHolder> {

    private final int itemMargin;
    private final int itemHeightDp;

    /**
     * @param itemMargin margin around each item in px
     * @param blockType  the home row type the block is shown in (the layout already differs by it)
     */
    public FragmentHomeV2FunctionAdapter(int layoutResId, int itemMargin, List<AppEntranceBean> data, int blockType) {
        this(layoutResId, 0, itemMargin, data, blockType);
    }

    /**
     * @param itemHeightDp height of each item in dp (0 keeps the layout's)
     * @param itemMargin   margin around each item in px
     */
    public FragmentHomeV2FunctionAdapter(int layoutResId, int itemHeightDp, int itemMargin, List<AppEntranceBean> data, int blockType) {
        super(layoutResId, data);
        this.itemHeightDp = itemHeightDp;
        this.itemMargin = itemMargin;
    }

    @NonNull
    @Override
    protected BaseViewHolder onCreateDefViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder holder = super.onCreateDefViewHolder(parent, viewType);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams && itemMargin > 0) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
        }
        if (itemHeightDp > 0) {
            params.height = DensityUtil.dp2px(itemHeightDp);
        }
        return holder;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, AppEntranceBean item) {
        holder.setText(R.id.tv_function_title, StringUtil.nullToEmpty(item.getTitle()));
        TextView subTitle = holder.getViewOrNull(R.id.tv_function_sub_title);
        if (subTitle != null) {
            subTitle.setText(StringUtil.nullToEmpty(item.getSubTitle()));
            subTitle.setVisibility(StringUtil.isEmpty(item.getSubTitle()) ? View.GONE : View.VISIBLE);
        }
        ImageView icon = holder.getViewOrNull(R.id.iv_function_icon);
        if (icon != null) {
            ImageLoader.loadImageWithPlaceholder(getContext(), item.getImage(), R.drawable.default_rectangle_icon, icon);
        }
    }
}
