package com.caldanor.server;

import com.google.gson.JsonObject;

/**
 * Session and signed-in user info (notes §4.2, §4.4, §4.5):
 * <ul>
 *   <li>{@code sso_authenticate/api/v1/auth/token/{token}}: LoginBean, 0 if the session token is valid, -1 if not.</li>
 *   <li>{@code api/v2/user/token/auth}: LoginBean of the h_token user; 103 when a user without password signed in by SMS
 *       (VerifyCodeFragment then opens SetPwdFragment).</li>
 *   <li>{@code api/v2/user/auth/code/have}: BaseResult&lt;Boolean&gt;, has the user a security passcode.</li>
 *   <li>{@code api/v2/user/real/info}: BaseResult&lt;UserAuthInfoBean&gt; {mobile, realName, idCard, authStatus "TRUE"/"FALSE"}.</li>
 *   <li>{@code user_service/api/v1/real/auth/user}: AuthenticationBean, real-name authentication of the h_token user.</li>
 * </ul>
 */
final class UserRoutes {

    private UserRoutes() {
    }

    static void register(Router r) {
        r.prefix("sso_authenticate/api/v1/auth/token/", UserRoutes::ssoToken);
        r.route("api/v2/user/token/auth", UserRoutes::tokenAuth);
        r.route("api/v2/user/auth/code/have", UserRoutes::hasPasscode);
        r.route("api/v2/user/real/info", UserRoutes::realInfo);
        r.route("user_service/api/v1/real/auth/user", UserRoutes::realAuth);
    }

    /**
     * LoginBean.item as the callers read it: hashCode (MainActivity.fetchLoginInfo), detail.ifWechat (SetActivity,
     * UnBindWechatActivity), plus the user id, token, mobile and real-name state the missing LoginUtil.saveLoginInfo
     * needs to fill ownuserid/userid, ownusermobile, isrealauth, ifFaceUser and userifwechat.
     */
    static JsonObject loginItem(Store.User u, Store.Session s) {
        JsonObject detail = Json.obj(
                "ifWechat", u.wxOpenid != null,
                "mobile", u.mobile,
                "realName", nz(u.realName),
                "idCard", nz(u.idCard),
                "realAuth", u.realAuthed(),
                "faceUser", u.faceUser);
        return Json.obj(
                "userId", u.id,
                "hashCode", u.hashCode,
                "token", s.token,
                "detail", detail);
    }

    /** GET sso_authenticate/api/v1/auth/token/{token}: the token is the path remainder (URL-decoded). */
    static Object ssoToken(Request req) {
        Store.Session s = req.store().session(req.rest());
        Store.User u = s == null ? null : req.store().user(s.userId);
        if (u == null) {
            throw BizException.notLoggedIn();
        }
        return Json.ok("登录成功", loginItem(u, s));
    }

    /** POST api/v2/user/token/auth (empty body): the session user's LoginBean. */
    static Object tokenAuth(Request req) {
        Store.Session s = req.session();
        Store.User u = s == null ? null : req.store().user(s.userId);
        if (u == null) {
            throw BizException.notLoggedIn();
        }
        if (u.passwordHash == null && Store.ORIGIN_SMS.equals(s.origin)) {
            // VerifyCodeFragment.loginAndRoute: 103 → SetPwdFragment (the new user must set a password first)
            return Json.result(103, "请设置登录密码", loginItem(u, s));
        }
        return Json.ok("登录成功", loginItem(u, s));
    }

    /** GET api/v2/user/auth/code/have: item true/false (never null on code 0). */
    static Object hasPasscode(Request req) {
        Store.User u = req.requireUser();
        return Json.ok("", u.healthPwd != null);
    }

    /** POST api/v2/user/real/info (empty body). */
    static Object realInfo(Request req) {
        Store.User u = req.requireUser();
        return Json.ok("", Json.obj(
                "mobile", u.mobile,
                "realName", nz(u.realName),
                "idCard", nz(u.idCard),
                "authStatus", u.realAuthed() ? "TRUE" : "FALSE"));
    }

    /**
     * POST user_service/api/v1/real/auth/user {realName,idCard,mobile,userId,bankCard}. The user is the session user
     * (the app's mobile/userId fields are often empty, notes §3.4); bankCard is ignored.
     */
    static Object realAuth(Request req) {
        Store.User u = req.requireUser();
        String realName = req.str("realName", "name");
        String idCard = IdCard.normalize(req.param("idCard", "idcard"));
        if (realName.isEmpty()) {
            throw BizException.fail("请输入真实姓名");
        }
        if (idCard.isEmpty()) {
            throw BizException.fail("请输入身份证号码");
        }
        if (!IdCard.isValid(idCard)) {
            throw BizException.fail("身份证号码不正确");
        }
        if (u.realAuthed()) {
            if (u.idCard.equalsIgnoreCase(idCard) && realName.equals(u.realName)) {
                return Json.ok("认证成功", Json.obj("realName", u.realName, "idCard", u.idCard));
            }
            throw BizException.fail("该账号已完成实名认证");
        }
        Store.User other = req.store().userByIdCard(idCard);
        if (other != null && other != u) {
            throw BizException.fail("该身份证号已被其他账号认证");
        }
        u.realName = realName;
        u.idCard = idCard;
        return Json.ok("认证成功", Json.obj("realName", u.realName, "idCard", u.idCard));
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }
}
