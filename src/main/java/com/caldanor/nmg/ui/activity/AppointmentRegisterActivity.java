/*
 * Shows one list screen in one of two modes, chosen by the "type" extra: 1 lists cities with
 * AppointmentCityAdapter and 2 lists hospitals with AppointmentRegisterAdapter. pageType, read in
 * getBundleExtras, decides in initView the title, the tip text and which adapter is attached. Both
 * backing lists start empty here. The list offers pull to refresh, with load-more turned off.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.caldanor.baotou.R;
import com.caldanor.nmg.adapter.AppointmentCityAdapter;
import com.caldanor.nmg.adapter.AppointmentRegisterAdapter;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.AppointmentCityBean;
import com.caldanor.nmg.bean.AppointmentHospitalBean;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 预约挂号页面
 */
public class AppointmentRegisterActivity extends BaseActivity {

    @BindView(R.id.rvList)
    public RecyclerView rvList;
    @BindView(R.id.back)
    public ImageButton ibBack;
    @BindView(R.id.swipRefresh)
    public SmartRefreshLayout swipRefresh;
    /**
     * Resources come from both com.caldanor.baotou.R and com.caldanor.nmg.R; each id must be taken
     * from the package that defines it.
     */
    @BindView(com.caldanor.nmg.R.id.tv_appointment_tip)
    public TextView tvAppointTip;

    /**
     * Only the adapter for the current mode is created; the other stays null.
     */
    private AppointmentRegisterAdapter hospitalAdapter;
    private AppointmentCityAdapter cityAdapter;
    private List<AppointmentHospitalBean> hospitalList;
    private List<AppointmentCityBean> cityList;

    //页面类型 1.请选择城市 2.请选择医院
    private int pageType = 1;

    /**
     * Starts the screen with its mode and a city code under the keys "type" and "cityCode".
     */
    public static void start(Context context, int type,String cityCode) {
        Intent intent = new Intent(context, AppointmentRegisterActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("cityCode",cityCode);
        context.startActivity(intent);
    }

    @Override
    protected void getBundleExtras(Bundle savedInstanceState) {
        super.getBundleExtras(savedInstanceState);
        // getInt returns 0 when "type" is missing, which replaces the default of 1 and matches
        // neither mode in initView, so no adapter, title or tip is set.
        pageType = savedInstanceState.getInt("type");
    }

    @Override
    protected int getLayoutId() {
        return com.caldanor.nmg.R.layout.activity_appointment_register;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        hospitalList = new ArrayList<>();
        cityList = new ArrayList<>();
        rvList.setLayoutManager(new LinearLayoutManager(mContext));
        if (pageType == 1) {
            setTitle("预约挂号");
            tvAppointTip.setText("点击剩余号源可选择医院进行预约挂号");
            cityAdapter = new AppointmentCityAdapter(com.caldanor.nmg.R.layout.appointment_register_item, cityList);
            rvList.setAdapter(cityAdapter);
        } else if (pageType == 2) {
            setTitle("选择挂号医院");
            tvAppointTip.setText("点击剩余号源可进行预约挂号");
            hospitalAdapter = new AppointmentRegisterAdapter(com.caldanor.nmg.R.layout.appointment_register_item, hospitalList);
            rvList.setAdapter(hospitalAdapter);
        }
        // The no-data view is attached only to the hospital adapter, so only mode 2 shows it when
        // the list is empty.
        View view = LayoutInflater.from(mContext).inflate(com.caldanor.nmg.R.layout.no_data_view, null);
        if (hospitalAdapter != null) {
            hospitalAdapter.setEmptyView(view);
        }
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only pull to refresh is enabled; the listener branches on the same pageType.
        swipRefresh.setEnableLoadMore(false);
        swipRefresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                if (pageType == 1) {


                } else if (pageType == 2) {

                }
            }
        });
    }
}
