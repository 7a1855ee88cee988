package com.caldanor.nmg.cloud.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.cloud.fragment.CloudOfficeDoctorFilterFragment;
import com.caldanor.nmg.cloud.fragment.CloudOfficeRegistrationRecordFragment;

/**
 * Host of the appointment pages under a transparent status bar (the pages pad themselves by its
 * height). It opens either on a hospital's doctor filter ("consultOrgId") to book, or on the
 * registration records of "pageType" (1 挂号记录, 2/3 在线续方问诊记录); the pages add each other
 * into R.id.container, and leaving the first one closes the screen.
 */
public class CloudOfficeAppointActivity extends BaseActivity {

    private String consultOrgId;
    private int pageType = 1;

    public static void startRecords(Context context, int pageType) {
        Intent intent = new Intent(context, CloudOfficeAppointActivity.class);
        intent.putExtra("pageType", pageType);
        context.startActivity(intent);
    }

    public static void startBooking(Context context, String consultOrgId) {
        Intent intent = new Intent(context, CloudOfficeAppointActivity.class);
        intent.putExtra("consultOrgId", consultOrgId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cloud_office_appoint;
    }

    @Override
    protected void getBundleExtras(Bundle extras) {
        consultOrgId = extras.getString("consultOrgId");
        pageType = extras.getInt("pageType", 1);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init();
        if (savedInstanceState == null) {
            Fragment first = StringUtil.isEmpty(consultOrgId)
                    ? CloudOfficeRegistrationRecordFragment.newInstance(pageType)
                    : CloudOfficeDoctorFilterFragment.newInstance(consultOrgId);
            FragmentUtils.addFragment(R.id.container, getSupportFragmentManager(), first,
                    first.getClass().getSimpleName(), true);
        }
    }

    @Override
    public void onBackPressed() {
        if (FragmentUtils.isLastFragment(getSupportFragmentManager())) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
