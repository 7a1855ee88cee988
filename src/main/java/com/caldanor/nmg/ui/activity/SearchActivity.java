/*
 * Picks a result fragment from openType, adds it once into the container, and afterwards talks to
 * it only through the default EventBus. Each search hides the keyboard and posts the trimmed
 * keyword as message 14. The hint text and the fragment class follow the same openType, and any
 * unknown value falls back to the article list.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.event.EventMessage;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.ui.fragment.FragmentDashBoard;
import com.caldanor.nmg.ui.fragment.SearchDocFragment;
import com.caldanor.nmg.ui.fragment.SearchHospitalFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * description：搜索页
 * <p>
 * extras：openType（0 健康资讯，1 医生，2 医院）决定结果列表。搜索框按键盘"搜索"时把关键词作为
 * 事件 14 发给结果列表。
 */
public class SearchActivity extends BaseActivity {

    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_DOCTOR = 1;
    public static final int TYPE_HOSPITAL = 2;

    @BindView(R.id.search_content_et)
    public EditText searchEt;

    /**
     * Defaults to TYPE_ARTICLE when the extra is missing.
     */
    private int openType;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void getBundleExtras(Bundle extras) {
        super.getBundleExtras(extras);
        openType = extras.getInt("openType", TYPE_ARTICLE);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        searchEt.setHint(getSearchHint());
        searchEt.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter is handled on key-down only, so one press searches once; returning
            // true consumes the action.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                search();
                return true;
            }
            return false;
        });
        // After recreation, the fragment manager restores the existing result fragment, and adding
        // another would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentUtils.addFragment(R.id.container, getSupportFragmentManager(), createResultFragment(), false);
        }
    }

    private String getSearchHint() {
        switch (openType) {
            case TYPE_DOCTOR:
                return "搜索医生、科室、医院";
            case TYPE_HOSPITAL:
                return "搜索医院名称、地址";
            default:
                return getString(R.string.search_content_hint);
        }
    }

    private Fragment createResultFragment() {
        Bundle bundle = new Bundle();
        // Every result list starts with an empty search text; later keywords arrive only as
        // events.
        bundle.putString("searchContent", "");
        Fragment fragment;
        switch (openType) {
            case TYPE_DOCTOR:
                fragment = new SearchDocFragment();
                break;
            case TYPE_HOSPITAL:
                fragment = new SearchHospitalFragment();
                break;
            default:
                // Only the article list gets the id 0 and showType 1 arguments.
                bundle.putInt("id", 0);
                bundle.putInt("showType", 1);
                fragment = FragmentDashBoard.Companion.newInstance();
                break;
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 把搜索框的关键词交给结果列表。
     */
    public void search() {
        // An empty keyword is still posted, so clearing the box and searching sends an empty
        // string.
        String keyword = searchEt.getText().toString().trim();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
        }
        EventBus.getDefault().post(new EventMessage<>(14, keyword));
    }

    /**
     * Back and cancel both just close the page.
     */
    @OnClick({R.id.back, R.id.search_cancel})
    void viewClick(View view) {
        finish();
    }
}
