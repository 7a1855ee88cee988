/*
 * Shows one row per risk-area report. The risk label and color come from the report's color code,
 * alongside its source, date, origin and type text.
 */
package com.caldanor.nmg.adapter;

import android.graphics.Color;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.NationCodePersonList;

import java.util.List;

public class RelationProvinceAdapter extends BaseQuickAdapter<NationCodePersonList.NationCodePerSonBean.RepBean, BaseViewHolder> {
    public RelationProvinceAdapter(int layoutResId, @Nullable List<NationCodePersonList.NationCodePerSonBean.RepBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, NationCodePersonList.NationCodePerSonBean.RepBean item) {
        //有pub时展示
        if (item.getPub() != null) {
            // Both branches set visibility, so a reused row hides the pub view again when this
            // item has none.
            helper.setVisible(R.id.tv_rp_hub,true);
        } else {
            helper.setGone(R.id.tv_rp_hub,true);
        }
        // color and riskLabel are shared fields, cleared for each row so that a null or
        // unrecognised col shows no risk label rather than the previous row's.
        color = 0;
        riskLabel = "";
        setRiskLevel(item.getCol());
        // Color 0 is fully transparent, so with no recognised code the label is empty and
        // uncoloured.
        helper.setText(R.id.tv_rp_risk, riskLabel);
        helper.setTextColor(R.id.tv_rp_risk, color);
        helper.setText(R.id.tv_rp_source, item.getSou());
        // The boolean is shown as 是 for true or 否 for false.
        helper.setText(R.id.tv_rp_board, item.isNeaCustomize() ? "是" : "否");
        helper.setText(R.id.tv_rp_type, item.getTypCustomize());
        helper.setText(R.id.tv_rp_date, item.getDat());
        helper.setText(R.id.tv_rp_from, item.getFro());

    }

    int color;
    String riskLabel;

    /**
     * Writes color and riskLabel for red, yellow or green. Null or any other code returns without
     * touching them, so callers must reset the fields first, as convert does. For example,
     * "yellow" gives #FFA800 and 中风险.
     */
    public void setRiskLevel(String status) {
        if (status == null) {
            return;
        }
        switch (status) {
            case "red":
                color = Color.parseColor("#B30102");
                riskLabel = "高风险";
                break;
            case "yellow":
                color = Color.parseColor("#FFA800");
                riskLabel = "中风险";
                break;
            case "green":
                color = Color.parseColor("#258002");
                riskLabel = "低风险";
                break;
            default:
                break;
        }
    }
}
