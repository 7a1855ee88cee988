package com.caldanor.nmg.adapter;

import android.widget.ImageView;

import com.baidu.idl.face.platform.k.e_2;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.caldanor.core.glide.GlideUtil;
import com.caldanor.nmg.MyApplication;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.HomeFragmentData;

public class MainFunAdapter extends BaseQuickAdapter<HomeFragmentData.ItemBeanX.StrategyBean.ItemBean, BaseViewHolder> {

    protected MainFunAdapter() {
        super(0);
    }

    @Override
    protected void r(BaseViewHolder helper, HomeFragmentData.ItemBeanX.StrategyBean.ItemBean item) {
        helper.n(R.id.tv_function_name, item.getName());
        //名称宽度为屏幕尺寸的四分之一减去20dp
        helper.h(R.id.tv_function_name).getLayoutParams().width=MyApplication.getInstance().getScreenHeight()/4-e_2.a(w,20);
        GlideUtil.loadImage(w, item.getFrontPath(), (ImageView) helper.h(R.id.iv_function_icon));
    }
}
