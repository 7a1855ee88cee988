/*
 * Binds hospital search results to rows showing address, name, level, distance and icon;
 * implementing LoadMoreModule gives the base adapter its load-more support for this list.
 */
package com.caldanor.nmg.adapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.SearchHospitalBean;

import java.util.List;

public class HospitalAdapter extends BaseQuickAdapter<SearchHospitalBean.BdyBean, BaseViewHolder> implements LoadMoreModule {

    public HospitalAdapter(@LayoutRes int layoutResId, @Nullable List<SearchHospitalBean.BdyBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SearchHospitalBean.BdyBean item) {
        helper.setText(R.id.tv_hospital_addr, item.getAddress());
        helper.setText(R.id.tv_hospital_name, item.getName());
        helper.setText(R.id.tv_hospital_rank, item.getLevel());
        // The distance value is inserted unformatted between 距离 and km.
        helper.setText(R.id.tv_hospital_distance, "距离" + item.getDistance() + "km");

        // An empty icon URL skips loading, so the ImageView keeps whatever it showed before.
        if (!StringUtil.isEmpty(item.getIconUrl())) {
            ImageLoader.loadImage(getContext(), item.getIconUrl(),
                    helper.getView(R.id.iv_hospital_icon));
        }

    }
}
