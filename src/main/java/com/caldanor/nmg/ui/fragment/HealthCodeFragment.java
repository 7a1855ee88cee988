/*
 * Shows a QR code built from the healthCode argument, together with the person's name, ID card and
 * relation type. Tapping the code zooms it over the whole container, and tapping the enlarged copy
 * shrinks it back. The runningAnimator field is shared by both animations, so starting one cancels
 * the other. A network call fetches the family list only to decide whether the switch-family entry
 * is visible; it runs in initView and again on three event message types. Clicks open the family
 * switcher, the ID card activity, or a bottom dialog whose two options each open
 * WebBrowserActivity.
 */
package com.caldanor.nmg.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.barcode.QrCodeEncoder;
import com.caldanor.core.base.BaseObserver;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.network.retrofit.RetrofitManager;
import com.caldanor.core.network.retrofit.exeception.ApiException;
import com.caldanor.core.util.DensityUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.api.ApiService;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.bean.FamilyMemberBean;
import com.caldanor.nmg.ui.activity.ChangeFamilyActivity;
import com.caldanor.nmg.ui.activity.FamilyIdcardAuthActivity;
import com.caldanor.nmg.ui.activity.WebBrowserActivity;
import com.caldanor.nmg.ui.dialogfragment.BottomSelectDialogFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class HealthCodeFragment extends BaseFragment {
    @BindView(R.id.tv_show_family)
    public TextView tvShowFamily;
    @BindView(R.id.tv_relation_type)
    public TextView tvRelationType;
    @BindView(R.id.iv_health_code)
    public ImageView ivHealthCode;
    @BindView(R.id.tv_show_name)
    public TextView tvShowName ;
    @BindView(R.id.tv_name)
    public TextView tvName;
    @BindView(R.id.tv_idcard)
    public TextView tvIdcard;
    @BindView(R.id.tv_add_family)
    public TextView tvAddFamily;
    @BindView(R.id.tv_health_info_apply)
    public TextView tvHealthInfoApply;
    /**
     * Its on-screen rectangle is the starting frame of the zoom, and it is faded out while the
     * enlarged copy is shown.
     */
    @BindView(R.id.rv_layout_bg)
    RelativeLayout rvLayoutBg;
    /**
     * Its visible rectangle is the end frame of the zoom, and its offset turns both rectangles
     * into container-relative coordinates.
     */
    @BindView(R.id.container)
    FrameLayout container;
    /**
     * A separate view that carries the enlarged QR drawable; it is hidden again when the shrink
     * animation ends or is cancelled.
     */
    @BindView(R.id.expanded_image)
    ImageView expandedImageView;

    private String healthCode;
    private String relationId;
    private String relationType;
    private String idCard;
    private String userName;
    /**
     * Holds the animation in progress. It is set right after start and cleared by that animation's
     * end or cancel listener, so each new animation can cancel the previous one.
     */
    private Animator runningAnimator;
    /**
     * Set at the end of initView from the platform's short animation time. It stays 0 if initView
     * returns early, but in that case no zoom listener is ever set.
     */
    private int animDuration;


    /**
     * Shows tvShowFamily only when the list has more than one member. A null list or a non-zero
     * code leaves the visibility unchanged, and a failure only shows a toast.
     */
    private void loadFamilyMembers() {
        RetrofitManager.getInstance().createService(context, ApiService.class)
                .getFamilyMembers("api/v2/user/person/list/nmg")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<BaseResult<List<FamilyMemberBean>>>() {
                    @Override
                    public void onFailure(ApiException e) {
                        ToastUtil.showShortToast(e.getMessage());
                    }

                    @Override
                    public void onSuccess(BaseResult<List<FamilyMemberBean>> baseResult) {
                        if (baseResult.getCode() == 0) {
                            List<FamilyMemberBean> familyDataList = baseResult.getItem();
                            if (familyDataList == null) return;
                            if (familyDataList.size() > 1) {
                                tvShowFamily.setVisibility(View.VISIBLE);
                            } else {
                                tvShowFamily.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    /**
     * Each value is stored as an argument under the key that initView reads back.
     */
    public static HealthCodeFragment newInstance(String relationId, String name,
                                                 String idCard, String relationType, String healthCode, int openType) {
        HealthCodeFragment fragment = new HealthCodeFragment();
        Bundle args = new Bundle();
        args.putString("relationId", relationId);
        args.putString("name", name);
        args.putString("idCard", idCard);
        args.putString("relationType", relationType);
        args.putString("healthCode", healthCode);
        args.putInt("openType", openType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_health_code;
    }

    private void playExpandAnimation(ImageView imageView, Drawable drawable) {
        //关闭正在执行的动画
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        //设置放大的图片
        expandedImageView.setImageDrawable(drawable);
        //起始和最终的图片位置和大小
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        //放大容器对象,获得位置为起始位置
        rvLayoutBg.getGlobalVisibleRect(startBounds);
        //放大的最终容器，全屏,获得位置为最终位置，并获得偏移位置
        container.getGlobalVisibleRect(finalBounds, globalOffset);
        //各自位置都减去偏移量，因为要做动画，偏移量属于固定位置
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        //起始的缩放比例
        float startScale;
        // The start frame is widened on its short side to match the final aspect ratio, so a
        // uniform scale fits it. Example: start 400x300, final 1000x1500; 0.667 is not greater
        // than 1.333, so the else branch runs. startScale = 400/1000 = 0.4 and startHeight =
        // 0.4*1500 = 600, so top moves up by 150 and bottom moves down by 150, giving 400x600.
        if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            //如果最终图片的宽高比大于原视图的宽高比，那么应该调整起始位置的左右边界，使之居中显示
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            //否则调整起始位置的上下边界，使之居中显示
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }
        //隐藏原视图，显示放大的图片
        rvLayoutBg.setAlpha(0f);
        expandedImageView.setVisibility(View.VISIBLE);

        //设置放大图片的缩放原点为左上角
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);

        //设置动画参数
        AnimatorSet set = new AnimatorSet();
        // X, Y and both scales run together, from the adjusted start frame to the full container
        // at scale 1.
        set.play(ObjectAnimator.ofFloat(expandedImageView, View.X,
                startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f));
        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                runningAnimator = null;
            }
        });
        set.start();
        // Stored after start so that a tap on the enlarged image can cancel this set.
        runningAnimator = set;

        //设置点击收回
        final float startScaleFinal = startScale;
        expandedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (runningAnimator != null) {
                    runningAnimator.cancel();
                }
                AnimatorSet set = new AnimatorSet();
                // Single-value ofFloat animates from the current value, so a tap during expansion
                // shrinks smoothly from wherever the image has reached.
                set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScaleFinal));
                set.setDuration(animDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Both end and cancel restore the card and hide the copy, so the screen is
                        // never left with the card invisible.
                        rvLayoutBg.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        runningAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        rvLayoutBg.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        runningAnimator = null;
                    }
                });
                set.start();
                runningAnimator = set;
            }
        });

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            relationId = bundle.getString("relationId");
            userName = bundle.getString("name");
            idCard = bundle.getString("idCard");
            relationType = bundle.getString("relationType");
            healthCode = bundle.getString("healthCode");
        }

        // Asynchronous; the switch-family entry updates only when the reply arrives, after the
        // views below are already filled.
        loadFamilyMembers();
        tvName.setText(userName);
        tvIdcard.setText(idCard);
        tvShowName.setText(userName);
        tvRelationType.setText(relationType);
        // The code is rendered at 1000x1000 in black. A null bitmap returns early, leaving the
        // image empty with no zoom listener and animDuration at 0.
        Bitmap qrCodeBitmap = QrCodeEncoder.createQrCode(healthCode,1000,1000, Color.BLACK);
        if(qrCodeBitmap == null) return ;
        ImageLoader.loadBitmap(context, qrCodeBitmap, ivHealthCode, DensityUtil.dp2px(750),DensityUtil.dp2px(750));
        //健康码放大
        ivHealthCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playExpandAnimation(ivHealthCode, ivHealthCode.getDrawable());
            }
        });
        //获取动画时间
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

    }

    @OnClick({R.id.tv_show_family, R.id.tv_add_family, R.id.tv_health_info_apply})
    public void viewClick(View v) {
        switch (v.getId()) {
            case R.id.tv_show_family://显示切换家人
                // Passes the current relationId and relationType along with the fixed value 2.
                ChangeFamilyActivity.start(context, 2, relationId, relationType);
                break;
            case R.id.tv_add_family:
                Intent intent = new Intent(context, FamilyIdcardAuthActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_health_info_apply:
                // Bottom dialog with two options, each opening WebBrowserActivity on a fixed page
                // with enableTitle false; cancelling does nothing.
                BottomSelectDialogFragment.Builder builder = BottomSelectDialogFragment.newBuilder();
                builder.setFirstOption("新冠肺炎健康信息申报");
                builder.setSecondOption("鼠疫防控健康信息申报");
                builder.setOnSelectListener(new BottomSelectDialogFragment.OnSelectListener() {
                    @Override
                    public void onFirstSelected() {
                        Bundle arguments = new Bundle();
                        arguments.putString("url", "https://www.health-portal.example/pass-v2/index.html#/code/apply?from=ihealth");
                        arguments.putBoolean("enableTitle", false);
                        openActivity(WebBrowserActivity.class, arguments);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSecondSelected() {
                        Bundle arguments = new Bundle();
                        arguments.putString("url", "https://www.health-portal.example/pass-v2/#/plagueApply?from=ihealth");
                        arguments.putBoolean("enableTitle", false);
                        openActivity(WebBrowserActivity.class, arguments);
                    }
                });

                // Assumes the host context is a BaseActivity, since the dialog needs its support
                // fragment manager.
                builder.build().showDialog(((BaseActivity) context).getSupportFragmentManager());
                break;
        }
    }

    @Override
    protected void onMessageEvent(EventMessage message) {
        if (message == null) {
            return;
        }
        // Event types 4, 25 and 26 each refresh the family list, so the switch-family entry
        // follows membership changes.
        if (message.getType() == 4 ||
                message.getType() == 26
                || message.getType() == 25){
            loadFamilyMembers();
        }
    }

    /**
     * Only delegates to the base class; this fragment releases nothing of its own here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
