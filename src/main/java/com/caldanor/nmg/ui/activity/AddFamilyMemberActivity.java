/*
 * Lists the family members added from this screen while it is alive. The list starts empty and
 * grows by one for each event with code 4 whose data is a CustomResultBean.ItemBean.
 * AddCustomActivity posts such an event after a successful add.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.event.EventMessage;
import com.caldanor.nmg.R;
import com.caldanor.nmg.adapter.MyFamilyAdapter;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.CustomResultBean;

import java.util.ArrayList;

/**
 * Chooser screen. The ID-card option opens FamilyIdcardAuthActivity, and the other opens manual
 * entry in AddCustomActivity. Neither option finishes this screen, so back returns here, where the
 * members added meanwhile (event 4) are listed.
 */
public class AddFamilyMemberActivity extends BaseActivity {

    @BindView(R.id.rv_family)
    RecyclerView rvFamily;

    private MyFamilyAdapter familyAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_family_member;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The adapter starts with an empty list; nothing here loads existing members, so only
        // events fill it.
        familyAdapter = new MyFamilyAdapter(R.layout.item_my_family, new ArrayList<>());
        rvFamily.setLayoutManager(new LinearLayoutManager(this));
        rvFamily.setAdapter(familyAdapter);
    }

    @Override
    protected void onEventComing(EventMessage eventMessage) {
        // Checks both the code and the payload type, so other events, and code 4 events carrying
        // other data, are ignored instead of failing the cast.
        if (eventMessage != null && eventMessage.getCode() == 4
                && eventMessage.getData() instanceof CustomResultBean.ItemBean) {
            familyAdapter.addData((CustomResultBean.ItemBean) eventMessage.getData());
        }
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
