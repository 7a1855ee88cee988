package com.caldanor.nmg.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;

/**
 * 会诊挂号，为 relationId 所指的人。The tree holds no data source for it, so the page shows its title and the
 * empty state.
 */
public class ConsultRegisterActivity extends BaseActivity {

    public static void start(Context context, String relationId) {
        Intent intent = new Intent(context, ConsultRegisterActivity.class);
        intent.putExtra("relationId", relationId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_title_empty;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("会诊挂号");
    }
}
