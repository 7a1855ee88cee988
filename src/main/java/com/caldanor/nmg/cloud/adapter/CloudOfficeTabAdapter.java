/*
 * Draws a strip of day tabs, each a seventh of the screen wide. The "any time" tab has a compact
 * look with only its day text. A dated tab shows a week label, the day number cut from its date
 * string, and an availability label in one of two colours. A tap reports the position the row had
 * when last bound to one OnTabClickListener.
 */
package com.caldanor.nmg.cloud.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.util.DensityUtil;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.cloud.bean.TabBean;

import java.util.List;

public class CloudOfficeTabAdapter extends BaseQuickAdapter<TabBean, BaseViewHolder> {
    private OnTabClickListener clickListener;
    /**
     * Computed once, when the adapter is created, and never recalculated afterwards. A 1080 px
     * wide screen gives 1080 / 7 = 154 px with integer division.
     */
    private int itemWidth = DensityUtil.getScreenWidth() / 7;
    /**
     * Height is width times 1.6 in integer math: 154 * 8 = 1232, and 1232 / 5 = 246 px.
     */
    private int itemHeight = itemWidth * 8 / 5;

    public CloudOfficeTabAdapter(@Nullable List<TabBean> data) {
        super(R.layout.cloud_office_tab_view, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, TabBean item) {
        if (null != item) {
            TextView week = holder.getView(R.id.tv_week);
            TextView day = holder.getView(R.id.tv_day);
            TextView isAppointment = holder.getView(R.id.tv_is_appointment);
            View itemView = holder.itemView;
            // The cast requires the day view's parent to be a ConstraintLayout; any other parent
            // type throws ClassCastException here.
            ConstraintLayout.LayoutParams contentLayoutParams = (ConstraintLayout.LayoutParams) day.getLayoutParams();


            // Visibility, top margin, padding, text size and day text are set in both branches. A
            // recycled row that switches between tab kinds therefore never keeps the other kind's
            // look.
            if (item.isAnyTime()) {
                week.setVisibility(View.INVISIBLE);
                isAppointment.setVisibility(View.INVISIBLE);
                contentLayoutParams.topMargin = DensityUtil.dpToPx(0);
                day.setPadding(0, 0, 0, 0);
                day.setTextSize(12.0f);
                // The raw day string is shown unchanged here, while the dated branch keeps only
                // its third dash-separated part.
                day.setText(item.getDay());
            } else {
                week.setVisibility(View.VISIBLE);
                isAppointment.setVisibility(View.VISIBLE);
                contentLayoutParams.topMargin = DensityUtil.dpToPx(8);
                day.setPadding(0, 0, 0, DensityUtil.dpToPx(5));
                week.setText(item.getWeek());
                day.setText(extractDay(item.getDay()));
                day.setTextSize(17.0f);
                // The label text and its colour are both chosen by isAppointment, so they always
                // change together.
                isAppointment.setText(item.isAppointment() ? "有号" : "无号");
                isAppointment.setTextColor(ContextCompat.getColor(getContext(),
                        item.isAppointment() ? R.color.color_2A8BFF : R.color.color_F7B500));
            }

            itemView.setSelected(item.isSelected());
            // Both sizes are written into the row's own layout params on every bind, overriding
            // whatever size the layout file declares.
            itemView.getLayoutParams().width = itemWidth;
            itemView.getLayoutParams().height = itemHeight;
            // The position is captured at bind time, so a tap reports where the row was when it
            // was last bound.
            int position = holder.getAdapterPosition();
            holder.itemView.setOnClickListener(v -> {
                if (null != clickListener) {
                    clickListener.onTabClick(position);
                }
            });
        }
    }

    /**
     * Splits on "-" and returns the third part only when there are exactly three parts. For
     * example, "aaaa-bb-cc" gives "cc", while "bb-cc", "a-b-c-d" or an empty string give "".
     */
    private String extractDay(String origin) {
        if (StringUtil.isEmpty(origin)) {
            return "";
        }
        String[] array = origin.split("-");
        if (3 == array.length) {
            return array[2];
        } else {
            return "";
        }
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    public void setOnTabClickListener(OnTabClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
