/*
 * Lists cities as rows that open in place to show their hospitals. Type 0 rows are CityLv0Bean and
 * type 1 rows are Hospital. Tapping a city inserts or removes its sub-items directly below it in
 * the adapter's data list, then refreshes the city row so its arrow icon changes. The expanded
 * flag on each CityLv0Bean is the only record of whether its hospitals are currently in the list,
 * so the flag and the list must stay in step.
 */
package com.caldanor.nmg.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.CityLv0Bean;
import com.caldanor.nmg.bean.Hospital;

public class HospitalSectionAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {


    public HospitalSectionAdapter() {
        // Starts with no data; the city rows are supplied later through the base adapter's data
        // methods.
        super(null);
        addItemType(0, R.layout.hospital_city_item);
        addItemType(1, R.layout.hospital_introduce_item);
    }

    @Override
    protected void convert(final BaseViewHolder holder, MultiItemEntity item) {
        switch (holder.getItemViewType()) {
            case 0: { // 城市
                // The cast depends on type-0 rows holding a CityLv0Bean, just as type-1 rows must
                // hold a Hospital.
                final CityLv0Bean cityBean = (CityLv0Bean) item;
                holder.setText(R.id.tv_city_name, cityBean.cityName);
                holder.setImageResource(R.id.iv_open, cityBean.isExpanded() ? R.drawable.open_hosital : R.drawable.right_more);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than at bind time, because
                        // expanding or collapsing a city above shifts this row.
                        int pos = holder.getAdapterPosition();

                        if (cityBean.isExpanded()) {
                            collapse(pos, cityBean);
                        } else {
                            expand(pos, cityBean);
                        }
                    }
                });
                break;
            }

            case 1: { // 医院
                Hospital hospital = (Hospital) item;
                SpannableStringBuilder address = new SpannableStringBuilder("地址：" + hospital.address);
                SpannableStringBuilder phone = new SpannableStringBuilder("电话：" + hospital.tel);
                SpannableStringBuilder introduce = new SpannableStringBuilder("简介：" + hospital.content);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#999999"));
                address.setSpan(colorSpan, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                phone.setSpan(colorSpan, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                introduce.setSpan(colorSpan, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                holder.setText(R.id.tv_hospital_name, hospital.name);
                holder.setText(R.id.tv_hospital_address, address);
                holder.setText(R.id.tv_hospital_phone, phone);
                holder.setText(R.id.tv_hospital_introduce, introduce);

                if (!StringUtil.isEmpty(hospital.imageUrl)) {
                    ImageLoader.loadImage(getContext(), hospital.imageUrl,
                            holder.getView(R.id.iv_hospital_icon));
                }
                break;
            }
        }
    }

    /**
     * Shows the city's hospitals right below its row (BRVAH 3 has no expandable items of its own).
     */
    private void expand(int pos, CityLv0Bean cityBean) {
        cityBean.setExpanded(true);
        // Inserts the hospitals right after the city row; notifyItemChanged then redraws the city
        // with the open icon.
        addData(pos + 1, cityBean.getSubItems());
        notifyItemChanged(pos);
    }

    /**
     * Removes the city's hospitals shown below its row.
     */
    private void collapse(int pos, CityLv0Bean cityBean) {
        cityBean.setExpanded(false);
        // The hospitals are expected to be the rows directly after pos, which holds as long as
        // cities open and close only through these two methods. Clearing the subList view removes
        // them from the backing data. For example, a city at pos 2 with 3 hospitals loses rows 3
        // to 5, and the removal is reported as 3 rows starting at 3.
        getData().subList(pos + 1, pos + 1 + cityBean.getSubItems().size()).clear();
        notifyItemRangeRemoved(pos + 1, cityBean.getSubItems().size());
        notifyItemChanged(pos);
    }
}
