/*
 * Lists the account's family members in a RecyclerView and turns a tap into an EventBus message
 * for the screen that opened it. start packs the extras. initView keeps relationId, which the
 * adapter compares with each member's rid to mark the one shown; it also wires the row and 解绑
 * clicks and runs the first load. loadFamilyMembers replaces the whole list on each success, and
 * events 4, 25 and 26 run it again.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.bean.FamilyMemberBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 切换家人: the account's family members from the server, the one whose code is shown marked.
 * Choosing a member posts event 19 with it; 解绑 posts event 5 with it (the health-code screen asks
 * for confirmation and unbinds). Either closes this screen. Declared with the translucent
 * ChangeFamilyTheme, so the health-code screen below stays started and can show that confirmation.
 */
public class ChangeFamilyActivity extends BaseActivity {

    @BindView(R.id.rv_family)
    RecyclerView rvFamily;
    @BindView(R.id.tv_family_empty)
    TextView tvFamilyEmpty;

    /** rid of the person whose code is shown ("" or null for the account owner). */
    private String relationId;
    /**
     * Created once in initView with an empty list; each successful load replaces its data through
     * setList.
     */
    private FamilyAdapter familyAdapter;

    /**
     * Puts type, relationId and relationType in the intent; of these, initView reads relationId.
     */
    public static void start(Context context, int type, String relationId, String relationType) {
        Intent intent = new Intent(context, ChangeFamilyActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("relationId", relationId);
        intent.putExtra("relationType", relationType);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_family;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // May be null when the starter passed null; the adapter treats null and "" alike.
        relationId = getIntent().getStringExtra("relationId");
        familyAdapter = new FamilyAdapter(new ArrayList<>());
        // The 解绑 view must be registered as a child click id, or BaseQuickAdapter would not
        // deliver its clicks to the child listener below.
        familyAdapter.addChildClickViewIds(R.id.tv_unbind);
        familyAdapter.setOnItemClickListener((adapter, view, position) -> {
            // The member is read from the adapter's current data by position, so it matches the
            // row as last set by setList.
            EventBus.getDefault().post(new EventMessage<>(19, familyAdapter.getData().get(position)));
            finish();
        });
        familyAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            EventBus.getDefault().post(new EventMessage<>(5, familyAdapter.getData().get(position)));
            finish();
        });
        rvFamily.setLayoutManager(new LinearLayoutManager(this));
        rvFamily.setAdapter(familyAdapter);
        loadFamilyMembers();
    }

    /**
     * Added (4, 26) or unbound (25) members reload the list.
     */
    @Override
    protected void onEventComing(EventMessage eventMessage) {
        // A null message is ignored, and any other code leaves the list as it is.
        if (eventMessage != null && (eventMessage.getCode() == 4 || eventMessage.getCode() == 25
                || eventMessage.getCode() == 26)) {
            loadFamilyMembers();
        }
    }

    @OnClick(R.id.iv_back)
    void onViewClicked() {
        finish();
    }

    private void loadFamilyMembers() {
        RetrofitManager.getInstance().createService(this, ApiService.class)
                .getFamilyMembers("api/v2/user/person/list/nmg")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<List<FamilyMemberBean>>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        if (isFinishing()) {
                            return;
                        }
                        ToastUtil.show(e.msg);
                    }

                    @Override
                    public void onSuccess(BaseResult<List<FamilyMemberBean>> result) {
                        if (isFinishing()) {
                            return;
                        }
                        // A non-zero code shows the server message and keeps the rows already
                        // shown.
                        if (result.getCode() != 0) {
                            ToastUtil.show(result.getMessage());
                            return;
                        }
                        // A null item is treated as an empty list, so the empty view appears
                        // instead of an exception.
                        List<FamilyMemberBean> members = result.getItem() == null ? new ArrayList<>() : result.getItem();
                        familyAdapter.setList(members);
                        tvFamilyEmpty.setVisibility(members.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Label of a relation code, the raw code when unknown.
     */
    static String relationLabel(String rel) {
        // A null code gives an empty label.
        if (rel == null) {
            return "";
        }
        switch (rel) {
            case "SELF":
                return "自己";
            case "HUSBAND":
                return "丈夫";
            case "WIFE":
                return "妻子";
            case "FATHER":
                return "爸爸";
            case "MOTHER":
                return "妈妈";
            case "SON":
                return "儿子";
            case "DAUGHTER":
                return "女儿";
            case "GRANDFATHER":
                return "爷爷";
            case "GRANDMOTHER":
                return "奶奶";
            case "GRANTFATHER":
                return "外公";
            case "GRANTMOTHER":
                return "外婆";
            case "BROTHER":
                return "兄弟";
            case "SISTER":
                return "姐妹";
            case "OTHER":
                return "其他";
            default:
                // Any code not listed, including lower-case spellings, is shown unchanged, because
                // a switch on a String matches case-sensitively.
                return rel;
        }
    }

    /**
     * One row per member: name, relation, masked ID number, 待认证 for sta 1, 当前 for the shown
     * person, and 解绑 for everyone but the owner.
     */
    private class FamilyAdapter extends BaseQuickAdapter<FamilyMemberBean, BaseViewHolder> {

        /**
         * Rows are inflated from item_change_family, and the list passed in becomes the adapter's
         * data.
         */
        FamilyAdapter(List<FamilyMemberBean> data) {
            super(R.layout.item_change_family, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, FamilyMemberBean item) {
            String idCard = item.getIdc();
            // Numbers of 6 characters or fewer are shown unmasked. Longer ones keep the first 2
            // and last 4 characters with 12 asterisks between, so an 18-character number stays 18
            // long and a 10-character one grows to 18.
            if (!StringUtil.isEmpty(idCard) && idCard.length() > 6) {
                idCard = idCard.substring(0, 2) + "************" + idCard.substring(idCard.length() - 4);
            }
            // A null rid and a null relationId both become "", so a member with no rid is marked
            // current when no relationId was given.
            String rid = item.getRid() == null ? "" : item.getRid();
            String shown = relationId == null ? "" : relationId;
            holder.setText(R.id.tv_family_name, item.getRen());
            holder.setText(R.id.tv_family_type, relationLabel(item.getRel()));
            holder.setText(R.id.tv_family_idcard, idCard);
            holder.setGone(R.id.tv_family_state, item.getSta() != 1);
            holder.setGone(R.id.tv_family_current, !rid.equals(shown));
            // Only rows whose rel is exactly "SELF" lose 解绑; a member whose rel is null still gets
            // it.
            holder.setGone(R.id.tv_unbind, "SELF".equals(item.getRel()));
        }
    }
}
