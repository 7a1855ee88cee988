/*
 * Reads the bundled hospitalintroduce asset and parses it with Gson into a list of city entries.
 * These become the top-level rows of HospitalSectionAdapter, and expanding a city into its
 * hospitals is left to that adapter.
 */
package com.caldanor.nmg.ui.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldanor.nmg.R;
import com.caldanor.nmg.adapter.HospitalSectionAdapter;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.CityLv0Bean;
import com.caldanor.nmg.util.AssetReader;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 医院简介：按城市分组的医院（名称、地址、电话、简介），点城市展开或收起其医院。数据来自内置的 hospitalintroduce 文件。
 */
public class HospitalIntrodutionActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hospital_introdution;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        RecyclerView rvList = findViewById(R.id.rv_hospital);
        rvList.setLayoutManager(new LinearLayoutManager(this));

        // The anonymous TypeToken subclass carries the generic List<CityLv0Bean> type to Gson.
        List<CityLv0Bean> cities = new Gson().fromJson(AssetReader.read("hospitalintroduce", this),
                new TypeToken<List<CityLv0Bean>>() {
                }.getType());
        List<MultiItemEntity> rows = new ArrayList<>();
        // If parsing yields null, the row list stays empty and the page shows no cities instead of
        // crashing.
        if (cities != null) {
            // addAll compiles only because CityLv0Bean is a MultiItemEntity, so cities go in
            // directly as rows.
            rows.addAll(cities);
        }
        HospitalSectionAdapter adapter = new HospitalSectionAdapter();
        adapter.setNewInstance(rows);
        rvList.setAdapter(adapter);
    }
}
