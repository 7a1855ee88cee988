package com.caldanor.nmg.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;

/**
 * 医院业务量。The tree holds no data source for it (no request, bean or asset), so the page shows its title and
 * the empty state.
 */
public class HospitalPortfolioActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_title_empty;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText("医院业务量");
    }
}
