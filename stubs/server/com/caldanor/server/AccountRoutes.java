package com.caldanor.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Account settings, identity, family members, health cards and scan-to-authorise (notes §4.3, §4.4, §4.6-4.8),
 * all for the signed-in (h_token) user unless said otherwise:
 * <ul>
 *   <li>{@code GET api/v2/user/wx/info}: BaseResult&lt;WechatBindInfoBean&gt; {nam}; {@code GET api/v2/user/wx/client/bind?cd=}
 *       and {@code GET api/v2/user/wx/unbind}: raw BaseResult, item null.</li>
 *   <li>{@code GET api/v2/user/auth/refresh/<token>}: LoginBean of the session named by the last path segment
 *       (the h_token header when empty).</li>
 *   <li>{@code GET user_service/api/v1/real/auth/face/off/<userId>}: LoginBean; face login off.</li>
 *   <li>{@code GET api/v2/user/logout}: BaseBean; ends the session of the h_token header.</li>
 *   <li>{@code GET api/v2/user/real/user/off}: BaseResult&lt;Boolean&gt;; revokes the real-name identity and the
 *       security passcode.</li>
 *   <li>{@code GET api/v2/user/user/cancel?code=&codeToken=}: BaseResult&lt;Boolean&gt;; checks the CANCEL code, then
 *       removes the user, their sessions, WeChat binding, family members and cards.</li>
 *   <li>{@code GET user_service/api/v1/nation/list}: NationListBean {items:[{id,name}]}, the 56 ethnic groups.</li>
 *   <li>{@code POST user_service/api/v1/user/relation/add} (CustomBean JSON): CustomResultBean; a member over 14
 *       with a verified phone (RELATION code) is usable (sta 0), without one it waits for authentication (sta 1).</li>
 *   <li>{@code GET api/v2/user/person/list/nmg}: BaseResult&lt;List&lt;FamilyMemberBean&gt;&gt;, the owner (rel SELF, rid "")
 *       first; {@code GET api/v2/user/person/delete?rid=}: UnbindFamilyMemberBean.</li>
 *   <li>{@code POST api/v2/card/register} (headers relationId, cityCode, APPID, openType 1 or 2): BaseResult&lt;RegisterCardBean&gt;
 *       {eHealthCode, colrTag, tips, res}; one stable code per person and openType; colrTag from the latest
 *       declaration: none or older than {@link #DECLARATION_VALID_MILLIS} gives "gray".</li>
 *   <li>{@code GET api/v2/user/token/third/info?thc=} and {@code .../third/confirm?thc=}: ScanCodeBean {item:{ren,idc,rel,gen,nan}};
 *       thc arrives URL-encoded twice (the app encodes it before Retrofit does).</li>
 * </ul>
 * Test side (never called by the app): {@code GET /dev/third/request?requester=[&thc=IHEALTH-HIS-…]} makes a third-party request and
 * answers its QR text {@code {"thc":"IHEALTH-HIS-…"}}; {@code GET /dev/third/status?thc=} tells whether it was
 * confirmed; {@code GET /dev/declaration?mobile=&rid=&openType=&risk=green|yellow|red|black&ageMinutes=} records a
 * health declaration (made in the H5 pages in real life) for the user's own card (rid empty) or a member's;
 * {@code GET /dev/face?mobile=} enrols the user's face for face login (done by the face SDK in real life).
 */
final class AccountRoutes {

    /** A declaration gives its colour for one day; after that (or with none) the card is "gray". */
    static final long DECLARATION_VALID_MILLIS = 24L * 60 * 60 * 1000;
    /** A third-party request's QR is valid for five minutes. */
    static final long THIRD_REQUEST_VALID_MILLIS = 5L * 60 * 1000;

    /** The 56 ethnic groups, GB 3304 codes. */
    static final String[] NATIONS = {"汉族", "蒙古族", "回族", "藏族", "维吾尔族", "苗族", "彝族", "壮族", "布依族", "朝鲜族",
            "满族", "侗族", "瑶族", "白族", "土家族", "哈尼族", "哈萨克族", "傣族", "黎族", "傈僳族", "佤族", "畲族", "高山族",
            "拉祜族", "水族", "东乡族", "纳西族", "景颇族", "柯尔克孜族", "土族", "达斡尔族", "仫佬族", "羌族", "布朗族", "撒拉族",
            "毛南族", "仡佬族", "锡伯族", "阿昌族", "普米族", "塔吉克族", "怒族", "乌孜别克族", "俄罗斯族", "鄂温克族", "德昂族",
            "保安族", "裕固族", "京族", "塔塔尔族", "独龙族", "鄂伦春族", "赫哲族", "门巴族", "珞巴族", "基诺族"};

    /** Relations a member may have to the owner. */
    static final List<String> RELATIONS = Arrays.asList("HUSBAND", "WIFE", "FATHER", "MOTHER", "SON", "DAUGHTER",
            "GRANDFATHER", "GRANDMOTHER", "GRANTFATHER", "GRANTMOTHER", "BROTHER", "SISTER", "OTHER");

    static final List<String> RISKS = Arrays.asList("green", "yellow", "red", "black");

    /** The state of this area, held by {@link Store}. */
    static final class State {
        /** Family members by rid. */
        final Map<String, Person> persons = new LinkedHashMap<>();
        /** Health card code by person key and openType. */
        final Map<String, String> cards = new HashMap<>();
        /** Latest declaration by person key and openType. */
        final Map<String, Declaration> declarations = new HashMap<>();
        /** Third-party authorisation requests by thc. */
        final Map<String, ThirdRequest> thirdRequests = new HashMap<>();
        long nextRid = 100001L;
    }

    /** A family member of an account owner. sta 0 = usable, 1 = waits for authentication. */
    static final class Person {
        String rid;
        String ownerId;
        String relationType;
        String realName;
        String idCard;
        String gender;
        String birthday;
        String nationId;
        String address;
        String mobile;
        int sta;
    }

    static final class Declaration {
        String risk;
        long declaredAt;
    }

    static final class ThirdRequest {
        String thc;
        String requester;
        long expiresAt;
        String confirmedBy;
        long confirmedAt;
    }

    private AccountRoutes() {
    }

    static void register(Router r) {
        r.route("api/v2/user/wx/info", AccountRoutes::wxInfo);
        r.route("api/v2/user/wx/client/bind", AccountRoutes::wxBind);
        r.route("api/v2/user/wx/unbind", AccountRoutes::wxUnbind);
        r.prefix("api/v2/user/auth/refresh/", AccountRoutes::authRefresh);
        r.prefix("user_service/api/v1/real/auth/face/off/", AccountRoutes::faceOff);
        r.route("api/v2/user/logout", AccountRoutes::logout);
        r.route("api/v2/user/real/user/off", AccountRoutes::realOff);
        r.route("api/v2/user/user/cancel", AccountRoutes::cancelUser);
        r.route("user_service/api/v1/nation/list", AccountRoutes::nationList);
        r.route("user_service/api/v1/user/relation/add", AccountRoutes::relationAdd);
        r.route("api/v2/user/person/list/nmg", AccountRoutes::personList);
        r.route("api/v2/user/person/delete", AccountRoutes::personDelete);
        r.route("api/v2/card/register", AccountRoutes::cardRegister);
        r.route("api/v2/user/token/third/info", AccountRoutes::thirdInfo);
        r.route("api/v2/user/token/third/confirm", AccountRoutes::thirdConfirm);
        r.route("dev/third/request", AccountRoutes::devThirdRequest);
        r.route("dev/third/status", AccountRoutes::devThirdStatus);
        r.route("dev/declaration", AccountRoutes::devDeclaration);
        r.route("dev/face", AccountRoutes::devFace);
    }

    // ------------------------------------------------------------------ WeChat binding

    static Object wxInfo(Request req) {
        Store.User u = req.requireUser();
        if (u.wxOpenid == null) {
            throw BizException.fail("当前账号未绑定微信");
        }
        String nickname = req.store().wechatNickname(u.wxOpenid);
        return Json.ok("", Json.obj("nam", nickname == null ? "微信用户" : nickname));
    }

    /** GET api/v2/user/wx/client/bind?cd=: binds the WeChat identity of the auth code to the signed-in user. */
    static Object wxBind(Request req) {
        Store.User u = req.requireUser();
        String openid = LoginRoutes.openidFromCode(req.str("cd", "code"));
        Store store = req.store();
        Store.User bound = store.userByOpenid(openid);
        if (bound != null && bound != u) {
            throw BizException.fail("该微信已绑定其他账户");
        }
        if (u.wxOpenid != null && !u.wxOpenid.equals(openid)) {
            throw BizException.fail("当前账号已绑定其他微信，请先解绑");
        }
        store.bindWechat(u, openid);
        return Json.ok("绑定成功", null);
    }

    static Object wxUnbind(Request req) {
        Store.User u = req.requireUser();
        if (u.wxOpenid == null) {
            throw BizException.fail("当前账号未绑定微信");
        }
        req.store().unbindWechat(u);
        return Json.ok("解绑成功", null);
    }

    // ------------------------------------------------------------------ session and account

    /** GET api/v2/user/auth/refresh/&lt;token&gt;: the current LoginBean of that session (detail.ifWechat etc.). */
    static Object authRefresh(Request req) {
        String token = req.rest().trim();
        Store.Session s = req.store().session(token.isEmpty() ? req.token() : token);
        Store.User u = s == null ? null : req.store().user(s.userId);
        if (u == null) {
            throw BizException.notLoggedIn();
        }
        return Json.ok("", UserRoutes.loginItem(u, s));
    }

    /** GET user_service/api/v1/real/auth/face/off/&lt;userId&gt; (empty userId allowed: the session decides). */
    static Object faceOff(Request req) {
        Store.User u = req.requireUser();
        String userId = req.rest().replace("/", "").trim();
        if (!userId.isEmpty() && !userId.equals(u.id)) {
            throw BizException.fail("用户信息不一致");
        }
        u.faceUser = false;
        return Json.ok("已关闭人脸识别登录", UserRoutes.loginItem(u, req.session()));
    }

    /** GET api/v2/user/logout: ends the h_token session (an unknown or missing one is already ended). */
    static Object logout(Request req) {
        req.store().endSession(req.token());
        return Json.ok("退出成功", null);
    }

    /** GET api/v2/user/real/user/off: item true; the identity and the security passcode are cleared. */
    static Object realOff(Request req) {
        Store.User u = req.requireUser();
        if (!u.realAuthed()) {
            throw BizException.fail("您尚未完成实名认证");
        }
        u.realName = null;
        u.idCard = null;
        u.healthPwd = null;
        req.store().healthAuths.values().removeIf(a -> a.userId.equals(u.id));
        return Json.ok("撤销实名认证成功", true);
    }

    /** GET api/v2/user/user/cancel?code=&amp;codeToken=: item true once the account is gone. */
    static Object cancelUser(Request req) {
        Store.User u = req.requireUser();
        String code = req.str("code");
        if (code.isEmpty()) {
            throw BizException.fail("请输入验证码");
        }
        Store store = req.store();
        store.checkSms(req.str("codeToken", "token"), u.mobile, code, true, Store.SMS_CANCEL);
        State state = store.account;
        List<Person> owned = new ArrayList<>();
        for (Person p : state.persons.values()) {
            if (p.ownerId.equals(u.id)) {
                owned.add(p);
            }
        }
        for (Person p : owned) {
            state.persons.remove(p.rid);
            forget(state, p.rid);
        }
        forget(state, selfKey(u));
        store.removeUser(u);
        return Json.ok("账号已注销", true);
    }

    // ------------------------------------------------------------------ family members

    /** GET user_service/api/v1/nation/list: NationListBean uses "items", not "item". */
    static Object nationList(Request req) {
        JsonArray items = new JsonArray();
        for (int i = 0; i < NATIONS.length; i++) {
            items.add(Json.obj("id", nationId(i), "name", NATIONS[i]));
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("message", "");
        o.add("items", items);
        return o;
    }

    /** POST user_service/api/v1/user/relation/add {idCard,gender,realName,address,birthday,userId,nationId,relationType,mobile,code}. */
    static Object relationAdd(Request req) {
        Store.User u = req.requireUser();
        Store store = req.store();
        State state = store.account;
        String realName = req.str("realName");
        if (realName.isEmpty()) {
            throw BizException.fail("姓名不能为空");
        }
        String relationType = req.str("relationType").toUpperCase();
        if (!RELATIONS.contains(relationType)) {
            throw BizException.fail("请选择与本人的关系");
        }
        String idCard = IdCard.normalize(req.param("idCard"));
        if (idCard.isEmpty()) {
            throw BizException.fail("身份证号不能为空");
        }
        if (!IdCard.isValid(idCard)) {
            throw BizException.fail("身份证号码不正确");
        }
        if (idCard.equalsIgnoreCase(u.idCard)) {
            throw BizException.fail("不能将本人添加为家人");
        }
        for (Person p : state.persons.values()) {
            if (p.ownerId.equals(u.id) && p.idCard.equals(idCard)) {
                throw BizException.fail("该家人已添加");
            }
        }
        String nationId = req.str("nationId");
        if (!nationId.isEmpty() && nationName(nationId) == null) {
            throw BizException.fail("民族信息不正确");
        }
        LocalDate birth = IdCard.birthDate(idCard);
        int age = Period.between(birth, LocalDate.now()).getYears();
        String mobile = req.str("mobile");
        int sta = 0;
        if (age > 14) {
            if (mobile.isEmpty()) {
                // No phone verification of the member (ID-card entry): kept, but waits for authentication.
                sta = 1;
            } else {
                LoginRoutes.requireMobile(mobile);
                String code = req.str("code");
                if (code.isEmpty()) {
                    throw BizException.fail("请输入验证码");
                }
                Store.SmsChallenge c = store.checkSms(null, mobile, code, false, Store.SMS_RELATION);
                if (!u.id.equals(c.subject)) {
                    throw BizException.fail("验证码错误");
                }
                c.used = true;
            }
        }
        Person p = new Person();
        p.rid = "P" + state.nextRid++;
        p.ownerId = u.id;
        p.relationType = relationType;
        p.realName = realName;
        p.idCard = idCard;
        p.gender = IdCard.gender(idCard);
        p.birthday = idCard.substring(6, 14);
        p.nationId = nationId;
        p.address = req.str("address");
        p.mobile = mobile.isEmpty() ? null : mobile;
        p.sta = sta;
        state.persons.put(p.rid, p);
        String message = sta == 1 ? "添加成功，该家人完成认证后可申领健康码" : "添加成功";
        return Json.ok(message, Json.obj("rid", p.rid, "realName", p.realName, "idCard", p.idCard,
                "relationType", p.relationType, "gender", p.gender, "nationId", p.nationId, "address", p.address,
                "sta", p.sta));
    }

    /** GET api/v2/user/person/list/nmg: the owner (rid "", sta 1 until real-name verified), then the members. */
    static Object personList(Request req) {
        Store.User u = req.requireUser();
        JsonArray items = new JsonArray();
        items.add(Json.obj("rid", "", "ren", u.realAuthed() ? u.realName : u.mobile,
                "idc", UserRoutes.nz(u.idCard), "rel", "SELF", "sta", u.realAuthed() ? 0 : 1));
        for (Person p : req.store().account.persons.values()) {
            if (p.ownerId.equals(u.id)) {
                items.add(Json.obj("rid", p.rid, "ren", p.realName, "idc", p.idCard, "rel", p.relationType, "sta", p.sta));
            }
        }
        return Json.ok("", items);
    }

    /** GET api/v2/user/person/delete?rid=: unbinds one of the user's members (never the owner). */
    static Object personDelete(Request req) {
        Store.User u = req.requireUser();
        String rid = req.str("rid");
        if (rid.isEmpty()) {
            throw BizException.fail("不能解绑本人");
        }
        State state = req.store().account;
        Person p = state.persons.get(rid);
        if (p == null || !p.ownerId.equals(u.id)) {
            throw BizException.fail("该家人不存在");
        }
        state.persons.remove(rid);
        forget(state, rid);
        return Json.ok("解绑成功", null);
    }

    // ------------------------------------------------------------------ health card

    /** POST api/v2/card/register, headers relationId ("" = the owner), cityCode, APPID, openType (2 = plague, else 1). */
    static Object cardRegister(Request req) {
        Store.User u = req.requireUser();
        State state = req.store().account;
        String relationId = firstNonNull(req.header("relationId"), req.str("relationId")).trim();
        int openType = parseOpenType(firstNonNull(req.header("openType"), req.str("openType")));
        String key;
        if (relationId.isEmpty()) {
            if (!u.realAuthed()) {
                throw BizException.fail("请先完成实名认证");
            }
            key = selfKey(u);
        } else {
            Person p = state.persons.get(relationId);
            if (p == null || !p.ownerId.equals(u.id)) {
                throw BizException.fail("该家人不存在");
            }
            if (p.sta != 0) {
                throw BizException.fail("该家人尚未完成认证");
            }
            key = p.rid;
        }
        String cardKey = key + "|" + openType;
        String code = state.cards.computeIfAbsent(cardKey, k -> "EHC" + req.store().newToken(18));
        Declaration d = state.declarations.get(cardKey);
        String tag = d == null || System.currentTimeMillis() - d.declaredAt > DECLARATION_VALID_MILLIS ? "gray" : d.risk;
        return Json.ok("", Json.obj("eHealthCode", code, "colrTag", tag, "tips", tips(tag), "res", result(tag)));
    }

    private static String result(String tag) {
        switch (tag) {
            case "green":
                return "绿码";
            case "yellow":
                return "黄码";
            case "red":
                return "红码";
            case "gray":
                return "未申报";
            default:
                return "";
        }
    }

    private static String tips(String tag) {
        switch (tag) {
            case "green":
                return "健康申报正常，可正常通行";
            case "yellow":
                return "请配合做好健康监测";
            case "red":
                return "请立即联系所在社区，配合做好隔离观察";
            case "gray":
                return "您的健康信息申报已过期，请重新申报";
            default:
                return "";
        }
    }

    // ------------------------------------------------------------------ scan to authorise

    static Object thirdInfo(Request req) {
        Store.User u = req.requireUser();
        thirdRequest(req);
        return Json.ok("", u.realAuthed() ? selfItem(u) : null);
    }

    static Object thirdConfirm(Request req) {
        Store.User u = req.requireUser();
        ThirdRequest r = thirdRequest(req);
        if (!u.realAuthed()) {
            throw BizException.fail("请先完成实名认证");
        }
        if (r.confirmedBy != null) {
            throw BizException.fail("该授权码已使用");
        }
        r.confirmedBy = u.id;
        r.confirmedAt = System.currentTimeMillis();
        return Json.ok("授权成功", selfItem(u));
    }

    /** The request named by thc (URL-decoded once more), unexpired. */
    private static ThirdRequest thirdRequest(Request req) {
        String thc = Request.decode(req.str("thc")).trim();
        ThirdRequest r = req.store().account.thirdRequests.get(thc);
        if (r == null) {
            throw BizException.fail("授权码无效");
        }
        if (System.currentTimeMillis() > r.expiresAt) {
            throw BizException.fail("授权码已过期，请重新扫码");
        }
        return r;
    }

    private static JsonObject selfItem(Store.User u) {
        return Json.obj("ren", u.realName, "idc", u.idCard, "rel", "SELF", "gen", IdCard.gender(u.idCard), "nan", "");
    }

    // ------------------------------------------------------------------ test side

    static Object devThirdRequest(Request req) {
        String requester = req.str("requester");
        ThirdRequest r = new ThirdRequest();
        r.thc = req.str("thc").startsWith("IHEALTH-HIS-") ? req.str("thc") : "IHEALTH-HIS-" + req.store().newToken(12);
        r.requester = requester.isEmpty() ? "HIS" : requester;
        r.expiresAt = System.currentTimeMillis() + THIRD_REQUEST_VALID_MILLIS;
        req.store().account.thirdRequests.put(r.thc, r);
        return Json.obj("thc", r.thc, "requester", r.requester);
    }

    static Object devThirdStatus(Request req) {
        ThirdRequest r = req.store().account.thirdRequests.get(req.str("thc"));
        if (r == null) {
            throw new DevRoutes.DevError("unknown thc");
        }
        Store.User u = req.store().user(r.confirmedBy);
        return Json.obj("thc", r.thc, "confirmed", r.confirmedBy != null, "confirmedBy", u == null ? null : u.mobile);
    }

    /** GET /dev/face?mobile=: the user (created when new) has enrolled a face for face login, as the face SDK does. */
    static Object devFace(Request req) {
        req.store().userOrCreate(req.str("mobile")).faceUser = true;
        return Json.obj("ok", true);
    }

    static Object devDeclaration(Request req) {
        Store.User u = req.store().userByMobile(req.str("mobile"));
        if (u == null) {
            throw new DevRoutes.DevError("unknown mobile");
        }
        String rid = req.str("rid", "relationId");
        State state = req.store().account;
        if (!rid.isEmpty() && (state.persons.get(rid) == null || !state.persons.get(rid).ownerId.equals(u.id))) {
            throw new DevRoutes.DevError("unknown rid for this user");
        }
        String risk = req.str("risk").toLowerCase();
        if (!RISKS.contains(risk)) {
            throw new DevRoutes.DevError("risk must be one of " + RISKS);
        }
        Declaration d = new Declaration();
        d.risk = risk;
        d.declaredAt = System.currentTimeMillis() - DevRoutes.toInt(req.param("ageMinutes")) * 60_000L;
        int openType = parseOpenType(req.param("openType"));
        state.declarations.put((rid.isEmpty() ? selfKey(u) : rid) + "|" + openType, d);
        return Json.obj("ok", true);
    }

    // ------------------------------------------------------------------ helpers

    static String selfKey(Store.User u) {
        return "SELF:" + u.id;
    }

    /** Drops the cards and declarations of a person key. */
    private static void forget(State state, String key) {
        state.cards.keySet().removeIf(k -> k.startsWith(key + "|"));
        state.declarations.keySet().removeIf(k -> k.startsWith(key + "|"));
    }

    private static String nationId(int index) {
        return String.format("%02d", index + 1);
    }

    static String nationName(String id) {
        for (int i = 0; i < NATIONS.length; i++) {
            if (nationId(i).equals(id)) {
                return NATIONS[i];
            }
        }
        return null;
    }

    /** 2 (plague); anything else is the normal card, 1. */
    private static int parseOpenType(String s) {
        return s != null && s.trim().equals("2") ? 2 : 1;
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }
}
