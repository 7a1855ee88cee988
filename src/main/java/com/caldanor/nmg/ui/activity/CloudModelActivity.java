package com.caldanor.nmg.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;

/**
 * 云诊室的一类问诊（type: first 初诊, fever 发热, slow 慢病, leaveHospital 出院, outpatient 门诊检验后复诊），
 * 为 relationId 所指的人。The tree holds no data source for it, so the page shows its title and the empty state.
 */
public class CloudModelActivity extends BaseActivity {

    private String title;

    public static void start(Context context, String type, String relationId, String title) {
        Intent intent = new Intent(context, CloudModelActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("relationId", relationId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void getBundleExtras(Bundle extras) {
        super.getBundleExtras(extras);
        title = extras.getString("title", "");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_title_empty;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }
}
