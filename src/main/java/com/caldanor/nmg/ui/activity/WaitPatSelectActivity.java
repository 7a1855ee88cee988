/*
 * Holds the target of a scan result: initView copies the isShowTopTitle, title and url extras into
 * fields. An event with code 8 and sub-code 445 carries an int status. Status 0 shows the result
 * dialog built by PopWindowUtil; any other value opens WebBrowserActivity with the stored values
 * under the same keys and finishes this page.
 */
package com.caldanor.nmg.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.caldanor.core.event.EventMessage;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.tencent.qcloud.uikit.common.utils.PopWindowUtil;

/**
 * 候诊患者选择页面（扫码结果）
 *
 * */
public class WaitPatSelectActivity extends BaseActivity {

    @BindView(R.id.title)
    RelativeLayout title;

    /**
     * Keeps a reference to the dialog built for status 0; each such event builds and shows a new
     * one.
     */
    private AlertDialog resultDialog;
    String isShowTopTitle;
    String pageTitle;
    String url;

    @Override
    protected void onEventComing(EventMessage eventMessage) {
        super.onEventComing(eventMessage);
        if (null == eventMessage) {
            return;
        }
        if (eventMessage.getCode() == 8) {
            if (eventMessage.getSubCode() == 445) {
                int status = (int) eventMessage.getData();
                if (status == 0) {
                    resultDialog = PopWindowUtil.buildCodeResultDialog(this);
                    resultDialog.show();
                } else {
                    Intent intent = new Intent(mContext, WebBrowserActivity.class);
                    intent.putExtra("title", pageTitle);
                    intent.putExtra("url", url);
                    intent.putExtra("isShowTopTitle", isShowTopTitle);
                    startActivity(intent);
                    // Finishing after startActivity removes this page from the back stack once the
                    // browser opens.
                    finish();
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wait_pat_result;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitle("扫码结果");
        isShowTopTitle = getIntent().getStringExtra("isShowTopTitle");
        pageTitle = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
    }

}
