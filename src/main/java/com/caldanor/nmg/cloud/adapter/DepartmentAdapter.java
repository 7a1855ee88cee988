/*
 * Binds departments to department_item_view rows. The name's selected state follows the
 * department's selected flag, and an icon shows only for a selected level-1 department. A row tap
 * passes the adapter's RecyclerView and the row's department to one OnDepartmentClickListener.
 */
package com.caldanor.nmg.cloud.adapter;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.cloud.bean.DepartmentBean;

import java.util.List;

public class DepartmentAdapter extends BaseQuickAdapter<DepartmentBean, BaseViewHolder> {
    private OnDepartmentClickListener clickListener;

    public DepartmentAdapter(@Nullable List<DepartmentBean> data) {
        super(R.layout.department_item_view, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, DepartmentBean item) {
        if (null != item) {
            // Both conditions must hold. A selected department of another level, or an unselected
            // level-1 one, gets INVISIBLE, which hides the icon but still reserves its space.
            if (1 == item.getDepartmentLevel() && item.isSelected()) {
                holder.getView(R.id.iv_icon).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.iv_icon).setVisibility(View.INVISIBLE);
            }
            holder.getView(R.id.tv_department_name).setSelected(item.isSelected());
            holder.setText(R.id.tv_department_name,
                    StringUtil.nullToEmpty(item.getDepartmentName()));


            holder.itemView.setOnClickListener((v) -> {
                if (null != clickListener) {
                    // getRecyclerView is called when the row is tapped, not when it is bound. The
                    // department passed is the one this row was last bound to.
                    clickListener.onDepartmentClick(getRecyclerView(), item);
                }
            });

        }
    }

    public interface OnDepartmentClickListener {
        void onDepartmentClick(RecyclerView recyclerView, DepartmentBean item);
    }

    public void setOnDepartmentClickListener(OnDepartmentClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
