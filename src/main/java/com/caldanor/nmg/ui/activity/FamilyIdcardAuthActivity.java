/*
 * Adds a family member from name, relation and ID number. Fields are checked in screen order, and
 * the first failure is toasted. Gender and birthday are derived from the ID number, and the record
 * is posted as JSON to the relation-add endpoint. The relation picker fills relationType by
 * position through two parallel lists. Any reply's message is toasted; only code 0 posts the
 * returned item on the default EventBus as message 4 and closes the screen.
 */
package com.caldanor.nmg.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.CustomBean;
import com.caldanor.nmg.bean.CustomResultBean;
import com.caldanor.nmg.util.DialogUtil;
import com.caldanor.nmg.util.IdCardUtil;
import com.caldanor.nmg.util.JsonSpanUtil;
import com.caldanor.nmg.util.OptionPickerDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 添加家人-身份证认证: name, relation and ID number only (no phone verification, so the server
 * keeps a member over 14 as 待认证). A stored member is posted as event 4 and the screen closes.
 */
public class FamilyIdcardAuthActivity extends BaseActivity {

    @BindView(R.id.et_real_name)
    EditText etRealName;
    @BindView(R.id.tv_relation)
    TextView tvRelation;
    @BindView(R.id.et_id_card)
    EditText etIdCard;
    @BindView(R.id.btn_submit)
    Button btnSubmit;

    /**
     * Parallel to RELATION_TYPES: the name at index i is shown for the type at index i, so both
     * lists must keep the same length and order.
     */
    private static final List<String> RELATION_NAMES = Arrays.asList("爸爸", "妈妈", "儿子", "女儿", "丈夫", "妻子", "爷爷", "奶奶");
    private static final List<String> RELATION_TYPES = Arrays.asList("FATHER", "MOTHER", "SON", "DAUGHTER", "HUSBAND", "WIFE", "GRANDFATHER", "GRANDMOTHER");

    /**
     * Null until a relation is picked; submit refuses while it is empty.
     */
    private String relationType;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_idcard_auth;
    }

    /**
     * Opts out of the base class's EventBus registration flag; this screen only posts events.
     */
    @Override
    protected boolean isRegisterEventBus() {
        return false;
    }

    @OnClick({R.id.iv_back, R.id.ll_relation, R.id.btn_submit})
    void onViewClicked(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_relation:
                // The picker passes back the displayed name and its index, and the index selects
                // the matching server type, for example position 2 gives 儿子 and SON.
                OptionPickerDialog pickerDialog = new OptionPickerDialog(this, (value, position) -> {
                    tvRelation.setText(value);
                    relationType = RELATION_TYPES.get(position);
                }, RELATION_NAMES);
                // Taps outside the picker do not dismiss it.
                pickerDialog.setOutsideCancelable(false);
                pickerDialog.show(0);
                break;
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    /**
     * The same checks and messages as the manual entry (AddCustomActivity), in screen order.
     */
    private void submit() {
        String name = etRealName.getText().toString().trim();
        if (StringUtil.isEmpty(name)) {
            ToastUtil.show("姓名不能为空！");
            return;
        }
        if (StringUtil.isEmpty(relationType)) {
            ToastUtil.show("关系不能为空！");
            return;
        }
        String idCard = etIdCard.getText().toString().trim();
        if (StringUtil.isEmpty(idCard)) {
            ToastUtil.show("身份证号不能为空！");
            return;
        }
        // IdCardUtil.validate signals a valid number with the string "1"; any other return value
        // is rejected.
        if (!"1".equals(IdCardUtil.validate(idCard))) {
            ToastUtil.show("请输入合法的身份证号！");
            return;
        }
        CustomBean customBean = new CustomBean();
        customBean.setRealName(name);
        customBean.setRelationType(relationType);
        customBean.setIdCard(idCard);
        // Gender and birthday are not asked for; both come from the ID number that validate
        // accepted.
        customBean.setGender(IdCardUtil.getGender(idCard));
        customBean.setBirthday(IdCardUtil.getBirthday(idCard));
        // The owner's user id is read from storage, or an empty string when none is stored.
        customBean.setUserId(KeyValueLogger.get("ownuserid", "").toString());
        // The loading dialog stays up until a callback dismisses it.
        DialogUtil.showLoading(this);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), JsonSpanUtil.toJson(customBean));
        RetrofitManager.getInstance().createService(this, ApiService.class)
                .postCustomResult("user_service/api/v1/user/relation/add", requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<CustomResultBean>() {
                    @Override
                    public void onFailure(ApiException ex) {
                        if (isFinishing()) return;
                        DialogUtil.dismissLoading();
                        ToastUtil.show(ex.msg);
                    }

                    @Override
                    public void onSuccess(CustomResultBean result) {
                        if (isFinishing()) return;
                        DialogUtil.dismissLoading();
                        ToastUtil.show(result.getMessage());
                        // A non-zero code keeps the form open so the user can correct it after
                        // reading the toast.
                        if (result.getCode() == 0) {
                            EventBus.getDefault().post(new EventMessage<>(4, result.getItem()));
                            // Disabling the button blocks a second tap from sending the same
                            // member again while the activity finishes.
                            btnSubmit.setClickable(false);
                            finish();
                        }
                    }
                });
    }
}
