/*
 * Shows the first-install consent layout again after the agreement terms change. onViewCreated
 * reads the new version from the arguments, builds the three linked titles and blocks dismissal by
 * outside taps. Each title's ClickableSpan opens WebViewActivity with its page under the "url"
 * extra, launched from hostContext, which is captured before the spans exist. Declining ends the
 * process, while agreeing dismisses the dialog and stores the version as currentProtocol only when
 * one was supplied; no further screen is added. Create it through newInstance so the version
 * reaches the arguments.
 */
package com.caldanor.nmg.ui.dialogfragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.dialog.dialogfragment.BaseDialogFragment;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.ui.activity.WebViewActivity;

public class ProtocolChangeFragment extends BaseDialogFragment {
    @BindView(R.id.dialog_title)
    TextView dialogTitle;
    @BindView(R.id.dialog_content01)
    TextView dialogContent01;
    @BindView(R.id.dialog_content02)
    TextView dialogContent02;
    @BindView(R.id.tv_not_agree)
    TextView tvNotAgree;
    @BindView(R.id.tv_agree)
    TextView tvAgree;

    /**
     * Set in onViewCreated and used by the span click handlers to build their intents, so it is
     * null until the view exists.
     */
    private Context hostContext;
    /**
     * Nothing in this class assigns it, so it stays false and isCancelable reports false.
     */
    private boolean cancelable;

    /**
     * Read from the arguments in onViewCreated rather than in newInstance, so it is null before
     * the view exists and also when no arguments were set.
     */
    private String protocolVersion;

    /**
     * protocolVersion: the new protocol version, stored as currentProtocol when the user agrees.
     */
    public static ProtocolChangeFragment newInstance(String protocolVersion) {
        ProtocolChangeFragment fragment = new ProtocolChangeFragment();
        Bundle args = new Bundle();
        // The key must match the one onViewCreated reads back.
        args.putString("protocolVersion", protocolVersion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.CENTER;
    }

    @Override
    public int getDialogHeight() {
        return 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.firstinstall_dialog_layout;
    }

    @Override
    public int getDialogWidth() {
        return 0;
    }

    /**
     * Builds the first title's span: drawn in a fixed blue without underline, and on click it
     * clears the TextView highlight and opens WebViewActivity with the user-agreement page.
     */
    public ClickableSpan userAgreementSpan() {
        return new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                //设置文字的颜色
                ds.setColor(Color.parseColor("#2A8BFF"));
                //去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                }
                //点击跳轉H5頁面-《用戶服務協議》
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://health-portal.example/agreement/useragre.html");
                Intent intent = new Intent(hostContext, WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };
    }

    /**
     * Same pattern, pointing at the privacy-policy page.
     */
    public ClickableSpan privacyPolicySpan() {
        return new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                //设置文字的颜色
                ds.setColor(Color.parseColor("#2A8BFF"));
                //去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                }
                //点击跳轉H5頁面-《隱私政策》
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://health-portal.example/agreement/privpoli.html");
                Intent intent = new Intent(hostContext, WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };
    }

    /**
     * Same pattern, for the children's privacy page.
     */
    public ClickableSpan childPrivacySpan() {
        return new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                //设置文字的颜色
                ds.setColor(Color.parseColor("#2A8BFF"));
                //去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                }
                //点击跳轉H5頁面-《兒童隱私政策》
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://health-portal.example/agreement/childagree.html");
                Intent intent = new Intent(hostContext, WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };
    }

    @Override
    public boolean isCancelable() {
        return cancelable;
    }

    @OnClick({R.id.tv_not_agree, R.id.tv_agree})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // Declining ends the whole process with status 0, so the break is never reached.
            case R.id.tv_not_agree:
                //不同意，直接退出app
                System.exit(0);
                break;
            case R.id.tv_agree:
                dismissAllowingStateLoss();
                //同意
                if (!StringUtil.isEmpty(protocolVersion)) {
                    KeyValueLogger.putString("currentProtocol", protocolVersion);
                }
                break;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostContext = view.getContext();
        // Without arguments this yields null, which the agree branch treats as nothing to store.
        protocolVersion = getArguments() == null ? null : getArguments().getString("protocolVersion");
        //设置对话框是否在外部触摸关闭
        getDialog().setCanceledOnTouchOutside(false);

        SpannableStringBuilder ss1 = new SpannableStringBuilder();
        ss1.append("《健康包头用户服务协议》");
        // The title spans indices 0 to 11, so range 1 to 12 links everything after the opening
        // bracket.
        ss1.setSpan(userAgreementSpan(), 1, 12, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        dialogContent01.append(ss1);
        dialogContent01.append("、");
        SpannableStringBuilder ss2 = new SpannableStringBuilder();
        ss2.append("《健康包头隐私政策》");
        ss2.append("和");
        // The conjunction is appended first and sits at index 10, after a title at 0 to 9, so
        // range 1 to 10 keeps it plain.
        ss2.setSpan(privacyPolicySpan(), 1, 10, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        dialogContent01.append(ss2);
        SpannableStringBuilder ss3 = new SpannableStringBuilder();
        ss3.append("《健康包头儿童隐私政策》");
        // Same offsets as the first title: 12 characters, linked from index 1 to the end.
        ss3.setSpan(childPrivacySpan(), 1, 12, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ss3.append("的部分条款，特向您推送本提示。");
        dialogContent01.append(ss3);
        // Without LinkMovementMethod the spans would be drawn in colour but would not react to
        // taps.
        dialogContent01.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
