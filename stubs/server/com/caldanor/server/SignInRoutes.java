package com.caldanor.server;

/**
 * The SMS sends of the sign-in screens' other page types (GetCodeFragment / VerifyCodeFragment, notes §1.3, §4.1,
 * §4.6) and the phone-number change they end in; all for the signed-in (h_token) user:
 * <ul>
 *   <li>{@code GET api/v2/user/sms/token/change}: raw BaseResult, item = challenge token (purpose CHANGE) for the
 *       user's own phone; VerifyCodeFragment type 3 → SetPwdFragment → {@code api/v2/user/password/set}.</li>
 *   <li>{@code POST api/v2/user/sms/token/cancel} (empty body): BaseResult&lt;String&gt;, item = challenge token
 *       (purpose CANCEL) for the user's own phone; VerifyCodeFragment type 7 hands code and token to the account
 *       cancellation.</li>
 *   <li>{@code GET user_service/api/v2/account/reset/sms/mobile/{m}}: code to the new phone m (purpose RESET_MOBILE,
 *       subject = user id); item null.</li>
 *   <li>{@code POST user_service/api/v1/account/mobile/modify {account, code, oldAccount}}: ChangePhoneBean
 *       {item:{account}}; checks that code and moves the user to the new phone.</li>
 *   <li>{@code GET user_service/api/v2/user/relation/sms/mobile/{m}}: code to a family member's phone m (purpose
 *       RELATION, subject = user id); item null. The family-member record that follows checks it.</li>
 * </ul>
 */
final class SignInRoutes {

    private SignInRoutes() {
    }

    static void register(Router r) {
        r.route("api/v2/user/sms/token/change", SignInRoutes::smsChange);
        r.route("api/v2/user/sms/token/cancel", SignInRoutes::smsCancel);
        r.prefix("user_service/api/v2/account/reset/sms/mobile/", SignInRoutes::smsNewMobile);
        r.route("user_service/api/v1/account/mobile/modify", SignInRoutes::modifyMobile);
        r.prefix("user_service/api/v2/user/relation/sms/mobile/", SignInRoutes::smsRelation);
    }

    /** GET api/v2/user/sms/token/change: item = token of the code sent to the user's own phone. */
    static Object smsChange(Request req) {
        Store.User u = req.requireUser();
        Store.SmsChallenge c = req.store().sendSms(u.mobile, Store.SMS_CHANGE, null);
        return Json.ok("验证码发送成功", c.token);
    }

    /** POST api/v2/user/sms/token/cancel: item = token of the code sent to the user's own phone (never empty). */
    static Object smsCancel(Request req) {
        Store.User u = req.requireUser();
        Store.SmsChallenge c = req.store().sendSms(u.mobile, Store.SMS_CANCEL, null);
        return Json.ok("验证码发送成功", c.token);
    }

    /** GET user_service/api/v2/account/reset/sms/mobile/{m}: the new phone must differ and be free. */
    static Object smsNewMobile(Request req) {
        Store.User u = req.requireUser();
        String mobile = LoginRoutes.requireMobile(pathMobile(req));
        checkNewMobile(req.store(), u, mobile);
        req.store().sendSms(mobile, Store.SMS_RESET_MOBILE, u.id);
        return Json.ok("验证码发送成功", null);
    }

    /** POST user_service/api/v1/account/mobile/modify {account, code, oldAccount}. */
    static Object modifyMobile(Request req) {
        Store.User u = req.requireUser();
        String mobile = LoginRoutes.requireMobile(req.str("account", "mobile"));
        String code = req.str("code", "smsCode");
        String oldAccount = req.str("oldAccount");
        if (!oldAccount.isEmpty() && !oldAccount.equals(u.mobile)) {
            throw BizException.fail("原手机号与当前登录账号不一致");
        }
        if (code.isEmpty()) {
            throw BizException.fail("请输入验证码");
        }
        Store store = req.store();
        checkNewMobile(store, u, mobile);
        Store.SmsChallenge c = store.checkSms(null, mobile, code, false, Store.SMS_RESET_MOBILE);
        if (!u.id.equals(c.subject)) {
            throw BizException.fail("验证码错误");
        }
        c.used = true;
        store.changeMobile(u, mobile);
        return Json.ok("手机号修改成功", Json.obj("account", u.mobile));
    }

    /** GET user_service/api/v2/user/relation/sms/mobile/{m}. */
    static Object smsRelation(Request req) {
        Store.User u = req.requireUser();
        String mobile = LoginRoutes.requireMobile(pathMobile(req));
        req.store().sendSms(mobile, Store.SMS_RELATION, u.id);
        return Json.ok("验证码发送成功", null);
    }

    private static void checkNewMobile(Store store, Store.User u, String mobile) {
        if (mobile.equals(u.mobile)) {
            throw BizException.fail("输入手机号与当前已绑定手机号相同，请重新输入");
        }
        if (store.userByMobile(mobile) != null) {
            throw BizException.fail("该手机号已注册其他账号");
        }
    }

    /** The mobile at the end of the path ("//{m}", an empty segment before it, is no mobile). */
    private static String pathMobile(Request req) {
        return req.rest().trim();
    }
}
