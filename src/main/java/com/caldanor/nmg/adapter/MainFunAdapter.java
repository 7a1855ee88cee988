/*
 * Binds each home-page function entry to a tile that shows its name and an icon loaded from the
 * entry's front path.
 */
package com.caldanor.nmg.adapter;

import com.baidu.idl.face.platform.utils.DensityUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.nmg.MyApplication;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.HomeFragmentData;

public class MainFunAdapter extends BaseQuickAdapter<HomeFragmentData.ItemBeanX.StrategyBean.ItemBean, BaseViewHolder> {

    /**
     * Being protected, it can only be created from this package or a subclass, and it always uses
     * the main_fun_item layout.
     */
    protected MainFunAdapter() {
        super(R.layout.main_fun_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeFragmentData.ItemBeanX.StrategyBean.ItemBean item) {
        helper.setText(R.id.tv_function_name, item.getName());
        //名称宽度为屏幕尺寸的四分之一减去20dp
        helper.getView(R.id.tv_function_name).getLayoutParams().width=MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels/4-DensityUtils.dip2px(getContext(),20);
        ImageLoader.loadImage(getContext(), item.getFrontPath(), helper.getView(R.id.iv_function_icon));
    }
}
