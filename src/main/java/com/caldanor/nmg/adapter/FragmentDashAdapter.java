/*
 * Binds HealthyInfoListBean.ItemBean entries to the fixed healthy_info_item layout; the
 * constructor flag decides, for the whole adapter, whether rows show their time.
 */
package com.caldanor.nmg.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.HealthyInfoListBean;

/**
 * 健康资讯列表：标题、配图和更新时间。首页"热门推荐"卡片里（inHome 为 true）不显示更新时间。
 */
public class FragmentDashAdapter extends BaseQuickAdapter<HealthyInfoListBean.ItemBean, BaseViewHolder> implements LoadMoreModule {

    /**
     * Fixed for the life of the adapter.
     */
    private final boolean inHome;

    public FragmentDashAdapter(boolean inHome) {
        super(R.layout.healthy_info_item);
        this.inHome = inHome;
    }

    @Override
    protected void convert(BaseViewHolder helper, HealthyInfoListBean.ItemBean item) {
        helper.setText(R.id.tv_info_title, item.getTit());
        helper.setText(R.id.tv_info_time, item.getUpt());
        // setGone hides the view when its flag is true, so inHome true removes the time and frees
        // its space, even though the text is still set above.
        helper.setGone(R.id.tv_info_time, inHome);
        ImageLoader.loadImageWithPlaceholder(getContext(), item.getImg(), R.drawable.default_rectangle_icon,
                helper.getView(R.id.iv_info_image));
    }
}
