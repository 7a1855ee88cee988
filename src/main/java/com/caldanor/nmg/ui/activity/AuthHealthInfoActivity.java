/*
 * Shows the family-member identity tied to a scanned code and lets the user confirm authorising
 * it. initView first reads the persisted "isrealauth" flag. If it is false, the page goes straight
 * to state 0. Otherwise it URL-encodes the "scanCode" intent extra, fetches the member through
 * getThirdInfo, and moves to state 1 or 2. showState rebuilds the views and the action button for
 * the current state. In state 2 the button calls submitAuth, which reuses the same encoded code
 * and closes with RESULT_OK when the server returns code 0.
 */
package com.caldanor.nmg.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.ScanCodeBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AuthHealthInfoActivity extends BaseActivity {
    @BindView(com.caldanor.baotou.R.id.tv_auth)
    TextView tvAuth;
    @BindView(R.id.tv_healthy_card)
    TextView tvHealthyCard;
    @BindView(R.id.tv_note)
    TextView tvNote;
    @BindView(R.id.iv_note)
    TextView ivNote;
    @BindView(R.id.ll_scan_success)
    LinearLayout llScanSuccess;
    @BindView(R.id.iv_family_header)
    ImageView ivFamilyHeader;
    @BindView(R.id.tv_family_name)
    TextView tvFamilyName;
    @BindView(R.id.tv_family_idcard)
    TextView tvFamilyIdcard;
    @BindView(R.id.tv_family_type)
    TextView tvFamilyType;
    @BindView(R.id.tv_family_gender)
    TextView tvFamilyGender;

    /**
     * Raw code from the "scanCode" intent extra; it is read only when the real-name flag is true.
     */
    String scanCode;
    /**
     * Set in loadFamilyInfo and read again by submitAuth. submitAuth is reachable only from the
     * state-2 button, and state 2 is reached only after the encode succeeded, so the value is
     * present by then.
     */
    String encodedScanCode;
    //页面状态 0：未实名认证   1：无家庭成员信息   2：获取家庭成员信息成功
    int state;

    /**
     * Starts as an empty bean and is replaced on a successful fetch; only the state-2 branch of
     * showState reads it.
     */
    ScanCodeBean.ItemFamilyDataBean familyData = new ScanCodeBean.ItemFamilyDataBean();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_healthinfo;
    }

    @Override
    protected void initView(Bundle bundle) {
        setTitle("扫码授权");
        // With the default Boolean.FALSE, a missing key counts as not authenticated, so a fresh
        // install lands in state 0.
        boolean isRealAuth = (boolean) KeyValueLogger.get("isrealauth", Boolean.FALSE);
        if (!isRealAuth) {
            state = 0;
            showState();
        } else {
            // Precondition: the launching intent carries extras holding a "scanCode" string.
            scanCode = getIntent().getExtras().getString("scanCode");
            loadFamilyInfo();
        }
    }

    //提交授权，返回code=0表示授权成功
    private void submitAuth() {
        // The request runs on the io scheduler and the result is delivered on the main thread.
        // Only code 0 sets RESULT_OK and finishes; any other code, or a failure, leaves the page
        // as it is.
        RetrofitManager.getInstance().createService(mContext, ApiService.class)
                .confirmThirdToken(encodedScanCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ScanCodeBean>() {

                    @Override
                    public void onSuccess(ScanCodeBean result) {
                        if (result.getCode() == 0) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(ApiException e) {

                    }
                });
    }

    /**
     * Maps "MALE" and "FEMALE" to labels and anything else to "". A switch on a null String
     * throws, so showState passes "" when the gender is null.
     */
    private String genderLabel(String genderValue) {
        String label = "";
        switch (genderValue) {
            case "MALE":
                label = "男";
                break;
            case "FEMALE":
                label = "女";
                break;
        }
        return label;
    }

    /**
     * Returns the label and also loads the matching header image. "SELF" and unknown values load
     * nothing, so ivFamilyHeader keeps whatever it already shows. "GRANTFATHER" and "GRANDFATHER"
     * share one drawable but get different labels. Null must not be passed; showState substitutes
     * "".
     */
    private String relationLabel(String relationValue) {
        String label = "";
        switch (relationValue) {
            case "SELF":
                label = "自己";
                break;
            case "HUSBAND":
                loadHeader(R.drawable.husband);
                label = "丈夫";
                break;
            case "WIFE":
                loadHeader(R.drawable.wife);
                label = "妻子";
                break;
            case "FATHER":
                loadHeader(R.drawable.husband);
                label = "爸爸";
                break;
            case "MOTHER":
                loadHeader(R.drawable.wife);
                label = "妈妈";
                break;
            case "SON":
                loadHeader(R.drawable.son);
                label = "儿子";
                break;
            case "DAUGHTER":
                loadHeader(R.drawable.daughter);
                label = "女儿";
                break;
            case "GRANTFATHER":
                loadHeader(R.drawable.grantfather);
                label = "外公";
                break;
            case "GRANTMOTHER":
                loadHeader(R.drawable.grantmother);
                label = "外婆";
                break;
            case "GRANDFATHER":
                loadHeader(R.drawable.grantfather);
                label = "爷爷";
                break;
            case "GRANDMOTHER":
                loadHeader(R.drawable.grantmother);
                label = "奶奶";
                break;
            case "BROTHER":
                loadHeader(R.drawable.husband);
                label = "兄弟";
                break;
            case "SISTER":
                loadHeader(R.drawable.wife);
                label = "姐妹";
                break;
            case "OTHER":
                loadHeader(R.drawable.husband);
                label = "其他";
                break;
        }
        return label;
    }

    //加载扫码对应的家庭成员信息
    private void loadFamilyInfo() {
        try {
            // Encoding keeps reserved characters intact as a request value; for example, a space
            // becomes "+" and "&" becomes "%26".
            encodedScanCode = URLEncoder.encode(scanCode, "UTF-8");

            RetrofitManager.getInstance().createService(mContext, ApiService.class)
                    .getThirdInfo(encodedScanCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<ScanCodeBean>() {

                        @Override
                        public void onSuccess(ScanCodeBean result) {
                            // An empty response or a missing item is treated as "no member data"
                            // (state 1) rather than as a failure.
                            if (result == null || result.getItem() == null) {
                                state = 1;
                                showState();
                                return;
                            }
                            state = 2;
                            // Assigned before showState because the state-2 branch reads
                            // familyData immediately.
                            familyData = result.getItem();
                            showState();
                        }

                        @Override
                        public void onFailure(ApiException e) {
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the drawable resId into ivFamilyHeader through ImageLoader, also supplying
     * default_head.
     */
    private void loadHeader(int resId) {
        ImageLoader.loadImage(mContext, resId, R.drawable.default_head, ivFamilyHeader);
    }

    /**
     * Each branch sets the visibility of all three switching views, so calling it again fully
     * swaps the layout. The tvAuth listener is replaced each time, so only the latest state's
     * action applies. States other than 0, 1 and 2 change nothing.
     */
    public void showState() {
        if (state == 0) {
            llScanSuccess.setVisibility(View.GONE);
            tvHealthyCard.setVisibility(View.VISIBLE);
            ivNote.setVisibility(View.VISIBLE);
            tvNote.setText(getResources().getString(R.string.go_to_auth));
            Drawable drawable = getResources().getDrawable(R.drawable.icon_auth);
            // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
            // set to the drawable's minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            ivNote.setCompoundDrawables(null, drawable, null, null);
            tvAuth.setText("前往实名认证");
            tvAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing here means that after authenticating, the user does not come back
                    // to this stale state-0 page.
                    launchActivity(CheckAuthenticationActivity.class);
                    finish();
                }
            });
        } else if (state == 1) {
            llScanSuccess.setVisibility(View.GONE);
            tvHealthyCard.setVisibility(View.VISIBLE);
            ivNote.setVisibility(View.VISIBLE);
            tvNote.setText(getResources().getString(R.string.healthy_nodata));
            Drawable drawable = getResources().getDrawable(R.drawable.icon_scan_nodata);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            ivNote.setCompoundDrawables(null, drawable, null, null);
            tvAuth.setText("返回首页");
            tvAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else if (state == 2) {
            llScanSuccess.setVisibility(View.VISIBLE);
            tvHealthyCard.setVisibility(View.GONE);
            ivNote.setVisibility(View.GONE);
            tvNote.setText("申请获取您或家人的身份信息用于授权个人电子病历健康档案调阅");
            tvAuth.setText("健康包头授权登录");

            tvFamilyName.setText(familyData.getRen());
            tvFamilyIdcard.setText(familyData.getIdc());
            // Null becomes "", which gives an empty label and leaves the header image unchanged.
            String relation = familyData.getRel() == null ? "" : familyData.getRel();
            tvFamilyType.setText(relationLabel(relation));
            String gender = "";
            if (familyData.getGen() != null) {
                gender = familyData.getGen();
            }
            gender = genderLabel(gender);
            // For example, "MALE" shows as "男 | " followed by the getNan() value.
            tvFamilyGender.setText(gender + " | " + familyData.getNan());
            tvAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitAuth();
                }
            });
        }
    }


}
