/*
 * Binds health-record module items from FileDataBean to the caller's grid layout, each shown as a
 * name and an icon loaded from its front path.
 */
package com.caldanor.nmg.adapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.FileDataBean;

import java.util.List;

/**
 * 健康档案的模块格子：图标和名称。
 */
public class FragmentFileDataAdapter extends BaseQuickAdapter<FileDataBean.Record.StrategyBean.RecordItemBean, BaseViewHolder> {

    public FragmentFileDataAdapter(@LayoutRes int layoutResId, @Nullable List<FileDataBean.Record.StrategyBean.RecordItemBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FileDataBean.Record.StrategyBean.RecordItemBean item) {
        helper.setText(R.id.tv_file_name, item.getName());
        // The default file icon is passed as the placeholder, so the cell has an image while the
        // picture from getFrontPath loads.
        ImageLoader.loadImageWithPlaceholder(getContext(), item.getFrontPath(), R.drawable.default_file_icon,
                helper.getView(R.id.iv_file_icon));
    }
}
