/*
 * Each row is one mall group. Its header and shops are flattened into a nested vertical list that
 * ends with a "more" row showing how many extra shops are hidden. Clicking "more" swaps that row
 * for the hidden shops plus a new "more" row with a count of zero, then refreshes the nested
 * adapter.
 */
package com.caldanor.nmg.adapter;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.HealthMallItemBean;
import com.caldanor.nmg.view.ListItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class RecommendShopAdapter extends BaseQuickAdapter<HealthMallItemBean, BaseViewHolder> {
    /**
     * Overwritten on every bind, so it holds only the nested list of the most recently bound row.
     */
    private RecyclerView recyclerView;


    protected RecommendShopAdapter() {
        super(R.layout.recommend_shop_item);
    }

    private HealthMallItemBean moreItem;

    @Override
    protected void convert(BaseViewHolder holder, HealthMallItemBean item) {
        //原始数据只有一个标题数据,和商店列表数据，拆分商店数据添加到标题数据列表中最下面组成完整数据列表，共用一个适配器，以类型区分各个条目
        List<HealthMallItemBean> allDataList = new ArrayList<>();
        List<HealthMallItemBean> moreDataList;
        // Type 1 marks the header, 2 a shop and 3 the "more" row. For example, 3 shops in sil and
        // 5 in mil give 5 entries: header, 3 shops, more(5).
        if ((item != null)) {
            item.setItemType(1);
            allDataList.add(item);
        }
        List<HealthMallItemBean> subList = item.getSil();
        if (subList != null) {
            for (HealthMallItemBean shopItem : subList) {
                if (shopItem != null) {
                    shopItem.setItemType(2);
                    allDataList.add(shopItem);
                }
            }
        }
        moreDataList = item.getMil();
        moreItem = new HealthMallItemBean();
        moreItem.setItemType(3);
        if (moreDataList != null) {
            moreItem.setMoreNum(moreDataList.size());
        } else {
            moreItem.setMoreNum(0);
        }
        allDataList.add(moreItem);

        recyclerView = holder.getView(R.id.recommend_product_recycler_view);
        // A reused row already has its divider.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(createDivider(R.drawable.divider_line));
        }
        // Every bind creates a new nested adapter and layout manager over a fresh list, so a
        // recycled row does not show the previous group's expanded shops.
        HealthMallShopOrProductAdapter adapter = new HealthMallShopOrProductAdapter(allDataList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        //点击“更多”时展开其余商店
        adapter.setOnMoreClickListener(() -> {
            //先移除末尾的“更多”条目
            allDataList.remove(allDataList.size() - 1);
            //再添加更多商店数据
            for (HealthMallItemBean bean : moreDataList) {
                if (bean != null) {
                    bean.setItemType(2);
                    allDataList.add(bean);
                }
            }
            //重新添加“更多”条目，剩余数量为0
            moreItem = new HealthMallItemBean();
            moreItem.setItemType(3);
            moreItem.setMoreNum(0);
            allDataList.add(moreItem);
            // In the example, after the click the list holds 10 entries: header, 3 shops, 5 more
            // shops and a more(0) row.
            adapter.notifyDataSetChanged();
        });
    }

    private ListItemDecoration createDivider(@DrawableRes int drawableId) {
        ListItemDecoration divider = new ListItemDecoration(getContext(), ListItemDecoration.VERTICAL);
        // A null theme is passed, so the drawable is resolved without theme attributes.
        divider.setDrawable(getContext().getResources().getDrawable(drawableId, null));
        return divider;
    }
}
