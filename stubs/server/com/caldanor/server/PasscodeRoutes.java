package com.caldanor.server;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The security passcode (安全口令, notes §4.5), all for the signed-in (h_token) user:
 * <ul>
 *   <li>{@code GET api/v2/user/auth/code/sms}: sends an SMS code to the user's own phone (VerifyCodeFragment pageType 6).</li>
 *   <li>{@code GET api/v2/user/auth/code/verify?mot=}: BaseResult&lt;Boolean&gt;; checks that code and marks it
 *       verified without consuming it, because SetHealthPwdFragment → VerifyPwdFragment sends it again as mobileCode.</li>
 *   <li>{@code POST api/v2/user/auth/code/update {authCode, mobileCode?}}: BaseResult&lt;Boolean&gt; (updateFlag);
 *       stores the passcode. A mobileCode must be the verified code of the user's phone and is consumed; without one
 *       (VerifyPwdFragment type 1, the passcode field of SetPasswordActivity) the session alone is enough.</li>
 *   <li>{@code POST api/v2/user/auth/code/check {authCode}}: BaseResult&lt;ResetHealthPwdBean&gt; (resetHealthPwd,
 *       CheckPasswordActivity); for the right passcode, a new authorisation {token, validTime "yyyy-MM-dd HH:mm"}.</li>
 * </ul>
 * ({@code api/v2/user/auth/code/have} is in {@link UserRoutes}.)
 */
final class PasscodeRoutes {

    /** How long an authorisation issued by check lets the app open the protected pages. */
    static final long AUTH_VALID_MILLIS = 30 * 60 * 1000L;

    private PasscodeRoutes() {
    }

    static void register(Router r) {
        r.route("api/v2/user/auth/code/sms", PasscodeRoutes::sendSms);
        r.route("api/v2/user/auth/code/verify", PasscodeRoutes::verify);
        r.route("api/v2/user/auth/code/update", PasscodeRoutes::update);
        r.route("api/v2/user/auth/code/check", PasscodeRoutes::check);
    }

    /** GET api/v2/user/auth/code/sms: raw BaseResult; the app shows the message and ignores item. */
    static Object sendSms(Request req) {
        Store.User u = req.requireUser();
        req.store().sendSms(u.mobile, Store.SMS_AUTH_CODE, null);
        return Json.ok("验证码发送成功", null);
    }

    /** GET api/v2/user/auth/code/verify?mot=: item true (never null on code 0); a wrong code is a business error. */
    static Object verify(Request req) {
        Store.User u = req.requireUser();
        String code = req.str("mot", "code", "smsCode", "mobileCode");
        if (code.isEmpty()) {
            throw BizException.fail("请输入验证码");
        }
        Store.SmsChallenge c = req.store().checkSms(null, u.mobile, code, false, Store.SMS_AUTH_CODE);
        c.verified = true;
        return Json.ok("验证成功", true);
    }

    /** POST api/v2/user/auth/code/update {authCode, mobileCode?}. */
    static Object update(Request req) {
        Store.User u = req.requireUser();
        String passcode = checkFormat(req.str("authCode"));
        String mobileCode = req.param("mobileCode");
        if (mobileCode != null) {
            Store.SmsChallenge c = req.store().checkSms(null, u.mobile, mobileCode, false, Store.SMS_AUTH_CODE);
            if (!c.verified) {
                throw BizException.fail("请先验证手机号");
            }
            c.used = true;
        }
        boolean had = u.healthPwd != null;
        req.store().setHealthPwd(u, passcode);
        return Json.ok(had ? "口令重置成功" : "安全口令设置成功", true);
    }

    /** POST api/v2/user/auth/code/check {authCode}: item {token, validTime}. */
    static Object check(Request req) {
        Store.User u = req.requireUser();
        String passcode = req.str("authCode");
        if (u.healthPwd == null) {
            throw BizException.fail("您还未设置安全口令");
        }
        if (passcode.isEmpty()) {
            throw BizException.fail("请输入安全口令");
        }
        if (!req.store().checkHealthPwd(u, passcode)) {
            throw BizException.fail("口令错误，请重新输入");
        }
        Store.HealthAuth a = req.store().issueHealthAuth(u, AUTH_VALID_MILLIS);
        String validTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(a.validUntil));
        return Json.ok("验证成功", Json.obj("token", a.token, "validTime", validTime));
    }

    /** Six digits, not all the same one (the app's AssetReader.isValidPassword). */
    private static String checkFormat(String passcode) {
        if (!passcode.matches("[0-9]{6}")) {
            throw BizException.fail("请输入6位数字口令");
        }
        if (passcode.chars().distinct().count() == 1) {
            throw BizException.fail("口令不允许为连续重复数字");
        }
        return passcode;
    }
}
