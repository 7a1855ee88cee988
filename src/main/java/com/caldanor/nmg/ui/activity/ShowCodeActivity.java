/*
 * Shows the electronic health code of either the signed-in user or a linked family member in the
 * R.id.container fragment slot. Callers start it through startWithSource or startWithRelation, and
 * getBundleExtras reads back those extras. initView then sets the title and fills userName,
 * cardId, relationId and relationLabel from stored keys. requestHealthCode asks the server for the
 * code and picks a fragment from showColor and the returned color tag. Event bus messages later
 * switch members (code 19), confirm and unbind a member (code 5), or refresh (code 24); initView
 * and applyFamilyMember write those four fields, and requestHealthCode reads them into each
 * fragment.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.bean.FamilyMemberBean;
import com.caldanor.nmg.bean.RegisterCardBean;
import com.caldanor.nmg.bean.UnbindFamilyMemberBean;
import com.caldanor.nmg.ui.dialogfragment.CommonDialogFragment;
import com.caldanor.nmg.ui.fragment.ColorHealthCodeFragment;
import com.caldanor.nmg.ui.fragment.HealthCodeFragment;
import com.caldanor.nmg.util.DialogUtil;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ShowCodeActivity extends BaseActivity {

    /**
     * Sent as the openType argument of the register-card request and passed into every fragment;
     * initView gives the value 1 an empty title.
     */
    public static int OPEN_TYPE_NORMAL = 1;
    public static int OPEN_TYPE_OTHER = 2;

    /**
     * When true, the register-card result is shown according to its color tag; when false, a
     * HealthCodeFragment is always shown and the title becomes 我的健康卡.
     */
    private boolean showColor;
    private int openType;
    /**
     * Only compared with "JKMSL" in initView; startWithRelation never sets it, so it is null on
     * that path.
     */
    private String fromSource;

    private String userName;
    /**
     * For the user themself this holds a masked id number; for a relation it holds the value
     * stored under "usercardid", or the unmasked id set by applyFamilyMember.
     */
    private String cardId;
    private String relationId;
    private String relationLabel;
    private String areaCode;

    /**
     * Leaves relationId unset, so initView takes the self branch and loads the signed-in user's
     * own stored name, id and relation id.
     */
    public static void startWithSource(Context context, boolean showColor, int openType, String fromSource) {
        Intent intent = new Intent(context, ShowCodeActivity.class);
        intent.putExtra("isShowColor", showColor);
        intent.putExtra("openType", openType);
        intent.putExtra("fromSource", fromSource);
        context.startActivity(intent);
    }

    /**
     * The label is put under the key "relationType", and getBundleExtras reads it back under that
     * same key.
     */
    public static void startWithRelation(Context context, boolean showColor, int openType, String relationId, String relationLabel) {
        Intent intent = new Intent(context, ShowCodeActivity.class);
        intent.putExtra("isShowColor", showColor);
        intent.putExtra("openType", openType);
        intent.putExtra("relationId", relationId);
        intent.putExtra("relationType", relationLabel);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_show_code;
    }

    @Override
    protected void getBundleExtras(Bundle savedInstanceState) {
        super.getBundleExtras(savedInstanceState);
        // Missing keys give the Bundle defaults false, 0 and null, so a start without openType
        // yields 0, which initView treats like any non-1 value when choosing the title.
        showColor = savedInstanceState.getBoolean("isShowColor");
        openType = savedInstanceState.getInt("openType");
        fromSource = savedInstanceState.getString("fromSource");

        relationId = savedInstanceState.getString("relationId");
        // initView tests this relationId: null or empty means the user themself.
        relationLabel = savedInstanceState.getString("relationType");

    }


    @Override
    protected void onEventComing(EventMessage eventMessage) {
        super.onEventComing(eventMessage);
        if (null == eventMessage) {
            return;
        }

        // Code 19 carries the member just picked, and its identity is applied first so that the
        // following request or screen uses the new relationId. sta 0 reloads the code here; sta 1
        // opens CheckAuthenticationActivity with type "1", and any other value opens it with type
        // "-1".
        if (eventMessage.getCode() == 19) {
            FamilyMemberBean bean = (FamilyMemberBean)eventMessage.getData();
            applyFamilyMember(bean);
            if (bean.getSta() == 0) {
                requestHealthCode();
            } else if (bean.getSta() == 1) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "1");
                openActivity(CheckAuthenticationActivity.class, bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("type", "-1");
                openActivity(CheckAuthenticationActivity.class, bundle);
            }
        } else if (eventMessage.getCode() == 5) { // 解绑
            FamilyMemberBean bean = (FamilyMemberBean)eventMessage.getData();
            CommonDialogFragment.Builder builder = CommonDialogFragment.newBuilder();   //创建当前自定义dialog
            builder.setTitle("提示");
            builder.setContent("确认要删除" + bean.getRen() + "吗？");
            builder.setCancelText("取消");
            builder.setConfirmText("确定");
            // The unbind runs only on confirm, and it uses this member's rid, which need not equal
            // the current relationId.
            builder.setOnConfirmListener(() -> unbindFamilyMember(bean.getRid()));
            builder.build().showDialog(mContext);
        } else if (eventMessage.getCode() == 24) {
            if (showColor) {
                requestHealthCode();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The openType choice runs first and the showColor check overrides it, so openType 2 with
        // showColor false ends with 我的健康卡 rather than the plague-control title.
        if (openType == OPEN_TYPE_NORMAL) {
            setTitle("");
        } else {
            setTitle("鼠疫防控健康码");
        }

        if (!showColor) {
            setTitle("我的健康卡");
        }

        // Only callers that pass fromSource "JKMSL" get the already-applied toast; the code is
        // still requested below.
        if ("JKMSL".equals(fromSource)) {
            ToastUtil.showToast("您已申领过电子健康码", false);
        }

        // Read again on every initView with the default "150100", and sent with each register-card
        // request.
        areaCode = KeyValueLogger.getValue("selectedAdressCode", "150100").toString();
        // A null or empty relationId means the signed-in user: name, id and relation id come from
        // the own-user keys, and the label is fixed to 自己.
        if (StringUtil.isEmpty(relationId)) {
            userName = (String)KeyValueLogger.get("ownusername", "");
            relationLabel = "自己";
            cardId = (String)KeyValueLogger.get("ownusercardid", "");
            if (!StringUtil.isEmpty(cardId)) {
                // Keeps the first 2 and last 4 characters around 12 asterisks, so an 18-character
                // id stays 18 characters long (2 + 12 + 4).
                String headStr = cardId.substring(0,2);
                String endStr = cardId.substring(cardId.length() - 4);
                cardId = headStr + "************" + endStr;
            } else {
                cardId = "";
            }
            // Taken from "relationid", which applyFamilyMember sets to "" for SELF and to the
            // member's rid otherwise.
            relationId = KeyValueLogger.get("relationid", "").toString();
        } else {
            // For a relation, the name and id come from the keys applyFamilyMember last wrote, not
            // from the intent; the label comes from the relationType extra.
            userName = (String)KeyValueLogger.get("user_name", "");
            cardId = (String)KeyValueLogger.get("usercardid", "");
        }
        // The request sends relationId and areaCode, so it must run after both are set above.
        requestHealthCode();
    }

    /**
     * 申领过相关人信息逻辑
     *
     * */
    private void applyFamilyMember(FamilyMemberBean bean) {
        // A null rid becomes an empty relationId, which is sent as it is with the next
        // register-card request.
        relationId = bean.getRid() == null ? "": bean.getRid();
        // "relationid" is cleared for SELF and overwritten only when rid is non-null, so a
        // non-SELF member without a rid leaves the previously stored value.
        if ("SELF".equals(bean.getRel())) {
            KeyValueLogger.put("relationid", "");
        } else {
            if (bean.getRid() != null) {
                KeyValueLogger.put("relationid", bean.getRid());
            }
        }
        KeyValueLogger.put("usertype", bean.getRel() != null ? bean.getRel() : "");
        // With a null or empty rel, the label, name and card id keep their previous values, and
        // "user_name" and "usercardid" are not written.
        if (!StringUtil.isEmpty(bean.getRel())) {
            // Starts from the raw rel so that any value without a branch below, e.g. "UNCLE", is
            // shown as it is; several keys share a label, e.g. MATHER and MOTHER both give 妈妈.
            relationLabel = bean.getRel();
            if (bean.getRel().equals("SELF")) {
                relationLabel = "自己";
            } else if (bean.getRel().equals("HUSBAND")) {
                relationLabel = "丈夫";
            } else if (bean.getRel().equals("WIFE")) {
                relationLabel = "妻子";
            } else if (bean.getRel().equals("FATHER")) {
                relationLabel = "爸爸";
            } else if (bean.getRel().equals("MATHER")) {
                relationLabel = "妈妈";
            } else if (bean.getRel().equals("MOTHER")) {
                relationLabel = "妈妈";
            } else if (bean.getRel().equals("SON")) {
                relationLabel = "儿子";
            } else if (bean.getRel().equals("DAUGHTER")) {
                relationLabel = "女儿";
            } else if (bean.getRel().equals("GRANTFATHER")) {
                relationLabel = "爷爷";
            } else if (bean.getRel().equals("GRANTMATHER")) {
                relationLabel = "奶奶";
            } else if (bean.getRel().equals("GRANDFATHER")) {
                relationLabel = "爷爷";
            } else if (bean.getRel().equals("GRANDMOTHER")) {
                relationLabel = "奶奶";
            } else if (bean.getRel().equals("BROTHER")) {
                relationLabel = "兄弟";
            } else if (bean.getRel().equals("SISTER")) {
                relationLabel = "姐妹";
            } else if (bean.getRel().equals("OTHER")) {
                relationLabel = "其他";
            }
            // Name and unmasked id are stored under the keys initView reads when the page is next
            // opened for a relation.
            userName = bean.getRen();
            cardId = bean.getIdc();
            KeyValueLogger.put("user_name", userName);
            KeyValueLogger.put("usercardid", cardId);
        }
    }

    private void requestHealthCode() {
        // Both callbacks dismiss this dialog before their finishing check.
        DialogUtil.showLoading(ShowCodeActivity.this);
        // Sends relationId, areaCode, the fixed string "BAV_APP" and openType; the work runs on
        // the io scheduler and results arrive on the main thread, where fragments and toasts can
        // be touched.
        RetrofitManager.getInstance().createService(this, ApiService.class)
                .getRegisterCard("api/v2/card/register", relationId, areaCode,
                        "BAV_APP", openType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<RegisterCardBean>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        DialogUtil.dismissLoading();
                        if (isFinishing()) {
                            return;
                        }
                        ToastUtil.showShort(e.msg);
                    }

                    @Override
                    public void onResult(BaseResult<RegisterCardBean> baseModelBean) {
                        DialogUtil.dismissLoading();
                        if (isFinishing()) {
                            return;
                        }
                        if (baseModelBean == null) {
                            ToastUtil.showShort("加载失败");
                            return;
                        }
                        // A usable result needs code 0, a non-null item and a non-null code
                        // string; anything else falls to the else branch below.
                        if (baseModelBean.getCode() == 0 && baseModelBean.getItem() != null
                                && baseModelBean.getItem().getEHealthCode() != null) {
                            if (showColor) {
                                // Tags "black" and "gray" both get the plain HealthCodeFragment,
                                // and gray also shows a single-button expired-declaration notice.
                                // Any other tag, including null, goes to ColorHealthCodeFragment
                                // together with the tag, tips and res.
                                if ("black".equals(baseModelBean.getItem().getColrTag())) {
                                    // 显示健康码的页面
                                    FragmentUtils.showFragment(R.id.container, getSupportFragmentManager(),
                                            HealthCodeFragment.newInstance(relationId, userName, cardId, relationLabel, baseModelBean.getItem().getEHealthCode(), openType), false);
                                } else if ("gray".equals(baseModelBean.getItem().getColrTag())) {
                                    FragmentUtils.showFragment(R.id.container, getSupportFragmentManager(),
                                            HealthCodeFragment.newInstance(relationId, userName, cardId, relationLabel, baseModelBean.getItem().getEHealthCode(), openType), false);
                                    CommonDialogFragment.Builder builder = CommonDialogFragment.newBuilder();   //创建当前自定义dialog
                                    builder.setTitle("提示");
                                    builder.setContent("您的健康信息申报已过期，请重新申报");
                                    builder.setConfirmText("确定");
                                    builder.setConfirmTextColor(R.color.color_FB942D);
                                    builder.setSingleButton(true);
                                    // The confirm button triggers no extra action.
                                    builder.setOnConfirmListener(() -> {});
                                    builder.build().showDialog(ShowCodeActivity.this.mContext);
                                } else {
                                    FragmentUtils.showFragment(R.id.container, getSupportFragmentManager(),
                                            ColorHealthCodeFragment.newInstance(relationId, userName, cardId, relationLabel, baseModelBean.getItem().getEHealthCode(),
                                                    baseModelBean.getItem().getColrTag(), baseModelBean.getItem().getTips(), baseModelBean.getItem().getRes(), openType), false);
                                }
                            } else {
                                FragmentUtils.showFragment(R.id.container, getSupportFragmentManager(),
                                        HealthCodeFragment.newInstance(relationId, userName, cardId, relationLabel, baseModelBean.getItem().getEHealthCode(), openType), false);
                            }
                        } else {
                            // When the result is unusable, the plain fragment is still shown with
                            // an empty code string, and the server message is toasted.
                            FragmentUtils.showFragment(R.id.container, getSupportFragmentManager(),
                                    HealthCodeFragment.newInstance(relationId, userName, cardId, relationLabel, "", openType), false);
                            ToastUtil.showToast(baseModelBean.getMessage(), false);
                        }
                    }
                });
    }


    /**
     *
     * 解除绑定相关人
     *
     * */
    private void unbindFamilyMember(String relationid) {
        // relationid is the rid of the member confirmed in the code-5 dialog.
        DialogUtil.showLoading(mContext);
        RetrofitManager.getInstance().createService(this, ApiService.class)
                .unbindFamilyMember("api/v2/user/person/delete", relationid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<UnbindFamilyMemberBean>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        ToastUtil.showShort("解绑失败");
                    }

                    @Override
                    public void onResult(UnbindFamilyMemberBean unbindResult) {
                        if (isFinishing()) {
                            return;
                        }
                        DialogUtil.dismissLoading();
                        // The server message is toasted whatever the code; only code 0 posts an
                        // EventMessage with code 25 on the default EventBus.
                        if (unbindResult != null) {
                            ToastUtil.showShort(unbindResult.getMessage());
                            if (unbindResult.getCode() == 0) {
                                EventBus.getDefault().post(new EventMessage<>(25));
                            }
                        }
                    }
                });
    }

}
