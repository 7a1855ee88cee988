package com.caldanor.nmg.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.OnClick;

import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;

/**
 * Chooser screen. The ID-card option opens FamilyIdcardAuthActivity, and the other opens manual
 * entry in AddCustomActivity. Neither option finishes this screen, so back returns here.
 */
public class AddFamilyMemberActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_family_member;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

    }

    @OnClick({R.id.iv_back, R.id.rl_idcard_auth, R.id.rl_phone_auth})
    void viewChecked(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_idcard_auth:
                Intent intent = new Intent(AddFamilyMemberActivity.this, FamilyIdcardAuthActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_phone_auth:
                Intent intent2 = new Intent(AddFamilyMemberActivity.this, AddCustomActivity.class);
                startActivity(intent2);
                break;
        }
    }
}
