/*
 * Lists hospitals grouped under medical-department section headers. The section library calls
 * convertHeader for header items and convert for hospital items. Headers get a title with their
 * hospital count and a department icon. Rows get a name, address, phone and hospital image. Both
 * icons are picked by exact string match on the display name, and only hospitals have a fallback
 * image. Four row views are registered for child clicks, so taps on them reach the adapter's
 * item-child click listener instead of the row click.
 */
package com.caldanor.nmg.adapter;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.KeySpecialityBean;
import com.caldanor.nmg.bean.MySection;

import java.util.List;

public class KeySpecialityAdapter extends BaseSectionQuickAdapter<MySection, BaseViewHolder> {

    /**
     * The library constructor takes the header layout first, so the caller's layoutResId becomes
     * the hospital row layout and sectionHeadResId becomes the header layout.
     */
    public KeySpecialityAdapter(int layoutResId, int sectionHeadResId, List data) {
        super(sectionHeadResId, layoutResId, data);
        // These ids are mixed from two R classes: tv_location and tv_phone from
        // com.caldanor.baotou.R, and iv_location and iv_phone from com.caldanor.nmg.R.
        addChildClickViewIds(com.caldanor.baotou.R.id.tv_location, R.id.iv_location, R.id.iv_phone, com.caldanor.baotou.R.id.tv_phone);
    }

    @Override
    protected void convertHeader(BaseViewHolder helper, MySection item) {
        // The title appends the hospital count: a header of 眼科 with getHospitalNum of 3 becomes
        // "眼科 (共3家)".
        helper.setText(R.id.tv_speciality_title,item.header + " (共"+item.getHospitalNum()+"家)");
        //为科室设置标志物
        if ("妇科".equals(item.header)){
            // The 28 department names map in listed order to ks01 through ks28. Because the
            // literal is the receiver of equals, a null header matches nothing without throwing.
            // An unmatched header sets no icon, so the view keeps whatever image it already had.
            helper.setImageResource(R.id.iv_speciality_icon,R.mipmap.ks01);
        } else if ("产科".equals(item.header)){
            helper.setImageResource(R.id.iv_speciality_icon,R.mipmap.ks02);
        } else if ("内分泌科".equals(item.header)){
            helper.setImageResource(R.id.iv_speciality_icon,R.mipmap.ks03);
        }else if ("心脏大血管外科".equals(item.header)){
            helper.setImageResource(R.id.iv_speciality_icon,R.mipmap.ks04);
        } else if ("耳鼻咽喉科".equals(item.header)){
            helper.setImageResource(R.id.iv_speciality_icon,R.mipmap.ks05);
        } else if ("眼科".equals(item.header)){
            helper.setImageResource(R.id.iv_speciality_icon,R.mipmap.ks06);
        } else if ("烧伤科".equals(item.header)){
            helper.setImageResource(R.id.iv_speciality_icon,R.mipmap.ks07);
        } else if ("疼痛科".equals(item.header)){
            helper.setImageResource(R.id.iv_speciality_icon,R.mipmap.ks08);
        } else if ("神经外科".equals(item.header)){
            helper.setImageResource(R.id.iv_speciality_icon,R.mipmap.ks09);
        } else if ("消化内科".equals(item.header)){
            helper.setImageResource(R.id.iv_speciality_icon,R.mipmap.ks10);
        } else if ("检验科".equals(item.header)){
            helper.setImageResource(R.id.iv_speciality_icon,R.mipmap.ks11);
        } else if ("病理科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks12);
        } else if ("心血管内科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks13);
        } else if ("血液内科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks14);
        } else if ("重症医学科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks15);
        } else if ("普通外科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks16);
        } else if ("急诊医学科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks17);
        } else if ("康复医学科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks18);
        } else if ("老年病科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks19);
        } else if ("神经内科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks20);
        } else if ("临床护理".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks21);
        } else if ("骨科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks22);
        } else if ("泌尿外科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks23);
        } else if ("肾病科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks24);
        } else if ("肿瘤科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks25);
        } else if ("皮肤科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks26);
        } else if ("职业病科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks27);
        } else if ("医学影像科".equals(item.header)) {
            helper.setImageResource(R.id.iv_speciality_icon, R.mipmap.ks28);
        }

    }

    @Override
    protected void convert(BaseViewHolder helper, MySection item) {
        // For non-header items, t carries the hospital bean that fills this row.
        KeySpecialityBean.FirstCategoriesBean.SecondCategoryListBean.HospitalListBean hospitalItem = item.t;
        // Name, address and phone are set on every bind, so a recycled row's text is fully
        // overwritten.
        helper.setText(R.id.tv_hospital_name, hospitalItem.getName());
        helper.setText(R.id.tv_hospital_addr, hospitalItem.getAddress());
        // tv_phone here, and tv_location below, come from com.caldanor.baotou.R rather than this
        // module's R.
        helper.setText(com.caldanor.baotou.R.id.tv_phone, hospitalItem.getTelephone());
        // 给每家医院设置一个图标
        switch (hospitalItem.getName()) {
            // The switch matches the hospital name exactly and throws on a null name. Image
            // numbers do not follow listing order: the twelfth listed name maps to hospital14 and
            // the thirteenth to hospital13.
            case "济南市中心医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital01);
                break;
            case "青岛大学附属医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital02);
                break;
            case "青岛眼科医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital03);
                break;
            case "山东大学第二医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital04);
                break;
            case "山东大学齐鲁医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital05);
                break;
            case "山东省立医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital06);
                break;
            case "山东省千佛山医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital07);
                break;
            case "山东省肿瘤医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital08);
                break;
            case "胜利油田中心医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital09);
                break;
            case "潍坊市人民医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital10);
                break;
            case "潍坊眼科医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital11);
                break;
            case "青岛开泰耳鼻喉头颈外科医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital14);
                break;
            case "济宁医学院附属医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital13);
                break;
            case "山东省皮肤病医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital15);
                break;
            case "山东省职业病医院":
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital16);
                break;
            // Any other name, including an empty one, falls back to hospital12, so every row gets
            // an image and a recycled row does not keep the previous hospital's picture.
            default:
                helper.setImageResource(R.id.iv_hospital, R.mipmap.hospital12);
                break;
        }
    }
}
