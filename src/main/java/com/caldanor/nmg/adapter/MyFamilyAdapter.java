/*
 * Fills one row per family member with name, ID card number, relation label and head image, gender
 * and nation field, and address. The bind step turns coded relation and gender strings into
 * Chinese display text through switch lookups. Null codes are first replaced with empty strings,
 * because a switch on a null String throws. The relation lookup also sets the head image, so a
 * row's label and picture are chosen together.
 */
package com.caldanor.nmg.adapter;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.CustomResultBean;

import java.util.List;

public class MyFamilyAdapter extends BaseQuickAdapter<CustomResultBean.ItemBean, BaseViewHolder> {
    public MyFamilyAdapter(int layoutId, @Nullable List<CustomResultBean.ItemBean> data) {
        super(layoutId, data);
    }

    /**
     * Maps a relation code to its Chinese label and, as a side effect, loads the matching head
     * image into iv_family_header. SELF and unknown codes load the default head, so a reused row
     * doesn't keep the previous person's. The argument must not be null, because a String switch
     * on null throws.
     */
    private String relationText(String relationType, BaseViewHolder helper) {
        String result;
        switch (relationType) {
            case "SELF":
                loadHeadImage(R.drawable.default_head, helper);
                result = "自己";
                break;
            case "HUSBAND":
                loadHeadImage(R.drawable.husband, helper);
                result = "丈夫";
                break;
            case "WIFE":
                loadHeadImage(R.drawable.wife, helper);
                result = "妻子";
                break;
            case "FATHER":
                loadHeadImage(R.drawable.husband, helper);
                result = "爸爸";
                break;
            case "MOTHER":
                loadHeadImage(R.drawable.wife, helper);
                result = "妈妈";
                break;
            case "SON":
                loadHeadImage(R.drawable.son, helper);
                result = "儿子";
                break;
            case "DAUGHTER":
                loadHeadImage(R.drawable.daughter, helper);
                result = "女儿";
                break;
            // GRANTFATHER/GRANTMOTHER and GRANDFATHER/GRANDMOTHER share the same two head images
            // but carry different labels: 外公/外婆 versus 爷爷/奶奶.
            case "GRANTFATHER":
                loadHeadImage(R.drawable.grantfather, helper);
                result = "外公";
                break;
            case "GRANTMOTHER":
                loadHeadImage(R.drawable.grantmother, helper);
                result = "外婆";
                break;
            case "GRANDFATHER":
                loadHeadImage(R.drawable.grantfather, helper);
                result = "爷爷";
                break;
            case "GRANDMOTHER":
                loadHeadImage(R.drawable.grantmother, helper);
                result = "奶奶";
                break;
            case "BROTHER":
                loadHeadImage(R.drawable.grantmother, helper);
                result = "兄弟";
                break;
            case "SISTER":
                loadHeadImage(R.drawable.grantmother, helper);
                result = "姐妹";
                break;
            case "OTHER":
                loadHeadImage(R.drawable.grantmother, helper);
                result = "其他";
                break;
            default:
                loadHeadImage(R.drawable.default_head, helper);
                result = "";
                break;
        }
        return result;
    }

    private void loadHeadImage(int drawableId, BaseViewHolder helper) {
        // Every relation case loads its head image through here, and default_head is passed to the
        // loader as an extra drawable argument.
        ImageLoader.loadImage(getContext(), drawableId, R.drawable.default_head, helper.getView(R.id.iv_family_header));
    }

    /**
     * Maps MALE and FEMALE to their one-character labels. Any other code, including the empty
     * string that convert substitutes for null, gives an empty label. A null argument would throw.
     */
    private String genderText(String gender) {
        switch (gender) {
            case "MALE":
                return "男";
            case "FEMALE":
                return "女";
            default:
                return "";
        }
    }

    /**
     * TextUtils.isEmpty treats both null and empty as missing, so either shows the not-filled
     * placeholder instead of a blank field.
     */
    private String displayTextOrDefault(String text) {
        return TextUtils.isEmpty(text) ? "未填写" : text;
    }

    @Override
    protected void convert(BaseViewHolder helper, CustomResultBean.ItemBean item) {
        helper.setText(R.id.tv_family_name, item.getRealName());
        helper.setText(R.id.tv_family_idcard, item.getIdCard());
        // relationText must run during this bind because it also sets this row's head image. A
        // null relation becomes an empty string, which hits the default case and shows
        // default_head with no label.
        helper.setText(R.id.tv_family_type, relationText(item.getRelationType() == null ? "" : item.getRelationType(), helper));
        // The text is the gender label, a " | " separator and the nation id. For example, MALE
        // with nation id 01 gives "男 | 01".
        helper.setText(R.id.tv_family_gender, genderText(item.getGender() != null ? item.getGender() : "") + " | " + item.getNationId());
        helper.setText(R.id.tv_family_addr, displayTextOrDefault(item.getAddress()));
    }

}
