/*
 * Parses the bundled keyspeciality asset and flattens its two-level categories into one list. Each
 * second-level category gives a header section with its name and hospital count, followed by one
 * section per hospital. First-level categories add no rows of their own. The same list goes to the
 * adapter and is read by the child-click handler, which dials a hospital's phone or opens its
 * address as a map query.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.adapter.KeySpecialityAdapter;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.KeySpecialityBean;
import com.caldanor.nmg.bean.MySection;
import com.caldanor.nmg.util.AssetReader;
import com.caldanor.nmg.util.JsonSpanUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 重点专科：每个专科一个标题行（专科名和医院数），下面是开设该专科的医院。数据来自内置的 keyspeciality 文件。
 * 点电话拨号，点地址在地图中查看。
 */
public class KeySpecialitiesActivity extends BaseActivity {

    /**
     * The click handler looks up positions in this list, which is the list handed to the adapter.
     */
    private final List<MySection> sections = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_key_specialities;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        RecyclerView rvList = findViewById(R.id.rv_key_speciality);
        rvList.setLayoutManager(new LinearLayoutManager(this));

        KeySpecialityBean bean = JsonSpanUtil.fromJson(AssetReader.read("keyspeciality", this), KeySpecialityBean.class);
        if (bean != null && bean.getFirstCategories() != null) {
            for (KeySpecialityBean.FirstCategoriesBean first : bean.getFirstCategories()) {
                // A null category or hospital list is skipped rather than failing; a second-level
                // category without hospitals still gets a header with count 0.
                if (first.getSecondCategoryList() == null) {
                    continue;
                }
                for (KeySpecialityBean.FirstCategoriesBean.SecondCategoryListBean second : first.getSecondCategoryList()) {
                    List<KeySpecialityBean.FirstCategoriesBean.SecondCategoryListBean.HospitalListBean> hospitals =
                            second.getHospitalList() == null ? new ArrayList<>() : second.getHospitalList();
                    // For example, a specialty with 3 hospitals adds 4 entries: its header, then 3
                    // hospital rows.
                    sections.add(new MySection(true, second.getName(), hospitals.size()));
                    for (KeySpecialityBean.FirstCategoriesBean.SecondCategoryListBean.HospitalListBean hospital : hospitals) {
                        sections.add(new MySection(hospital));
                    }
                }
            }
        }

        KeySpecialityAdapter adapter = new KeySpecialityAdapter(R.layout.key_speciality_item, R.layout.key_speciality_header, sections);
        adapter.setOnItemChildClickListener((a, view, position) -> {
            MySection section = sections.get(position);
            // A section with a null t is treated as a header and ignores the click.
            if (section.t == null) {
                return;
            }
            int id = view.getId();
            // The phone icon or text dials the number. Any other child click opens geo:0,0?q= plus
            // the encoded address, and only when an address exists.
            if (id == R.id.iv_phone || id == R.id.tv_phone) {
                open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + section.t.getTelephone())));
            } else if (!StringUtil.isEmpty(section.t.getAddress())) {
                open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(section.t.getAddress()))));
            }
        });
        rvList.setAdapter(adapter);
    }

    /**
     * startActivity throws when no installed app can handle the intent; the exception is caught
     * and the user gets a toast instead of a crash.
     */
    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show("未找到可打开的应用");
        }
    }
}
