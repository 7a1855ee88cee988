/*
 * Displays one person's health code. newInstance packs every value into the arguments. initView
 * reads them back, turns the colour tag into one colour for both the result text and the QR image,
 * and encodes the healthCode string into a 1000 by 1000 QR bitmap. relationId and relationType are
 * kept in fields because the 切换家人 click needs them after initView has run.
 */
package com.caldanor.nmg.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.caldanor.core.barcode.QrCodeEncoder;
import com.caldanor.core.event.EventMessage;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.util.DensityUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.ui.activity.ChangeFamilyActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the health QR code of the person passed in the arguments drawn in the colour of its tag
 * (green, yellow or red), with the server's result and tips. 刷新 asks the host for the code again
 * (event 24); 切换家人 opens the family list.
 */
public class ColorHealthCodeFragment extends BaseFragment {
    @BindView(R.id.tv_name)
    TextView tvName;
    @BindView(R.id.tv_relation_type)
    TextView tvRelationType;
    @BindView(R.id.tv_idcard)
    TextView tvIdcard;
    @BindView(R.id.iv_health_code)
    ImageView ivHealthCode;
    @BindView(R.id.tv_code_res)
    TextView tvCodeRes;
    @BindView(R.id.tv_code_tips)
    TextView tvCodeTips;

    private String relationId;
    private String relationType;

    /**
     * All values travel as fragment arguments, like HealthCodeFragment's.
     */
    public static ColorHealthCodeFragment newInstance(String relationId, String name, String idCard,
                                                      String relationType, String healthCode, String colorTag,
                                                      String tips, String res, int openType) {
        ColorHealthCodeFragment fragment = new ColorHealthCodeFragment();
        Bundle args = new Bundle();
        args.putString("relationId", relationId);
        args.putString("name", name);
        args.putString("idCard", idCard);
        args.putString("relationType", relationType);
        args.putString("healthCode", healthCode);
        args.putString("colorTag", colorTag);
        args.putString("tips", tips);
        args.putString("res", res);
        args.putInt("openType", openType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_color_health_code;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments the views keep their layout text and both fields stay null, and the
        // family click then passes the nulls on.
        if (bundle == null) {
            return;
        }
        relationId = bundle.getString("relationId");
        relationType = bundle.getString("relationType");
        // One colour serves both the text and the code, so the two always match.
        int color = tagColor(bundle.getString("colorTag"));
        tvName.setText(bundle.getString("name"));
        tvRelationType.setText(relationType);
        tvIdcard.setText(bundle.getString("idCard"));
        tvCodeRes.setText(bundle.getString("res"));
        tvCodeRes.setTextColor(color);
        tvCodeTips.setText(bundle.getString("tips"));
        Bitmap qrCodeBitmap = QrCodeEncoder.createQrCode(bundle.getString("healthCode"), 1000, 1000, color);
        // A null bitmap leaves the image view as the layout set it.
        if (qrCodeBitmap != null) {
            // The bitmap is loaded into the view at a requested size of dp2px(750) in each
            // direction.
            ImageLoader.loadBitmap(context, qrCodeBitmap, ivHealthCode, DensityUtil.dp2px(750), DensityUtil.dp2px(750));
        }
    }

    /**
     * green, yellow and red give their colours; any other tag draws black.
     */
    private static int tagColor(String colorTag) {
        // The literal comes first, so a null tag simply falls through; the match is
        // case-sensitive, so "Green" draws black.
        if ("green".equals(colorTag)) {
            return Color.parseColor("#2BA24C");
        } else if ("yellow".equals(colorTag)) {
            return Color.parseColor("#F7B500");
        } else if ("red".equals(colorTag)) {
            return Color.parseColor("#E02020");
        }
        return Color.BLACK;
    }

    @OnClick({R.id.tv_show_family, R.id.tv_refresh})
    public void viewClick(View v) {
        switch (v.getId()) {
            case R.id.tv_show_family:
                // Passes the fields read in initView.
                ChangeFamilyActivity.start(context, 2, relationId, relationType);
                break;
            case R.id.tv_refresh:
                // This fragment has no code that redraws it; its views are filled only in initView
                // from the arguments.
                EventBus.getDefault().post(new EventMessage<>(24));
                break;
        }
    }
}
