/*
 * Registers one layout per itemType in the constructor and binds each row in convert by the
 * holder's view type. One item click listener, also set in the constructor, looks up the clicked
 * bean and branches on its itemType and moreNum. Apart from the data list, the only state is the
 * "more" listener, which can be set or replaced at any time before a click. A click on a "more"
 * row while no listener is set does nothing.
 */
package com.caldanor.nmg.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.HealthMallItemBean;
import com.caldanor.nmg.util.EntranceRouter;

import java.util.List;

/**
 * 健康商城推荐的一组条目：类型 1 标题，类型 2 店铺（点击打开店铺页面），类型 3 "更多"
 * （还有 moreNum 家未展示时显示，点击交给 OnMoreClickListener 展开）。
 */
public class HealthMallShopOrProductAdapter extends BaseMultiItemQuickAdapter<HealthMallItemBean, BaseViewHolder> {

    /**
     * The callback takes no arguments, so it does not say which row or how many entries were
     * hidden.
     */
    public interface OnMoreClickListener {
        void onMoreClick();
    }

    private OnMoreClickListener onMoreClickListener;

    public HealthMallShopOrProductAdapter(@Nullable List<HealthMallItemBean> data) {
        super(data);
        addItemType(1, R.layout.health_mall_title_item);
        addItemType(2, R.layout.health_mall_shop_item);
        addItemType(3, R.layout.health_mall_more_item);
        // Rows of any type other than 2 and 3, such as title rows, match neither branch, so
        // clicking them does nothing.
        setOnItemClickListener((adapter, view, position) -> {
            HealthMallItemBean bean = getData().get(position);
            if (bean.getItemType() == 2) {
                EntranceRouter.openHealthMallItem(getContext(), bean);
            } else if (bean.getItemType() == 3 && bean.getMoreNum() > 0 && onMoreClickListener != null) {
                onMoreClickListener.onMoreClick();
            }
        });
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.onMoreClickListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, HealthMallItemBean item) {
        // The view type is the value given to addItemType, so each case matches one registered
        // layout; an unregistered type binds nothing.
        switch (helper.getItemViewType()) {
            case 1:
                helper.setText(R.id.tv_mall_title, item.getNam());
                break;
            case 2:
                helper.setText(R.id.tv_shop_name, item.getNam());
                ImageLoader.loadImageWithPlaceholder(getContext(), item.getImg(), R.drawable.default_rectangle_icon,
                        helper.getView(R.id.iv_shop_image));
                break;
            case 3:
                helper.setText(R.id.tv_mall_more, "查看更多(" + item.getMoreNum() + ")");
                // For moreNum 3 the text reads "查看更多(3)" and stays visible; for 0 the text is
                // still set but tv_mall_more is gone.
                helper.setGone(R.id.tv_mall_more, item.getMoreNum() <= 0);
                break;
        }
    }
}
