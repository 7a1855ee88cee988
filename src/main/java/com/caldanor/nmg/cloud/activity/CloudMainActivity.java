package com.caldanor.nmg.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.cloud.SectionsPagerAdapter;

import butterknife.BindView;
import butterknife.OnClick;

/**
 * 在线诊室: the module's home. Its pages (SectionsPagerAdapter) are the video consults with the
 * hospitals to book one at, and the consult records; fragments opened from them are added into
 * R.id.container over the pages. The registration and prescription-renewal records open in
 * CloudOfficeAppointActivity.
 */
public class CloudMainActivity extends BaseActivity {

    @BindView(R.id.tv_left_title)
    TextView tvTitle;

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    @BindView(R.id.view_pager)
    ViewPager viewPager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cloud_main;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        tvTitle.setText("在线诊室");
        viewPager.setAdapter(new SectionsPagerAdapter(this, getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    @OnClick({R.id.back, R.id.tv_registration_record, R.id.tv_prescription_record})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.tv_registration_record:
                // 挂号记录
                CloudOfficeAppointActivity.startRecords(this, 1);
                break;
            case R.id.tv_prescription_record:
                // 在线续方问诊记录
                CloudOfficeAppointActivity.startRecords(this, 3);
                break;
            default:
                break;
        }
    }
}
