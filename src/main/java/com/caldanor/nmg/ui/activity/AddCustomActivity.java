/*
 * Collects a family member entered by hand, checks it, and sends it to the relation-add endpoint.
 * The pickers write relation and nation into customBean. validateAndSubmit then adds the ID
 * number, the birthday and gender derived from it, the name, the address and the user id. A member
 * older than 14 first gets GetCodeFragment in the container, and the public submitCode adds mobile
 * and code before sending; anyone else is sent at once through addRelation. A successful add posts
 * event 4 with the returned item and finishes, and a third rejected attempt also closes the
 * screen.
 */
package com.caldanor.nmg.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.event.EventMessage;
import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.FragmentUtils;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.CustomBean;
import com.caldanor.nmg.bean.CustomResultBean;
import com.caldanor.nmg.bean.NationListBean;
import com.caldanor.nmg.ui.fragment.GetCodeFragment;
import com.caldanor.nmg.util.DialogUtil;
import com.caldanor.nmg.util.OptionPickerDialog;
import com.caldanor.nmg.util.JsonSpanUtil;
import com.caldanor.nmg.util.IdCardUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

/**
 * 添加就诊人-手动填写
 */
public class AddCustomActivity extends BaseActivity {

    @BindView(R.id.et_real_name)
    EditText etRealName;
    @BindView(R.id.tv_relation)
    TextView tvRelation;
    @BindView(R.id.et_id_card)
    EditText etIdCard;
    @BindView(R.id.tv_nation)
    TextView tvNation;
    @BindView(R.id.et_address)
    EditText etAddress;
    @BindView(R.id.btn_save)
    Button btnSave;
    /**
     * Labels offered in the relation picker, in display order; showRelationPicker maps each one to
     * a relationType constant.
     */
    List<String> relationNames;
    /**
     * Names for the nation picker, rebuilt from nationItems on each successful load; it stays null
     * until then, but the picker only opens once nationItems is non-empty, which only happens
     * together with this list.
     */
    List<String> nationNames;
    List<NationListBean.ItemsBean> nationItems;
    private CustomBean customBean;
    /**
     * Counts responses whose code is not 0, across retries; network failures handled in onFailure
     * do not count.
     */
    private int submitFailCount = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_custom;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        nationItems = new ArrayList<>();
        relationNames = new ArrayList<>();
        // One bean serves the whole screen, so the pickers, validation and later submits all write
        // into the same object.
        customBean = new CustomBean();
        relationNames.add("爸爸");
        relationNames.add("妈妈");
        relationNames.add("儿子");
        relationNames.add("女儿");
        relationNames.add("丈夫");
        relationNames.add("妻子");
        relationNames.add("爷爷");
        relationNames.add("奶奶");

        // 加载民族数据
        loadNations(false);
    }

    @OnClick({R.id.iv_back, R.id.ll_relation, R.id.ll_nation, R.id.btn_save})
    void viewChecked(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_relation:
                showRelationPicker();
                break;
            case R.id.ll_nation:
                // An empty list means the first load failed or has not returned yet, so a tap
                // reloads and opens the picker once data arrives.
                if (nationItems.size() == 0) {
                    loadNations(true);
                } else {
                    showNationPicker();
                }
                break;
            case R.id.btn_save:
                validateAndSubmit();
                break;
        }
    }

    // 验证输入的字符窜
    private boolean validateAndSubmit() {
        // Checks run in this order: name, relation text, ID number present, IdCardUtil.validate
        // returning "1", then nation; the first failure shows its toast and returns false before
        // any field below is written.
        String name = etRealName.getText().toString();
        if (StringUtil.isEmpty(name)) {
            ToastUtil.show("姓名不能为空！");
            return false;
        }
        if (StringUtil.isEmpty(tvRelation.getText().toString())) {
            ToastUtil.show("关系不能为空！");
            return false;
        }
        String idCard = etIdCard.getText().toString();
        if (StringUtil.isEmpty(idCard)) {
            ToastUtil.show("身份证号不能为空！");
            return false;
        }
        if (!"1".equals(IdCardUtil.validate(idCard))) {
            ToastUtil.show("请输入合法的身份证号！");
            return false;
        }
        if (StringUtil.isEmpty(tvNation.getText().toString().trim())) {
            ToastUtil.show("民族不能为空！");
            return false;
        }
        // Birthday and gender are derived from the ID number rather than entered, so they match
        // it.
        customBean.setIdCard(idCard);
        String address = etAddress.getText().toString();
        String birthday = IdCardUtil.getBirthday(idCard);
        String gender = IdCardUtil.getGender(idCard);
        customBean.setGender(gender);
        customBean.setRealName(name);
        customBean.setAddress(address);
        customBean.setBirthday(birthday);
        // The user id comes from the stored key "ownuserid" and defaults to an empty string when
        // absent.
        customBean.setUserId(KeyValueLogger.get("ownuserid", "").toString());
        // 判断年龄
        if (getAgeFromBirthday(birthday) > 14) {
            // 输入手机号、验证码 页面
            FragmentUtils.addFragment(R.id.container, getSupportFragmentManager(), GetCodeFragment.newInstance(5), true);
        } else {
            // Age 14 or younger, including exactly 14, skips the phone and code step and submits
            // straight away.
            addRelation();
        }
        return true;
    }

    /**
     * Expects birthday as 8 digits, year then month then day with no separators, while today is
     * formatted with dashes, hence the different substring offsets. Age drops by one while this
     * year's birthday is still ahead: born month 6 day 15, today month 6 day 10, years 15 apart
     * gives 14.
     */
    private int getAgeFromBirthday(String birthday) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String birthYear = birthday.substring(0, 4);
        String birthMonth = birthday.substring(4, 6);
        String birthDay = birthday.substring(6);
        Date now = new Date();
        String nowYear = sdf.format(now).substring(0, 4);
        String nowMonth = sdf.format(now).substring(5, 7);
        String nowDay = sdf.format(now).substring(8);
        //计算年龄结果
        int age;
        //出生日期月份小于等于当前月份
        if (Integer.parseInt(birthMonth) <= Integer.parseInt(nowMonth)) {
            //出生日期月份等于当前月份但日期大于当前日期
            if (Integer.parseInt(birthMonth) == Integer.parseInt(nowMonth) && Integer.parseInt(birthDay) > Integer.parseInt(nowDay)) {
                age = Integer.parseInt(nowYear) - Integer.parseInt(birthYear) - 1;
            } else {
                //正常
                age = Integer.parseInt(nowYear) - Integer.parseInt(birthYear);
            }
        } else {
            //出生日期月份大于当前月份的情况
            age = Integer.parseInt(nowYear) - Integer.parseInt(birthYear) - 1;
        }
        return age;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed whenever FragmentUtils.canGoBack reports false; otherwise the default
        // handling runs.
        if (!FragmentUtils.canGoBack(getSupportFragmentManager())) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * 加载民族信息
     *
     * @param isLoadAndShow 加载完成后是否显示选择框
     */
    private void loadNations(boolean isLoadAndShow) {
        // nationItems and nationNames are replaced only on code 0. On failure the previous,
        // initially empty, list stays, so the next tap retries; the picker opens only with nations.
        RetrofitManager.getInstance()
                .createService(this, ApiService.class)
                .getNationList("user_service/api/v1/nation/list")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<NationListBean>() {
                    @Override
                    public void onFailure(ApiException ex) {
                        if (isFinishing()) return;
                        ToastUtil.show(ex.msg);
                    }

                    @Override
                    public void onSuccess(NationListBean nationListBean) {
                        if (isFinishing()) return;
                        if (nationListBean.getCode() == 0) {
                            nationItems = nationListBean.getItems();
                            nationNames = new ArrayList<>();
                            for (NationListBean.ItemsBean nationItem : nationItems) {
                                nationNames.add(nationItem.getName());
                            }
                        }
                        // Runs even when the code is not 0, so a tap after a rejected load still
                        // shows the earlier list if one exists.
                        if (isLoadAndShow && nationItems.size() > 0) {
                            showNationPicker();
                        }
                    }
                });

    }

    private void showNationPicker() {
        OptionPickerDialog pickerDialog = new OptionPickerDialog(this, (value, position) -> {
            tvNation.setText(value);
            // Maps the chosen name back to its id; the loop does not stop at a match, so with
            // repeated names the last id wins, and a name with no match leaves nationId as it was.
            for (NationListBean.ItemsBean nationItem : nationItems) {
                if (nationItem.getName().equals(value)) {
                    customBean.setNationId(nationItem.getId());
                }
            }
        }, nationNames);
        pickerDialog.setOutsideCancelable(false);
        pickerDialog.show(0);
    }

    private void showRelationPicker() {
        // Translates the label into the constant sent to the server; a label without a branch
        // leaves relationType unchanged.
        OptionPickerDialog pickerDialog = new OptionPickerDialog(this, (value, position) -> {
            tvRelation.setText(value);
            if ("丈夫".equals(value)) {
                customBean.setRelationType("HUSBAND");
            } else if ("妻子".equals(value)) {
                customBean.setRelationType("WIFE");
            } else if ("爸爸".equals(value)) {
                customBean.setRelationType("FATHER");
            } else if ("妈妈".equals(value)) {
                customBean.setRelationType("MOTHER");
            } else if ("儿子".equals(value)) {
                customBean.setRelationType("SON");
            } else if ("女儿".equals(value)) {
                customBean.setRelationType("DAUGHTER");
            } else if ("爷爷".equals(value)) {
                customBean.setRelationType("GRANDFATHER");
            } else if ("奶奶".equals(value)) {
                customBean.setRelationType("GRANDMOTHER");
            } else if ("兄弟".equals(value)) {
                customBean.setRelationType("BROTHER");
            } else if ("姐妹".equals(value)) {
                customBean.setRelationType("SISTER");
            } else if ("其他".equals(value)) {
                customBean.setRelationType("OTHER");
            }
        }, relationNames);
        pickerDialog.setOutsideCancelable(false);
        pickerDialog.show(0);
    }

    // 添加就诊人
    private void addRelation() {
        DialogUtil.showLoading(this);
        // Serialized at send time, so mobile and code set by submitCode are included.
        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json"), JsonSpanUtil.toJson(customBean));
        RetrofitManager.getInstance()
                .createService(this, ApiService.class)
                .postCustomResult("user_service/api/v1/user/relation/add", requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<CustomResultBean>() {
                    @Override
                    public void onFailure(ApiException ex) {
                        if (isFinishing()) return;
                        ToastUtil.show(ex.msg);
                        DialogUtil.dismissLoading();
                    }

                    @Override
                    public void onSuccess(CustomResultBean customsBean) {
                        if (isFinishing()) return;
                        DialogUtil.dismissLoading();
                        if (customsBean.getCode() == 0) {
                            ToastUtil.show(customsBean.getMessage());
                            // Event 4 carries the created member; AddFamilyMemberActivity listens
                            // for that code to append it to its list.
                            EventBus.getDefault().post(
                                    new EventMessage<>(4, customsBean.getItem()));
                            btnSave.setClickable(false);
                            finish();
                        } else {
                            // After a rejected add the screen stays open for another try until the
                            // third rejection, when save is disabled and the screen closes.
                            submitFailCount++;
                            ToastUtil.show(customsBean.getMessage());
                            if (submitFailCount == 3) {
                                ToastUtil.show("已尝试最大次数");
                                btnSave.setClickable(false);
                                finish();
                            }
                        }
                    }
                });
    }

    public void submitCode(String phone, String code) {
        // Writes phone and code into the shared bean, then sends it with the fields
        // validateAndSubmit set earlier.
        if (customBean != null) {
            customBean.setMobile(phone);
            customBean.setCode(code);
        }
        addRelation();
    }
}
