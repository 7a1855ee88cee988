package com.caldanor.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory state of one server instance: users, sessions, SMS challenges, CAS tickets, WeChat bindings and
 * published app versions. Whatever one call creates is what later calls see.
 *
 * <p>Not thread-safe by itself: the dispatcher (and the Java accessors of {@link ReplacementServer}) run every
 * request while holding this object's monitor.
 */
public final class Store {

    // SMS purposes
    public static final String SMS_LOGIN = "LOGIN";
    public static final String SMS_CHANGE_PASSWORD = "CHANGE_PASSWORD";
    /** Own phone, signed in ({@code api/v2/user/sms/token/change}, later work); also accepted for setting the password. */
    public static final String SMS_CHANGE = "CHANGE";
    /** Phone given while binding a WeChat identity ({@code api/v2/user/wx/mobile}); subject = openid. */
    public static final String SMS_WX_BIND = "WX_BIND";
    /** Own phone, signed in, before cancelling the account ({@code api/v2/user/sms/token/cancel}); item = token. */
    public static final String SMS_CANCEL = "CANCEL";
    /** New phone number of the signed-in user ({@code user_service/api/v2/account/reset/sms/mobile/{m}}); subject = user id. */
    public static final String SMS_RESET_MOBILE = "RESET_MOBILE";
    /** A family member's phone ({@code user_service/api/v2/user/relation/sms/mobile/{m}}); subject = user id. */
    public static final String SMS_RELATION = "RELATION";
    /** Own phone, signed in, before setting the security passcode ({@code api/v2/user/auth/code/sms}). */
    public static final String SMS_AUTH_CODE = "AUTH_CODE";

    // How a session was opened (token/auth answers 103 only to an SMS-login session of a user without password)
    public static final String ORIGIN_SMS = "SMS";
    public static final String ORIGIN_PWD = "PWD";
    public static final String ORIGIN_WECHAT = "WECHAT";

    /** A user, keyed by mobile (unique). */
    public static final class User {
        public final String id;
        public String mobile;
        /** SHA-256 of the login password, null until the user sets one. */
        public String passwordHash;
        /** Stable opaque per-user value the app stores as useridHashcode. */
        public final String hashCode;
        public String realName;
        public String idCard;
        /** SHA-256 of the security passcode (健康口令), null when none. */
        public String healthPwd;
        /** Bound WeChat openid, or null. */
        public String wxOpenid;
        public boolean faceUser;
        public final long createdAt;

        User(String id, String mobile, String hashCode, long createdAt) {
            this.id = id;
            this.mobile = mobile;
            this.hashCode = hashCode;
            this.createdAt = createdAt;
        }

        public boolean realAuthed() {
            return idCard != null && !idCard.isEmpty();
        }
    }

    /** A signed-in session: the h_token the app sends back. */
    public static final class Session {
        public final String token;
        public final String userId;
        public final String origin;
        public final long createdAt;

        Session(String token, String userId, String origin, long createdAt) {
            this.token = token;
            this.userId = userId;
            this.origin = origin;
            this.createdAt = createdAt;
        }
    }

    /** One SMS code "sent" to a mobile for a purpose; the token is what the app gets back in item. */
    public static final class SmsChallenge {
        public final String token;
        public final String mobile;
        public final String purpose;
        public final String code;
        /** Extra binding (e.g. the WeChat openid for WX_BIND), or null. */
        public final String subject;
        public final long sentAt;
        public boolean used;
        /** Checked right by a verify call that does not consume it (auth/code/verify). */
        public boolean verified;

        SmsChallenge(String token, String mobile, String purpose, String code, String subject, long sentAt) {
            this.token = token;
            this.mobile = mobile;
            this.purpose = purpose;
            this.code = code;
            this.subject = subject;
            this.sentAt = sentAt;
        }
    }

    /** A CAS service ticket (st) with its companion (cat), exchanged once for a session by bn/login. */
    public static final class Ticket {
        public final String st;
        public final String cat;
        public final String userId;
        public final String origin;
        public boolean used;

        Ticket(String st, String cat, String userId, String origin) {
            this.st = st;
            this.cat = cat;
            this.userId = userId;
            this.origin = origin;
        }
    }

    /** An authorisation to view private health data (the app's healthAuthenticationToken), valid until validUntil. */
    public static final class HealthAuth {
        public final String token;
        public final String userId;
        public final long validUntil;

        HealthAuth(String token, String userId, long validUntil) {
            this.token = token;
            this.userId = userId;
            this.validUntil = validUntil;
        }
    }

    /** A published app release; field names are those of the app's VersionBean.Version. */
    public static final class Version {
        public String id;
        public String appName;
        public String platform;
        public int versionCode;
        public String versionName;
        public String packagePath;
        public Object packageMd5;
        public String description;
        public boolean necessary;
        public int cacheCode;
        public String protocol;
        public String createTime;
        transient long seq;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByMobile = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, SmsChallenge> smsByToken = new HashMap<>();
    /** Latest challenge per mobile|purpose; older ones are superseded. */
    private final Map<String, SmsChallenge> latestSms = new HashMap<>();
    /** Latest challenge per mobile, any purpose (for /dev/sms). */
    private final Map<String, SmsChallenge> lastSmsByMobile = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    /** openid → user id. */
    private final Map<String, String> wxBindings = new HashMap<>();
    /** openid → WeChat nickname (set when a dev code is issued with one). */
    private final Map<String, String> wxNicknames = new HashMap<>();
    private final List<Version> versions = new ArrayList<>();
    /** The online clinic: its reference data and the users' registrations ({@link CloudRoutes}). */
    final CloudRoutes.State cloud = new CloudRoutes.State();
    /** Entrances of the module pages (AppEntranceBean objects), by module code (EntranceRoutes). */
    public final Map<String, List<com.google.gson.JsonObject>> entrances = EntranceRoutes.seed();
    /** Authorisations to view private health data, issued for the right passcode, by token. */
    public final Map<String, HealthAuth> healthAuths = new HashMap<>();
    /** Family members, health cards and declarations, third-party authorisation requests ({@link AccountRoutes}). */
    final AccountRoutes.State account = new AccountRoutes.State();
    /** Health articles, record modules, hospitals, doctors and national codes ({@link ContentRoutes}). */
    final ContentRoutes.State content = new ContentRoutes.State();
    private long nextUserId = 10000001L;
    private long nextVersionSeq = 1L;
    private long smsResendIntervalMillis = 60_000L;
    private boolean logSms;

    // ------------------------------------------------------------------ random values

    /** URL-safe random token ([A-Za-z0-9_-]). */
    public String newToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    public String newDigits(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ users

    public User user(String id) {
        return id == null ? null : usersById.get(id);
    }

    public User userByMobile(String mobile) {
        return mobile == null ? null : usersByMobile.get(mobile);
    }

    /** The user with this mobile, created when new (a first sign-in registers the phone). */
    public User userOrCreate(String mobile) {
        User u = userByMobile(mobile);
        return u == null ? createUser(mobile) : u;
    }

    public User createUser(String mobile) {
        User u = new User(String.valueOf(nextUserId++), mobile, randomHex(16), System.currentTimeMillis());
        usersById.put(u.id, u);
        usersByMobile.put(mobile, u);
        return u;
    }

    /** Moves the user to a new mobile (the caller checked that it is free). */
    public void changeMobile(User u, String mobile) {
        usersByMobile.remove(u.mobile);
        u.mobile = mobile;
        usersByMobile.put(mobile, u);
    }

    public User userByIdCard(String idCard) {
        for (User u : usersById.values()) {
            if (idCard.equalsIgnoreCase(u.idCard)) {
                return u;
            }
        }
        return null;
    }

    public void setPassword(User u, String password) {
        u.passwordHash = sha256(u.id + ":" + password);
    }

    public boolean checkPassword(User u, String password) {
        return u.passwordHash != null && u.passwordHash.equals(sha256(u.id + ":" + password));
    }

    // ------------------------------------------------------------------ sessions and tickets

    public Session session(String token) {
        return token == null || token.isEmpty() ? null : sessions.get(token);
    }

    public Session createSession(User u, String origin) {
        Session s = new Session(newToken(24), u.id, origin, System.currentTimeMillis());
        sessions.put(s.token, s);
        return s;
    }

    public Ticket issueTicket(User u, String origin) {
        Ticket t = new Ticket("ST-" + newToken(18), newToken(18), u.id, origin);
        tickets.put(t.st, t);
        return t;
    }

    public Ticket ticket(String st) {
        return st == null ? null : tickets.get(st);
    }

    // ------------------------------------------------------------------ SMS

    public void setSmsResendIntervalMillis(long millis) {
        this.smsResendIntervalMillis = Math.max(0, millis);
    }

    public void setLogSms(boolean logSms) {
        this.logSms = logSms;
    }

    /**
     * "Sends" a fresh random 6-digit code to mobile for purpose (stores it; readable through /dev/sms).
     * Refuses a resend for the same mobile and purpose within the resend interval (60 s; the app counts down 60 s).
     */
    public SmsChallenge sendSms(String mobile, String purpose, String subject) {
        long now = System.currentTimeMillis();
        SmsChallenge last = latestSms.get(key(mobile, purpose));
        if (last != null && !last.used && now - last.sentAt < smsResendIntervalMillis) {
            long wait = (smsResendIntervalMillis - (now - last.sentAt) + 999) / 1000;
            throw BizException.fail("验证码发送过于频繁，请" + wait + "秒后再试");
        }
        SmsChallenge c = new SmsChallenge(newToken(18), mobile, purpose, newDigits(6), subject, now);
        smsByToken.put(c.token, c);
        latestSms.put(key(mobile, purpose), c);
        lastSmsByMobile.put(mobile, c);
        if (logSms) {
            System.out.println("[sms] to " + mobile + " (" + purpose + "): " + c.code);
        }
        return c;
    }

    /** The last challenge sent to mobile (purpose null = any purpose), or null. */
    public SmsChallenge lastSms(String mobile, String purpose) {
        if (mobile == null) {
            return null;
        }
        return purpose == null || purpose.isEmpty() ? lastSmsByMobile.get(mobile) : latestSms.get(key(mobile, purpose));
    }

    /**
     * Checks a code against the challenge named by token (when non-empty) or else against the latest challenge
     * of (mobile, purposes[0]). The challenge must have one of the purposes, belong to mobile (when mobile is
     * non-empty), be the latest one sent for its mobile and purpose, and be unused. Consumes it when asked.
     */
    public SmsChallenge checkSms(String token, String mobile, String code, boolean consume, String... purposes) {
        boolean byToken = token != null && !token.isEmpty();
        SmsChallenge c = byToken ? smsByToken.get(token) : latestSms.get(key(mobile, purposes[0]));
        if (c == null) {
            throw BizException.fail(byToken ? "验证码已失效，请重新获取" : "请先获取验证码");
        }
        boolean purposeOk = false;
        for (String p : purposes) {
            purposeOk |= p.equals(c.purpose);
        }
        if (!purposeOk || (mobile != null && !mobile.isEmpty() && !mobile.equals(c.mobile))) {
            throw BizException.fail("验证码错误");
        }
        if (c.used || latestSms.get(key(c.mobile, c.purpose)) != c) {
            throw BizException.fail("验证码已失效，请重新获取");
        }
        if (code == null || !c.code.equals(code.trim())) {
            throw BizException.fail("验证码错误");
        }
        if (consume) {
            c.used = true;
        }
        return c;
    }

    private static String key(String mobile, String purpose) {
        return mobile + "|" + purpose;
    }

    // ------------------------------------------------------------------ security passcode

    public void setHealthPwd(User u, String passcode) {
        u.healthPwd = sha256(u.id + ":passcode:" + passcode);
    }

    public boolean checkHealthPwd(User u, String passcode) {
        return u.healthPwd != null && u.healthPwd.equals(sha256(u.id + ":passcode:" + passcode));
    }

    public HealthAuth issueHealthAuth(User u, long validMillis) {
        HealthAuth a = new HealthAuth(newToken(24), u.id, System.currentTimeMillis() + validMillis);
        healthAuths.put(a.token, a);
        return a;
    }

    // ------------------------------------------------------------------ WeChat

    /** The user bound to a WeChat openid, or null. */
    public User userByOpenid(String openid) {
        return user(wxBindings.get(openid));
    }

    public void bindWechat(User u, String openid) {
        if (u.wxOpenid != null) {
            wxBindings.remove(u.wxOpenid);
        }
        u.wxOpenid = openid;
        wxBindings.put(openid, u.id);
    }

    /** Removes the user's WeChat binding, if any. */
    public void unbindWechat(User u) {
        if (u.wxOpenid != null) {
            wxBindings.remove(u.wxOpenid);
            u.wxOpenid = null;
        }
    }

    /** Ends one session (logout); unknown tokens are ignored. */
    public void endSession(String token) {
        if (token != null) {
            sessions.remove(token);
        }
    }

    /** Removes a cancelled user: their sessions and WeChat binding end, and the mobile is free again. */
    public void removeUser(User u) {
        unbindWechat(u);
        sessions.values().removeIf(s -> s.userId.equals(u.id));
        usersById.remove(u.id);
        usersByMobile.remove(u.mobile);
    }

    public void setWechatNickname(String openid, String nickname) {
        if (nickname != null && !nickname.isEmpty()) {
            wxNicknames.put(openid, nickname);
        }
    }

    public String wechatNickname(String openid) {
        return openid == null ? null : wxNicknames.get(openid);
    }

    // ------------------------------------------------------------------ versions

    public Version publishVersion(Version v) {
        v.seq = nextVersionSeq++;
        v.id = String.valueOf(v.seq);
        if (v.appName == null || v.appName.isEmpty()) {
            v.appName = "iHealth";
        }
        if (v.platform == null || v.platform.isEmpty()) {
            v.platform = "Android";
        }
        v.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        versions.add(v);
        return v;
    }

    /** The latest release (highest versionCode, then latest published) for appName/platform (null = any). */
    public Version latestVersion(String appName, String platform) {
        Version best = null;
        for (Version v : versions) {
            if (appName != null && !appName.isEmpty() && !appName.equalsIgnoreCase(v.appName)) {
                continue;
            }
            if (platform != null && !platform.isEmpty() && !platform.equalsIgnoreCase(v.platform)) {
                continue;
            }
            if (best == null || v.versionCode > best.versionCode
                    || (v.versionCode == best.versionCode && v.seq > best.seq)) {
                best = v;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ helpers

    static String sha256(String s) {
        try {
            return hexBytes(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hexBytes(b);
    }

    private static String hexBytes(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }
}
