package com.caldanor.server;

/**
 * Sign-in (notes §1.3, §4.1-4.3): SMS challenge, SMS and password CAS login, ticket → session exchange,
 * setting/resetting the login password, WeChat login/binding.
 *
 * <p>Chains:
 * <ul>
 *   <li>SMS: {@code sms/token/noAuth?mob=&typ=LOGIN} → {@code POST /api/v2/user/cas/login/sms} {code,mobile,service,token}
 *       → {st,cat} → {@code GET /api/v2/user/bn/login} (headers st, cat) → item = h_token → {@code token/auth}.</li>
 *   <li>Password: {@code POST api/v2/user/cas/login/pwd} {account,password,accessType,service} → {st,cat} → bn/login.</li>
 *   <li>Forgotten password: {@code sms/token/noAuth?typ=CHANGE_PASSWORD} → token → SetPwdFragment →
 *       {@code POST api/v2/user/password/set} {mobile,token,code,password} (ApiService.submitBoolean).</li>
 *   <li>WeChat: {@code wx/client/login?cd=} → 0 + token | 104; {@code wx/mobile?mobile=&code=} (SMS);
 *       {@code wx/register?mobile=&mCode=&code=} → token; the token is then checked with sso_authenticate.</li>
 * </ul>
 *
 * <p>WeChat auth codes: the app's WeChat stand-in returns an auth code it made for a WeChat user, in the format
 * {@code wxcode:<openid>:<random>}; the server takes the openid from the second field (the openid must not
 * contain ':'). {@code /dev/wx/code?openid=} or {@link ReplacementServer#issueWechatCode} make such codes.
 */
final class LoginRoutes {

    /** Path of the "set the login password" call (POST, ApiService.submitBoolean → BaseResult&lt;Boolean&gt;). */
    static final String SET_PASSWORD_PATH = "api/v2/user/password/set";

    private LoginRoutes() {
    }

    static void register(Router r) {
        r.route("api/v2/user/sms/token/noAuth", LoginRoutes::smsNoAuth);
        r.route("api/v2/user/cas/login/sms", LoginRoutes::casSmsLogin);
        r.route("api/v2/user/cas/login/pwd", LoginRoutes::casPwdLogin);
        r.route("api/v2/user/bn/login", LoginRoutes::bnLogin);
        r.route(SET_PASSWORD_PATH, LoginRoutes::setPassword);
        r.route("api/v2/user/wx/client/login", LoginRoutes::wxLogin);
        r.route("api/v2/user/wx/mobile", LoginRoutes::wxMobile);
        r.route("api/v2/user/wx/register", LoginRoutes::wxRegister);
    }

    // ------------------------------------------------------------------ SMS challenge

    /**
     * GET api/v2/user/sms/token/noAuth?mob=&typ=LOGIN|CHANGE_PASSWORD (getByMobile): raw BaseResult, item = the
     * challenge token (a String). LOGIN to an unknown mobile is fine (SMS login registers the user).
     */
    static Object smsNoAuth(Request req) {
        String mobile = requireMobile(req.str("mob", "mobile"));
        String type = req.str("typ", "type").toUpperCase();
        if (!Store.SMS_LOGIN.equals(type) && !Store.SMS_CHANGE_PASSWORD.equals(type)) {
            throw BizException.fail("短信类型不正确");
        }
        if (Store.SMS_CHANGE_PASSWORD.equals(type) && req.store().userByMobile(mobile) == null) {
            throw BizException.fail("该手机号未注册");
        }
        Store.SmsChallenge c = req.store().sendSms(mobile, type, null);
        return Json.ok("验证码发送成功", c.token);
    }

    // ------------------------------------------------------------------ CAS logins

    /**
     * POST /api/v2/user/cas/login/sms {code,mobile,service,token}: LoginCAData {item:{st,cat}}. The token may be
     * missing (org.json drops null values); then the latest LOGIN code of the mobile is checked. Creates the user
     * on the first SMS login.
     */
    static Object casSmsLogin(Request req) {
        String mobile = requireMobile(req.str("mobile", "mob", "account"));
        String code = req.str("code", "smsCode");
        if (code.isEmpty()) {
            throw BizException.fail("请输入验证码");
        }
        Store store = req.store();
        store.checkSms(req.str("token"), mobile, code, true, Store.SMS_LOGIN);
        Store.User u = store.userOrCreate(mobile);
        Store.Ticket t = store.issueTicket(u, Store.ORIGIN_SMS);
        return Json.ok("", Json.obj("st", t.st, "cat", t.cat));
    }

    /** POST api/v2/user/cas/login/pwd {account,password,accessType,service}: {st,cat}; 103 = mobile not registered. */
    static Object casPwdLogin(Request req) {
        String account = req.str("account", "mobile");
        String password = req.str("password", "pwd");
        if (account.isEmpty()) {
            throw BizException.fail("请输入手机号");
        }
        if (password.isEmpty()) {
            throw BizException.fail("请输入密码");
        }
        Store store = req.store();
        Store.User u = store.userByMobile(account);
        if (u == null) {
            throw new BizException(103, "该手机号未注册");
        }
        if (u.passwordHash == null) {
            throw BizException.fail("该账号尚未设置密码，请使用验证码登录");
        }
        if (!store.checkPassword(u, password)) {
            throw BizException.fail("密码错误");
        }
        Store.Ticket t = store.issueTicket(u, Store.ORIGIN_PWD);
        return Json.ok("", Json.obj("st", t.st, "cat", t.cat));
    }

    /**
     * GET /api/v2/user/bn/login?service= with headers st, cat (queryService): BaseResult&lt;String&gt; item = new session
     * token. The app stores item without checking code, so a failure carries item null. Tickets are one-time.
     */
    static Object bnLogin(Request req) {
        String st = firstNonEmpty(req.header("st"), req.str("st"));
        String cat = firstNonEmpty(req.header("cat"), req.str("cat"));
        Store store = req.store();
        Store.Ticket t = store.ticket(st);
        Store.User u = t == null ? null : store.user(t.userId);
        if (u == null || t.used || !t.cat.equals(cat)) {
            throw BizException.fail("登录凭证无效，请重新登录");
        }
        t.used = true;
        return Json.ok("登录成功", store.createSession(u, t.origin).token);
    }

    // ------------------------------------------------------------------ login password

    /**
     * POST api/v2/user/password/set (ApiService.submitBoolean → BaseResult&lt;Boolean&gt;), body
     * {@code {"mobile":…,"token":…,"code":…,"password":…}}:
     * <ul>
     *   <li>with a token (forgotten password, VerifyCodeFragment types 1/3): the SMS challenge named by the token
     *       (purpose CHANGE_PASSWORD, or CHANGE from sms/token/change) and its code identify the user; consumed.</li>
     *   <li>without a token (first password after token/auth answered 103): the h_token session user, only while
     *       the user has no password yet.</li>
     * </ul>
     * item true on success.
     */
    static Object setPassword(Request req) {
        String password = req.str("password", "pwd", "newPassword");
        if (password.length() < 6 || password.length() > 20 || password.matches(".*\\s.*")) {
            throw BizException.fail("密码须为6-20位，且不能包含空格");
        }
        Store store = req.store();
        String token = req.str("token", "codeToken");
        Store.User u;
        if (!token.isEmpty()) {
            String code = req.str("code", "smsCode", "mobileCode");
            if (code.isEmpty()) {
                throw BizException.fail("请输入验证码");
            }
            Store.SmsChallenge c = store.checkSms(token, req.str("mobile", "account", "phone"), code, false,
                    Store.SMS_CHANGE_PASSWORD, Store.SMS_CHANGE);
            u = store.userByMobile(c.mobile);
            if (u == null) {
                throw BizException.fail("该手机号未注册");
            }
            c.used = true;
        } else {
            u = req.requireUser();
            if (u.passwordHash != null) {
                throw BizException.fail("密码已设置，如需修改请通过短信验证码重置");
            }
        }
        store.setPassword(u, password);
        return Json.ok("密码设置成功", true);
    }

    // ------------------------------------------------------------------ WeChat

    /** GET api/v2/user/wx/client/login?cd=: 0 + item = session token when bound, 104 when not. */
    static Object wxLogin(Request req) {
        String openid = openidFromCode(req.str("cd", "code"));
        Store store = req.store();
        Store.User u = store.userByOpenid(openid);
        if (u == null) {
            throw new BizException(104, "该微信未绑定账户，请先绑定！");
        }
        return Json.ok("登录成功", store.createSession(u, Store.ORIGIN_WECHAT).token);
    }

    /** GET api/v2/user/wx/mobile?mobile=&code=<wx code>: sends the binding SMS; raw BaseResult, item null. */
    static Object wxMobile(Request req) {
        String mobile = requireMobile(req.str("mobile", "mob"));
        String openid = openidFromCode(req.str("code", "cd"));
        Store store = req.store();
        checkBindable(store, mobile, openid);
        store.sendSms(mobile, Store.SMS_WX_BIND, openid);
        return Json.ok("验证码发送成功", null);
    }

    /**
     * GET api/v2/user/wx/register?mobile=&mCode=<sms>&code=<wx code>: checks the binding SMS, creates the user if
     * needed, binds the WeChat identity → BaseResult&lt;String&gt; item = session token.
     */
    static Object wxRegister(Request req) {
        String mobile = requireMobile(req.str("mobile", "mob"));
        String smsCode = req.str("mCode", "smsCode");
        String openid = openidFromCode(req.str("code", "cd"));
        if (smsCode.isEmpty()) {
            throw BizException.fail("请输入验证码");
        }
        Store store = req.store();
        checkBindable(store, mobile, openid);
        Store.SmsChallenge c = store.checkSms(null, mobile, smsCode, false, Store.SMS_WX_BIND);
        if (!openid.equals(c.subject)) {
            throw BizException.fail("验证码错误");
        }
        c.used = true;
        Store.User u = store.userOrCreate(mobile);
        store.bindWechat(u, openid);
        return Json.ok("绑定成功", store.createSession(u, Store.ORIGIN_WECHAT).token);
    }

    /** The openid may be bound to nobody or to this mobile's user; the mobile's user may have no other WeChat. */
    private static void checkBindable(Store store, String mobile, String openid) {
        Store.User bound = store.userByOpenid(openid);
        Store.User owner = store.userByMobile(mobile);
        if (bound != null && bound != owner) {
            throw BizException.fail("该微信已绑定其他账户");
        }
        if (owner != null && owner.wxOpenid != null && !owner.wxOpenid.equals(openid)) {
            throw BizException.fail("该手机号已绑定其他微信");
        }
    }

    /** Takes the openid out of a "wxcode:<openid>:<random>" auth code. */
    static String openidFromCode(String code) {
        String[] parts = code == null ? new String[0] : code.trim().split(":", 3);
        if (parts.length != 3 || !"wxcode".equals(parts[0]) || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw BizException.fail("微信授权失败，请重试");
        }
        return parts[1];
    }

    // ------------------------------------------------------------------ helpers

    static String requireMobile(String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw BizException.fail("请输入正确的手机号");
        }
        return mobile;
    }

    private static String firstNonEmpty(String a, String b) {
        return a != null && !a.trim().isEmpty() ? a.trim() : b;
    }
}
