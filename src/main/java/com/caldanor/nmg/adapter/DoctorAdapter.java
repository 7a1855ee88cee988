/*
 * Binds SearchDoctorBean.BdyBean rows to the caller's layout; LoadMoreModule lets the
 * quick-adapter library load more results at the list's end.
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
import com.caldanor.nmg.bean.SearchDoctorBean;

import java.util.List;

/**
 * 找医生的搜索结果：头像、姓名、职称、医院和科室、擅长。
 */
public class DoctorAdapter extends BaseQuickAdapter<SearchDoctorBean.BdyBean, BaseViewHolder> implements LoadMoreModule {

    public DoctorAdapter(@LayoutRes int layoutResId, @Nullable List<SearchDoctorBean.BdyBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SearchDoctorBean.BdyBean item) {
        // Name and title are set as given, without the nullToEmpty guard that the next two fields
        // use.
        helper.setText(R.id.tv_doctor_name, item.getName());
        helper.setText(R.id.tv_doctor_title, item.getTitle());
        // A missing hospital or department becomes an empty string but the space stays: a
        // department "X" alone shows as " X", and neither shows a single space.
        helper.setText(R.id.tv_doctor_hospital, StringUtil.nullToEmpty(item.getHospitalName()) + " " + StringUtil.nullToEmpty(item.getDeptName()));
        helper.setText(R.id.tv_doctor_good_at, "擅长：" + StringUtil.nullToEmpty(item.getGoodAt()));
        ImageLoader.loadImageWithPlaceholder(getContext(), item.getIconUrl(), R.drawable.default_doctor_icon,
                helper.getView(R.id.iv_doctor_icon));
    }
}
