/*
 * Routes home-screen entries, mall items and health-info items to their targets: an activity, a
 * bottom option sheet, a dialog, or WebBrowserActivity. The entry methods openEntrance,
 * openEntranceChecked, openHealthMallItem and openHealthyInfo return silently when
 * AssetReader.checkAccess(0) fails or the input is null or unusable. Link entries are then routed
 * by link type (NATIVE, DYNAMIC, NONE) and by app code. Shared state comes from KeyValueLogger:
 * login and auth flags, the selected area code, and a token with its expiry. Absent keys fall back
 * to defaults that send the user to login, authentication or set-password flows.
 * openAuthenticatedLink gates private pages behind a stored password flag and
 * isAuthenticationExpired.
 */
package com.caldanor.nmg.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.caldanor.core.barcode.ScanCameraActivity;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.core.util.ToastUtil;
import com.caldanor.nmg.MainActivity;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;
import com.caldanor.nmg.bean.AppEntranceBean;
import com.caldanor.nmg.bean.HealthMallItemBean;
import com.caldanor.nmg.bean.HealthyInfoListBean;
import com.caldanor.nmg.bean.LinkBean;
import com.caldanor.nmg.cloud.activity.CloudMainActivity;
import com.caldanor.nmg.ui.activity.AppointmentRegisterActivity;
import com.caldanor.nmg.ui.activity.CheckAuthenticationActivity;
import com.caldanor.nmg.ui.activity.CheckPasswordActivity;
import com.caldanor.nmg.ui.activity.CloudModelActivity;
import com.caldanor.nmg.ui.activity.CommonListActivity;
import com.caldanor.nmg.ui.activity.ConsultRegisterActivity;
import com.caldanor.nmg.ui.activity.ConsultRoomActivity;
import com.caldanor.nmg.ui.activity.FacePhoneLoginActivity;
import com.caldanor.nmg.ui.activity.HealthyInfoDetailActivity;
import com.caldanor.nmg.ui.activity.HospitalIntrodutionActivity;
import com.caldanor.nmg.ui.activity.HospitalPortfolioActivity;
import com.caldanor.nmg.ui.activity.KeySpecialitiesActivity;
import com.caldanor.nmg.ui.activity.SetPasswordActivity;
import com.caldanor.nmg.ui.activity.ShowCodeActivity;
import com.caldanor.nmg.ui.activity.WebBrowserActivity;
import com.caldanor.nmg.ui.dialogfragment.BottomSelectDialogFragment;
import com.caldanor.nmg.ui.dialogfragment.CommonDialogFragment;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 统一页面路由
 */
public class EntranceRouter {

    /**
     * Routes an entry with no login or auth gate; relationId is only handed to the register and
     * cloud-model screens. The guards run in order: access check, null bean, disabled bean,
     * missing link. A disabled entry therefore never reaches the analytics event.
     */
    public static void openEntrance(final Context context, AppEntranceBean bean, String relationId) {
        if (!AssetReader.checkAccess(0)) {
            return;
        }
        if (bean == null)
            return;
        if (!bean.isUse())
            return;
        LinkBean linkBean = bean.getLink();
        if (linkBean == null)
            return;
        // Resets the stored relationid to empty before any branch runs, including the NONE case
        // and app codes that match no branch.
        KeyValueLogger.put("relationid", "");
        // A NATIVE link logs an analytics event named by its app code, then matches that code
        // exactly and case-sensitively. An unmatched NATIVE code does nothing after the event.
        if ("NATIVE".equals(linkBean.getType())) {
            MobclickAgent.onEvent(context, linkBean.getAppCode());
            // YZSGL as a NATIVE code opens the register screen with relationId, unlike the
            // non-NATIVE YZSGL branch below, which opens the consult room.
            if ("YZSGH".equals(linkBean.getAppCode())) {
                ConsultRegisterActivity.start(context, relationId);
            } else if ("CZZX".equals(linkBean.getAppCode())) {
                // The five cloud-model codes differ only in the mode string handed to
                // CloudModelActivity ("first", "fever", "slow", "leaveHospital", "outpatient");
                // each also passes relationId and the entry title.
                CloudModelActivity.start(context, "first", relationId, bean.getTitle());
            } else if ("FRZX".equals(linkBean.getAppCode())) {
                CloudModelActivity.start(context, "fever", relationId, bean.getTitle());
            } else if ("MBYY".equals(linkBean.getAppCode())) {
                CloudModelActivity.start(context, "slow", relationId, bean.getTitle());
            } else if ("CYZFZ".equals(linkBean.getAppCode())) {
                CloudModelActivity.start(context, "leaveHospital", relationId, bean.getTitle());
            } else if ("MZJYHFZ".equals(linkBean.getAppCode())) {
                CloudModelActivity.start(context, "outpatient", relationId, bean.getTitle());
            } else if ("YSRK".equals(linkBean.getAppCode())) {
                // The option sheet is shown through a FragmentManager, so context is cast to
                // BaseActivity. Calling this branch with any other Context type throws
                // ClassCastException.
                BottomSelectDialogFragment.Builder builder1 = BottomSelectDialogFragment.create();
                builder1.setFirstOption("注册登记");
                builder1.setSecondOption("初诊签到");
                // In this listener, option1 and option3 show the same coming-soon toast and
                // option2 does nothing.
                builder1.setOptionListener(new BottomSelectDialogFragment.OptionListener() {
                    @Override
                    public void option1() {
                        ToastUtil.show("即将开放，敬请期待！");

                    }

                    @Override
                    public void option2() {
                    }

                    @Override
                    public void option3() {
                        ToastUtil.show("即将开放，敬请期待！");
                    }
                });
                builder1.build().show(((BaseActivity) context).getSupportFragmentManager());
            } else if ("JYFW".equals(linkBean.getAppCode())) {
                // JYFW and JHMY share one list screen and pass their own app code and the entry
                // title through.
                CommonListActivity.start(context, linkBean.getAppCode(), bean.getTitle());
            } else if ("JHMY".equals(linkBean.getAppCode())) {
                CommonListActivity.start(context, linkBean.getAppCode(), bean.getTitle());
            } else if ("XGFY".equals(linkBean.getAppCode())) {
                // In this sheet, option1 opens the declaration page with app code xgsb and open
                // type "1". option3 opens the health-code page only when the stored ifcorona flag
                // is true; otherwise it shows a prompt dialog.
                BottomSelectDialogFragment.Builder builder1 = BottomSelectDialogFragment.create();
                builder1.setFirstOption("申报健康信息");
                builder1.setSecondOption("出示健康码");
                builder1.setOptionListener(new BottomSelectDialogFragment.OptionListener() {
                    @Override
                    public void option1() {
                        openWebBrowser(context, "https://www.portal.example/nmg-pass-v2/index.html#/code/apply?from=ihealth", "", "xgsb", false, "NONE", "1");
                    }

                    @Override
                    public void option2() {
                    }

                    @Override
                    public void option3() {
                        // ifcorona is read with default false, so a missing key is treated as not
                        // declared. A stored value that is not a Boolean fails the cast.
                        if ((boolean) KeyValueLogger.get("ifcorona", false)) {
                            openWebBrowser(context, "https://www.portal.example/nmg-pass-v2/index.html#/code/healthCode?from=ihealth&openType=1", "", "xgzs", false, "NONE", "1");
                        } else {
                            CommonDialogFragment.Builder builder = CommonDialogFragment.create();
                            builder.setTitle("提示");
                            builder.setMessage("您未申报新冠肺炎防控健康信息，请先申报健康信息。");
                            builder.setPositiveText("确定");
                            builder.setPositiveColor(R.color.color_FB942D);
                            builder.setCancelable(true);
                            // The confirm button reopens the same declaration URL, app code and
                            // open type as option1, so declaring is the only way forward from the
                            // prompt.
                            builder.setPositiveListener(() -> openWebBrowser(context, "https://www.portal.example/nmg-pass-v2/index.html#/code/apply?from=ihealth", "", "xgsb", false, "NONE", "1"));
                            builder.build().show(context);
                        }
                    }
                });
                builder1.build().show(((BaseActivity) context).getSupportFragmentManager());
            } else if ("SYFK".equals(linkBean.getAppCode())) {
                //疫情防控
                BottomSelectDialogFragment.Builder builder1 = BottomSelectDialogFragment.create();
                // Same pattern as XGFY, with a third label, open type "2" and the stored ifplague
                // flag. Here option2 shows a not-open message and option3 carries the flag check.
                builder1.setFirstOption("申报健康信息");
                builder1.setSecondOption("出示健康码");
                builder1.setThirdOption("自毙动物/发热病人上报");
                builder1.setOptionListener(new BottomSelectDialogFragment.OptionListener() {
                    @Override
                    public void option1() {
                        openWebBrowser(context, "https://www.portal.example/nmg-pass-v2/#/plagueApply?from=ihealth", "", "shuyisb", false, "NONE", "2");
                    }

                    @Override
                    public void option2() {
                        ToastUtil.showMessage("此功能未开放", false);
                    }

                    @Override
                    public void option3() {
                        if ((boolean) KeyValueLogger.get("ifplague", false)) {
                            openWebBrowser(context, "https://www.portal.example/nmg-pass-v2/index.html#/code/healthCode?from=ihealth&openType=2", "", "sysb", false, "NONE", "2");
                        } else {
                            CommonDialogFragment.Builder builder = CommonDialogFragment.create();
                            builder.setTitle("提示");
                            builder.setMessage("您未申报鼠疫防控健康信息，请先申报健康信息。");
                            builder.setPositiveText("确定");
                            builder.setPositiveColor(R.color.color_FB942D);
                            builder.setCancelable(true);
                            builder.setPositiveListener(() -> openWebBrowser(context, "https://www.portal.example/nmg-pass-v2/#/plagueApply?from=ihealth", "", "shuyisb", false, "NONE", "2"));
                            builder.build().show(context);
                        }
                    }
                });
                builder1.build().show(((BaseActivity) context).getSupportFragmentManager());
            } else if ("YZSGL".equals(linkBean.getAppCode())) {
                // 会诊申请
                ConsultRoomActivity.start(context, KeyValueLogger.getValue("selectedAdressCode", "150100").toString(), bean.getTitle(), linkBean.getAppCode());
            } else if ("SYSJKM".equals(linkBean.getAppCode())) {
                // SYSJKM starts the scanner only when context is a ConsultRoomActivity, which
                // receives the result under request code 1000. From any other context nothing is
                // started.
                Intent intent = new Intent(context, ScanCameraActivity.class);
                if (context instanceof ConsultRoomActivity) {
                    ((ConsultRoomActivity) context).startActivityForResult(intent, 1000);
                }
            }
        } else if ("YZSGL".equals(linkBean.getAppCode())) {
            // 会诊申请
            ConsultRoomActivity.start(context, KeyValueLogger.getValue("selectedAdressCode", "150100").toString(), bean.getTitle(), linkBean.getAppCode());
        } else if ("DYNAMIC".equals(linkBean.getType())) {
            // Reached only for DYNAMIC links whose app code is not YZSGL, because the YZSGL check
            // on app code runs first for every non-NATIVE type. cszm and ymjz go through the
            // password-gated link; other DYNAMIC codes open forwardContent directly with the
            // link's own title and flags.
            if ("cszm".equals(linkBean.getAppCode()) || "ymjz".equals(linkBean.getAppCode())) {
                openAuthenticatedLink(bean, context);
            } else {
                openWebBrowser(context, linkBean.getForwardContent(), linkBean.getTitle(), linkBean.getAppCode(), linkBean.isShowTitle(), linkBean.getLinkType(), "");
            }
        } else if ("NONE".equals(linkBean.getType())) {
            // NONE shows coming soon. Any other type, including a null type, falls through with no
            // action, since the constant-first equals calls return false.
            ToastUtil.show("即将开放，敬请期待！");
        }
    }

    /**
     * Builds the same intent as openWebBrowser plus the isAddReferer extra. It starts the browser
     * for a result under request code 100, so the calling activity's onActivityResult receives it.
     * It takes a BaseActivity because a plain Context has no startActivityForResult.
     */
    public static void openWebBrowserForResult(BaseActivity context, String url, String title, String appCode, boolean showTitle, String linkType, String openType, boolean isPass) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        // With CLEAR_TOP, if a WebBrowserActivity is already in the task, the activities above it
        // are finished and that instance is brought forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 添加参数到 WebBrowserActivity
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("appCode", appCode);
        intent.putExtra("enableTitle", showTitle);
        intent.putExtra("linkType", linkType);
        intent.putExtra("openType", openType);
        intent.putExtra("isAddReferer", isPass);
        // 跳转
        context.startActivityForResult(intent, 100);
    }

    /**
     * Used by the web-bound branches in this class. Its extra keys match those written by
     * openWebBrowserForResult, so a rename must be made in both.
     */
    public static void openWebBrowser(Context context, String url, String title, String appCode, boolean showTitle, String linkType, String openType) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 添加参数到 WebBrowserActivity
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("appCode", appCode);
        intent.putExtra("enableTitle", showTitle);
        intent.putExtra("linkType", linkType);
        intent.putExtra("openType", openType);
        // 跳转
        context.startActivity(intent);
    }

    /**
     * Mall items open in the browser with empty title, app code, link type and open type. A link
     * that StringUtil.isEmpty rejects makes the call do nothing.
     */
    public static void openHealthMallItem(Context context, HealthMallItemBean bean) {
        if (!AssetReader.checkAccess(0)) {
            return;
        }
        if (bean == null)
            return;
        if (StringUtil.isEmpty(bean.getLnk()))
            return;
        // Local items hold a path relative to the portal base address, so the path is prefixed.
        // For example, a link of mall/item.html becomes the base address followed by
        // mall/item.html; a non-local link is used as it is.
        if (bean.isLocal()) {
            openWebBrowser(context, "https://www.portal.example/" + bean.getLnk(), "", "", false, "", "");
        } else {
            openWebBrowser(context, bean.getLnk(), "", "", false, "", "");
        }
    }

    /**
     * Gated variant of openEntrance. Passing includeIllegal as true lets entries whose isUse() is
     * false through. The login and auth checks run before the type branch, so a blocked user never
     * reaches the analytics event or a target screen.
     */
    public static void openEntranceChecked(final Context context, AppEntranceBean bean, boolean includeIllegal) {
        if (!AssetReader.checkAccess(0)) {
            return;
        }
        if (bean == null)
            return;
        if (!includeIllegal && !bean.isUse())
            return;
        LinkBean linkBean = bean.getLink();
        if (linkBean == null)
            return;

        // Resets relationid before the gates, so it is cleared even when routing stops at login or
        // auth. Login is checked first: a missing or false isrealogin opens FacePhoneLoginActivity
        // and returns.
        KeyValueLogger.put("relationid", "");
        //是否要求登录
        if (linkBean.isNeedLogin() && !((boolean) KeyValueLogger.get("isrealogin", false))) {
            //跳转登录页面
            launchActivity(context, FacePhoneLoginActivity.class, null);
            return;
        }
        //是否要求认证
        if (linkBean.isNeedAuth() && !(KeyValueLogger.get("authStatus", "").toString().equals("TRUE"))) {
            // authStatus must equal the exact string TRUE to pass. Among auth-gated codes, only
            // JKMSL is sent to CheckAuthenticationActivity; every other code gets an information
            // dialog.
            if ("JKMSL".equals(linkBean.getAppCode())) {
                launchActivity(context, CheckAuthenticationActivity.class, null);
                return;
            } else {
                CommonDialogFragment.Builder builder = CommonDialogFragment.create();
                builder.setTitle("提示");
                builder.setMessage("您还未申领健康码，请先申领健康码。");
                builder.setPositiveText("确定");
                builder.setPositiveColor(R.color.color_FB942D);
                builder.setCancelable(true);
                // The confirm listener is empty, so the dialog only informs; routing has already
                // stopped through the return below.
                builder.setPositiveListener(() -> {
                });
                builder.build().show(context);
                return;
            }
        }

        if ("NATIVE".equals(linkBean.getType())) {
            MobclickAgent.onEvent(context, linkBean.getAppCode());
            // WDJKM and JKMSL open the identical health-code URL with showBlack=true and with
            // empty app code and open type.
            if ("WDJKM".equals(linkBean.getAppCode())) {
                openWebBrowser(context, "https://www.portal.example/nmg-pass-v2/index.html#/code/healthCode?from=ihealth&openType=1&showBlack=true", "", "", false, "NONE", "");
            } else if ("zdzk".equals(linkBean.getAppCode())) {
                // 重点专科
                launchActivity(context, KeySpecialitiesActivity.class, null);
            } else if ("jkda".equals(linkBean.getAppCode())) {
                // jkda and jksc start MainActivity with an int extra named index, set to 2 and 3
                // respectively, rather than a separate screen.
                Bundle bundles = new Bundle();
                bundles.putInt("index", 2);
                launchActivity(context, MainActivity.class, bundles);
            } else if ("jksc".equals(linkBean.getAppCode())) {
                //健康商城
                Bundle bundles = new Bundle();
                bundles.putInt("index", 3);
                launchActivity(context, MainActivity.class, bundles);
            } else if ("dzsbk".equals(linkBean.getAppCode())) {
                //电子社保卡
                openSocialSecurityCard(context);
            } else if ("JKMGL".equals(linkBean.getAppCode())) {
                //健康码管理
                launchActivity(context, ShowCodeActivity.class, null);
            } else if ("LXKF".equals(linkBean.getAppCode())) {//联系客服
                // In the customer-service sheet, option1 toasts coming soon and option2 does
                // nothing. option3 opens the dialer with the service number filled in through
                // ACTION_DIAL, which needs no call permission.
                BottomSelectDialogFragment.Builder builder1 = BottomSelectDialogFragment.create();
                builder1.setFirstOption("留言");
                builder1.setSecondOption("客服电话：400-000-0000");
                builder1.setOptionListener(new BottomSelectDialogFragment.OptionListener() {
                    @Override
                    public void option1() {
                        //留言
                        ToastUtil.show("此功能即将开放，敬请期待");
                    }

                    @Override
                    public void option2() {
                    }

                    @Override
                    public void option3() {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // The tel: URI repeats the number shown in the sheet label, so the two
                        // must change together.
                        Uri data = Uri.parse("tel:" + "400-000-0000");
                        intent.setData(data);
                        context.startActivity(intent);
                    }
                });
                builder1.build().show(((BaseActivity) context).getSupportFragmentManager());

            } else if ("JKMSL".equals(linkBean.getAppCode())) {
                openWebBrowser(context, "https://www.portal.example/nmg-pass-v2/index.html#/code/healthCode?from=ihealth&openType=1&showBlack=true", "", "", false, "NONE", "");
            } else if ("YYGH".equals(linkBean.getAppCode())) {//预约挂号
                // Opens the appointment screen with a fixed 2 and the stored selectedAdressCode,
                // or the default code when none is stored.
                AppointmentRegisterActivity.start(context, 2, KeyValueLogger.getValue("selectedAdressCode", "150100").toString());
            } else if ("HOSPITAL_INFORMATION".equals(linkBean.getAppCode())) {
                // In the hospital sheet, option1 opens the introduction screen, option3 opens the
                // portfolio screen and option2 does nothing.
                BottomSelectDialogFragment.Builder builder1 = BottomSelectDialogFragment.create();
                builder1.setFirstOption("医院简介");
                builder1.setSecondOption("医院业务量");
                builder1.setOptionListener(new BottomSelectDialogFragment.OptionListener() {
                    @Override
                    public void option1() {
                        launchActivity(context, HospitalIntrodutionActivity.class, null);

                    }

                    @Override
                    public void option2() {
                    }

                    @Override
                    public void option3() {
                        launchActivity(context, HospitalPortfolioActivity.class, null);
                    }
                });
                builder1.build().show(((BaseActivity) context).getSupportFragmentManager());
            } else if ("ONLINE_CLINIC".equals(linkBean.getAppCode())) {//在线诊室
                launchActivity(context, CloudMainActivity.class, null);
            } else if ("CXFWJL".equals(linkBean.getAppCode())) {
                // CXFWJL, YQFK and JCJYCX all open ConsultRoomActivity with the stored area code,
                // the entry title and their own app code.
                ConsultRoomActivity.start(context, KeyValueLogger.getValue("selectedAdressCode", "150100").toString(), bean.getTitle(), linkBean.getAppCode());
            } else if ("YQFK".equals(linkBean.getAppCode())) {
                //疫情防控
                ConsultRoomActivity.start(context, KeyValueLogger.getValue("selectedAdressCode", "150100").toString(), bean.getTitle(), linkBean.getAppCode());
            } else if ("JCJYCX".equals(linkBean.getAppCode())) {
                //检查检验
                ConsultRoomActivity.start(context, KeyValueLogger.getValue("selectedAdressCode", "150100").toString(), bean.getTitle(), linkBean.getAppCode());
            }
        } else if ("DYNAMIC".equals(linkBean.getType())) {
            // Here a DYNAMIC JCJYCX link is also password-gated; in openEntrance the same link
            // would open in the browser directly.
            if ("cszm".equals(linkBean.getAppCode()) || "ymjz".equals(linkBean.getAppCode())) {
                openAuthenticatedLink(bean, context);
            } else if ("JCJYCX".equals(linkBean.getAppCode())) {//检查检验
                openAuthenticatedLink(bean, context);
            } else {
                openWebBrowser(context, linkBean.getForwardContent(), linkBean.getTitle(), linkBean.getAppCode(), linkBean.isShowTitle(), linkBean.getLinkType(), "");

            }
        } else if ("NONE".equals(linkBean.getType())) {
            ToastUtil.show("即将开放，敬请期待！");
        }
    }

    /**
     * Shared starter for screens that need no typed parameters. The bundle, when given, is copied
     * into the intent extras; null means no extras.
     */
    private static void launchActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /**
     * Unlike the other entry methods, the null check runs before the access check. CONTENT items
     * pass the id both as the key and as the content argument, while URL items pass getCou()
     * instead. getUpt() is passed in both cases, and any other source value, null included, does
     * nothing.
     */
    public static void openHealthyInfo(Context context, HealthyInfoListBean.ItemBean itemBean) {
        if (itemBean == null) {
            return;
        }
        if (!AssetReader.checkAccess(0)) {
            return;
        }
        String id = itemBean.getId();
        String sou = itemBean.getSou();
        if ("CONTENT".equals(sou)) {
            HealthyInfoDetailActivity.start(context, id, HealthyInfoDetailActivity.MODE_CONTENT, id, itemBean.getUpt());
        } else if ("URL".equals(sou)) {
            HealthyInfoDetailActivity.start(context, id, HealthyInfoDetailActivity.MODE_URL, itemBean.getCou(), itemBean.getUpt());
        }
    }

    private static void openSocialSecurityCard(Context context) {
        // Checks for the other app's package. If it is installed, the app is opened through a
        // custom-scheme link carrying a JSON payload; otherwise its download page opens in a
        // browser.
        boolean installed = AppInfoUtil.isAppInstalled(context, "com.caldanor.icity.icityapp");
        if (installed) {
            try {
                // Every payload value is a string, including id, level and the flag fields. The
                // keys and value types together form the payload sent to the other app.
                JSONObject json = new JSONObject();
                json.put("type", "app");
                json.put("id", "3315");
                json.put("isShare", "0");
                json.put("title", "电子社保卡");
                json.put("level", "2");
                json.put("isSupportShortcut", "0");
                json.put("isShowTopTitle", "1");
                json.put("url", "https://cards.example/apps/social-security-cards/index.html");
                json.put("code", "370100");

                // The JSON is URL-encoded as UTF-8 so its braces, quotes and non-ASCII title fit
                // in a single query parameter. JSON errors, encoding errors and a missing handler
                // for the scheme (ActivityNotFoundException) are all caught and only printed.
                String scheme = "icity://openwith?data=" + URLEncoder.encode(json.toString(), "utf-8");
                Intent intent = new Intent();
                intent.setData(Uri.parse(scheme));
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // ACTION_VIEW on an http URL opens a browser. If no app can handle it, the exception
            // is caught and a toast says no browser is installed.
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://download.example/h5.html");   //应用下载页面地址
                intent.setData(content_url);
                context.startActivity(intent);
            } catch (Exception e) {
                ToastUtil.show("未安装浏览器");
            }
        }
    }

    /**
     * Only the confirm button starts SetPasswordActivity; cancelling leaves routing ended with
     * nothing opened.
     */
    private static void showSetPasswordDialog(Context context) {
        CommonDialogFragment.Builder builder = CommonDialogFragment.create();
        builder.setTitle("设置安全口令？");
        builder.setMessage("为保证数据安全，请先验证账号并设置安全口令（用于今后查看隐私数据）。");
        builder.setNegativeText("取消");
        builder.setPositiveText("确定");
        builder.setPositiveListener(() -> {
            context.startActivity(new Intent(context, SetPasswordActivity.class));
        });
        builder.build().show(context);
    }

    /**
     * Builds the target URL, then decides by two stored values. With no password set, it shows the
     * set-password dialog; with a password and an expired token, it opens CheckPasswordActivity;
     * with a valid token, it opens the browser. It returns true only in that last case, and it
     * requires bean.getLink() to be non-null.
     */
    public static boolean openAuthenticatedLink(AppEntranceBean bean, Context context) {
        String data = KeyValueLogger.get("healthAuthenticationToken", "").toString();
        String relationId = "";
        String relationType = "SELF";
        String validTime = KeyValueLogger.get("authenticationTokenValide", "").toString();
        // Parameters are appended with &, so forwardContent must already carry a query string. For
        // example, page?x=1 becomes page?x=1&relationId=&relationType=SELF&validTime=…&authCode=…,
        // with relationId empty. The one-argument URLEncoder.encode uses the platform default
        // charset.
        String forwardContent = bean.getLink().getForwardContent() + "&relationId=" + relationId + "&relationType=" + relationType + "&validTime=" + URLEncoder.encode(validTime) + "&authCode=" + URLEncoder.encode(data);
        // isHealthPwd must hold a Boolean for the cast to unbox it; an absent key gives false and
        // leads to the set-password dialog.
        boolean hasPassword = (boolean) KeyValueLogger.get("isHealthPwd", false);
        //查看该用户是否设置了安全口令
        if (hasPassword) {
            //判断授权过期与否 弹出对应的框
            boolean flag = isAuthenticationExpired();
            // The entry bean is serialized to JSON under the key bean for the password screen, and
            // the browser is not opened on this path.
            if (flag) {
                Bundle bundle = new Bundle();
                bundle.putString("bean", JsonSpanUtil.toJson(bean));
                Intent intent = new Intent(context, CheckPasswordActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
                return false;
            } else {
                openWebBrowser(context, forwardContent, bean.getLink().getTitle(), bean.getLink().getAppCode(), bean.getLink().isShowTitle(), bean.getLink().getLinkType(), "");
                return true;
            }
        } else {
            //弹框询问该用户是否设置口令
            showSetPasswordDialog(context);
            return false;
        }
    }

    /**
     * Compares the current time with the stored expiry at minute precision, in the device's
     * default time zone. For example, an expiry of 10:30 parses to 10:30:00, so at 10:30:30 the
     * token counts as expired, while at 10:29 it does not. parse reads from the start of the
     * string, ignores any trailing text, and is lenient by default. The Boolean result is unboxed
     * by the caller.
     */
    private static Boolean isAuthenticationExpired() {
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = KeyValueLogger.get("authenticationTokenValide", "").toString();

        if (!StringUtil.isEmpty(time)) {
            try {
                if (date.after(df.parse(time))) {
                    return true;
                }
                return false;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        //时间为空或无法解析时视为已过期
        return true;
    }


}
