/*
 * Binds each hospital entry to a row showing its name, address, phone, introduction and icon, with
 * the three-character label in front of each detail line drawn in grey.
 */
package com.caldanor.nmg.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.HospitalDetailBean;

import java.util.List;

public class HospitaIntroduceAdapter extends BaseQuickAdapter<HospitalDetailBean.HospitalListBean, BaseViewHolder> {
    public HospitaIntroduceAdapter(int layoutResId, List<HospitalDetailBean.HospitalListBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, HospitalDetailBean.HospitalListBean item) {
        SpannableStringBuilder address = new SpannableStringBuilder("地址：" + item.getAddress());
        SpannableStringBuilder phone = new SpannableStringBuilder("电话：" + item.getTel());
        SpannableStringBuilder introduce = new SpannableStringBuilder("简介：" + item.getContent());
        // One span object is applied to all three builders. Each span covers indices 0 to 3, which
        // is exactly a three-character label such as 地址：, so the value after the label keeps the
        // TextView's own colour.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#999999"));
        address.setSpan(colorSpan, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        phone.setSpan(colorSpan, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        introduce.setSpan(colorSpan, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        helper.setText(R.id.tv_hospital_name, item.getName());
        helper.setText(R.id.tv_hospital_address, address);
        helper.setText(R.id.tv_hospital_phone, phone);
        helper.setText(R.id.tv_hospital_introduce, introduce);

        // An empty image URL skips loading, so the ImageView keeps whatever it showed before.
        if (!StringUtil.isEmpty(item.getImage())) {
            ImageLoader.loadImage(getContext(), item.getImage(),
                    helper.getView(R.id.iv_hospital_icon));
        }

    }
}
