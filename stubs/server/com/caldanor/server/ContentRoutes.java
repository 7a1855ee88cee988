package com.caldanor.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The earlier main screen and the content screens beside it: health articles, the health-file modules,
 * doctor and hospital search, the national code, the user's info and the privacy-protocol version.
 * <ul>
 *   <li>{@code GET api/v2/article/list?sword=&type=&page=&size=&cityCode=} (the app calls it on
 *       {@code http://news.service-hub.example/}): BaseResult&lt;HealthyInfoListBean&gt; {items:[{id,tit,img,sou,cou,upt}],
 *       end}; type "" = every category, sword matched in title and text, articles of other areas left out; newest
 *       first; page is 0-based.</li>
 *   <li>{@code GET api/v2/article/click?id=}: BaseResult&lt;String&gt;; counts one reading; item = the article's
 *       HTML (sou CONTENT) or its link (sou URL).</li>
 *   <li>{@code GET oss_service/api/v1/record/entirety?cityCode=&phone=}: FileDataBean {item:[{strategy:{item:[{name,
 *       appCode,redirectPath,enableTitle,frontPath}]}}]}, the city's record modules; item is [] (never null) for a city
 *       without them.</li>
 *   <li>{@code POST hospital-service/api/v1/hospital/list/search} {cityName,conditions,distance,lat,lng,page,size}
 *       (the app calls it on {@code https://portal.example/}): {cod:200,bdy:[{id,name,address,level,distance,iconUrl}]};
 *       nearest first when lat/lng are given (distance in km, within the radius), else in list order.</li>
 *   <li>{@code POST hospital-service/api/v1/doctor/list/search} {cityName,conditions,page,size}:
 *       {cod:200,bdy:[{id,name,title,hospitalName,deptName,goodAt,iconUrl}]}.</li>
 *   <li>{@code GET /api/v2/visitor/gjykt/qr?rid=}: NationCodeQr {item:{cod}} for the user (rid "") or one of their
 *       family members; one stable code per person; item null while the user is not real-name verified.</li>
 *   <li>{@code GET /api/v2/visitor/gjykt/search?rid=}: NationCodePersonList {item:{inc:{typ,isNea},rep:[{pub,col,sou,dat,
 *       fro}]}}, the person's records (rep [] when none).</li>
 *   <li>{@code GET user_service/api/v2/user/info?userId=}: UserInfoBean {item:{userId,mobile,realName,idCard,realAuth,
 *       ifWechat}} of the h_token user; another user's id → code 1.</li>
 *   <li>{@code GET api/v2/channel/protocol/privacy}: BaseResult&lt;String&gt;, the protocol version of the latest
 *       iHealth Android release ("1.0.0" when none names one).</li>
 * </ul>
 * Test side (never called by the app): {@code POST /dev/gjykt/records} {mobile, rid?, typ, isNea, rep:[…]} replaces a
 * person's national-code records (they come from the epidemic-prevention systems in real life).
 */
final class ContentRoutes {

    /** The default protocol version, the one the first-install consent stores. */
    static final String DEFAULT_PROTOCOL = "1.0.0";

    /** The state of this area, held by {@link Store}: the reference data and what the calls change. */
    static final class State {
        final List<Article> articles = new ArrayList<>();
        /** Record modules by city code (the phone area code, e.g. 0476). */
        final Map<String, List<JsonObject>> recordModules = new LinkedHashMap<>();
        final List<Hospital> hospitals = new ArrayList<>();
        final List<Doctor> doctors = new ArrayList<>();
        /** National code by person key (AccountRoutes.selfKey or a member's rid). */
        final Map<String, String> nationCodes = new HashMap<>();
        /** National-code records by person key. */
        final Map<String, NationRecords> nationRecords = new HashMap<>();

        State() {
            seedArticles(this);
            seedRecordModules(this);
            seedHospitalsAndDoctors(this);
        }
    }

    static final class Article {
        String id;
        String tit;
        String img;
        /** CONTENT (text held here) or URL (cou is the link). */
        String sou;
        String cou;
        String html;
        String upt;
        /** Category: 糖尿病, 高血压, 婴幼儿, 孕妈妈, or "" for general health. */
        String typ;
        /** Area code the article is for, or null for every area. */
        String cityCode;
        int clicks;
    }

    static final class Hospital {
        String id;
        String name;
        String city;
        String address;
        String level;
        double lat;
        double lng;
        String iconUrl;
    }

    static final class Doctor {
        String id;
        String name;
        String title;
        Hospital hospital;
        String deptName;
        String goodAt;
        String iconUrl;
    }

    static final class NationRecords {
        String typ;
        boolean isNea;
        JsonArray rep = new JsonArray();
    }

    private ContentRoutes() {
    }

    static void register(Router r) {
        r.route("api/v2/article/list", ContentRoutes::articleList);
        r.route("api/v2/article/click", ContentRoutes::articleClick);
        r.route("oss_service/api/v1/record/entirety", ContentRoutes::recordEntirety);
        r.route("hospital-service/api/v1/hospital/list/search", ContentRoutes::hospitalSearch);
        r.route("hospital-service/api/v1/doctor/list/search", ContentRoutes::doctorSearch);
        r.route("api/v2/visitor/gjykt/qr", ContentRoutes::nationQr);
        r.route("api/v2/visitor/gjykt/search", ContentRoutes::nationSearch);
        r.route("user_service/api/v2/user/info", ContentRoutes::userInfo);
        r.route("api/v2/channel/protocol/privacy", ContentRoutes::privacyProtocol);
        r.route("dev/gjykt/records", ContentRoutes::devNationRecords);
    }

    // ------------------------------------------------------------------ health articles

    static Object articleList(Request req) {
        String sword = req.str("sword").toLowerCase(Locale.ROOT);
        String type = req.str("type");
        String cityCode = req.str("cityCode");
        int page = intParam(req, "page", 0);
        int size = intParam(req, "size", 10);
        if (page < 0 || size <= 0) {
            throw BizException.fail("分页参数不正确");
        }
        List<Article> matches = new ArrayList<>();
        for (Article a : req.store().content.articles) {
            if (!type.isEmpty() && !type.equals(a.typ)) {
                continue;
            }
            if (a.cityCode != null && !cityCode.isEmpty() && !a.cityCode.equals(cityCode)) {
                continue;
            }
            if (!sword.isEmpty() && !a.tit.toLowerCase(Locale.ROOT).contains(sword)
                    && (a.html == null || !a.html.toLowerCase(Locale.ROOT).contains(sword))) {
                continue;
            }
            matches.add(a);
        }
        matches.sort(Comparator.comparing((Article a) -> a.upt).reversed().thenComparing(a -> a.id));
        int from = Math.min(page * size, matches.size());
        int to = Math.min(from + size, matches.size());
        JsonArray items = new JsonArray();
        for (Article a : matches.subList(from, to)) {
            items.add(Json.obj("id", a.id, "tit", a.tit, "img", a.img, "sou", a.sou, "cou", a.cou, "upt", a.upt));
        }
        return Json.ok("", Json.obj("items", items, "end", to >= matches.size()));
    }

    static Object articleClick(Request req) {
        String id = req.str("id");
        for (Article a : req.store().content.articles) {
            if (a.id.equals(id)) {
                a.clicks++;
                return Json.ok("", "URL".equals(a.sou) ? a.cou : a.html);
            }
        }
        throw BizException.fail("资讯不存在");
    }

    // ------------------------------------------------------------------ health file

    static Object recordEntirety(Request req) {
        List<JsonObject> modules = req.store().content.recordModules.get(req.str("cityCode"));
        JsonArray records = new JsonArray();
        if (modules != null && !modules.isEmpty()) {
            JsonArray items = new JsonArray();
            modules.forEach(items::add);
            records.add(Json.obj("strategy", Json.obj("item", items)));
        }
        return Json.ok("", records);
    }

    // ------------------------------------------------------------------ doctor and hospital search

    static Object hospitalSearch(Request req) {
        int page = intParam(req, "page", 0);
        int size = intParam(req, "size", 10);
        if (page < 0 || size <= 0) {
            return search(400, "分页参数不正确", null);
        }
        String city = req.str("cityName");
        String conditions = req.str("conditions").toLowerCase(Locale.ROOT);
        Double lat = doubleParam(req, "lat");
        Double lng = doubleParam(req, "lng");
        Double radius = doubleParam(req, "distance");
        boolean located = lat != null && lng != null;
        List<Object[]> matches = new ArrayList<>();
        for (Hospital h : req.store().content.hospitals) {
            if (!city.isEmpty() && !h.city.equals(city)) {
                continue;
            }
            if (!conditions.isEmpty() && !contains(conditions, h.name, h.address, h.level)) {
                continue;
            }
            Double km = located ? distanceKm(lat, lng, h.lat, h.lng) : null;
            if (km != null && radius != null && km > radius) {
                continue;
            }
            matches.add(new Object[]{h, km});
        }
        if (located) {
            matches.sort(Comparator.comparingDouble(m -> (Double) m[1]));
        }
        JsonArray bdy = new JsonArray();
        for (Object[] m : page(matches, page, size)) {
            Hospital h = (Hospital) m[0];
            String km = m[1] == null ? "" : String.format(Locale.ROOT, "%.1f", (Double) m[1]);
            bdy.add(Json.obj("id", h.id, "name", h.name, "address", h.address, "level", h.level,
                    "distance", km, "iconUrl", h.iconUrl));
        }
        return search(200, "", bdy);
    }

    static Object doctorSearch(Request req) {
        int page = intParam(req, "page", 0);
        int size = intParam(req, "size", 10);
        if (page < 0 || size <= 0) {
            return search(400, "分页参数不正确", null);
        }
        String city = req.str("cityName");
        String conditions = req.str("conditions").toLowerCase(Locale.ROOT);
        List<Doctor> matches = new ArrayList<>();
        for (Doctor d : req.store().content.doctors) {
            if (!city.isEmpty() && !d.hospital.city.equals(city)) {
                continue;
            }
            if (!conditions.isEmpty() && !contains(conditions, d.name, d.title, d.deptName, d.hospital.name, d.goodAt)) {
                continue;
            }
            matches.add(d);
        }
        JsonArray bdy = new JsonArray();
        for (Doctor d : page(matches, page, size)) {
            bdy.add(Json.obj("id", d.id, "name", d.name, "title", d.title, "hospitalName", d.hospital.name,
                    "deptName", d.deptName, "goodAt", d.goodAt, "iconUrl", d.iconUrl));
        }
        return search(200, "", bdy);
    }

    /** The search envelope: {"cod":cod,"msg":msg,"bdy":bdy}. */
    private static JsonObject search(int cod, String msg, JsonElement bdy) {
        JsonObject o = new JsonObject();
        o.addProperty("cod", cod);
        o.addProperty("msg", msg);
        o.add("bdy", Json.tree(bdy));
        return o;
    }

    // ------------------------------------------------------------------ national code

    static Object nationQr(Request req) {
        Store.User u = req.requireUser();
        String rid = req.str("rid");
        String key = personKey(req, u, rid);
        String idCard = rid.isEmpty() ? u.idCard : req.store().account.persons.get(rid).idCard;
        if (idCard == null || idCard.isEmpty()) {
            return Json.ok("请先完成实名认证", null);
        }
        Map<String, String> codes = req.store().content.nationCodes;
        String code = codes.get(key);
        if (code == null) {
            code = "GJYKT:" + req.store().newToken(18);
            codes.put(key, code);
        }
        return Json.ok("", Json.obj("cod", code));
    }

    static Object nationSearch(Request req) {
        Store.User u = req.requireUser();
        NationRecords records = req.store().content.nationRecords.get(personKey(req, u, req.str("rid")));
        if (records == null) {
            return Json.ok("", Json.obj("inc", Json.obj("typ", "", "isNea", false), "rep", new JsonArray()));
        }
        return Json.ok("", Json.obj("inc", Json.obj("typ", records.typ, "isNea", records.isNea), "rep", records.rep));
    }

    /** The user's own key for rid "", else the rid of one of the user's family members (code 1 otherwise). */
    private static String personKey(Request req, Store.User u, String rid) {
        if (rid.isEmpty()) {
            return AccountRoutes.selfKey(u);
        }
        AccountRoutes.Person p = req.store().account.persons.get(rid);
        if (p == null || !p.ownerId.equals(u.id)) {
            throw BizException.fail("未找到该家庭成员");
        }
        return rid;
    }

    static Object devNationRecords(Request req) {
        Store.User u = req.store().userByMobile(req.str("mobile"));
        if (u == null) {
            throw new DevRoutes.DevError("unknown mobile");
        }
        String rid = req.str("rid");
        AccountRoutes.Person p = rid.isEmpty() ? null : req.store().account.persons.get(rid);
        if (!rid.isEmpty() && (p == null || !p.ownerId.equals(u.id))) {
            throw new DevRoutes.DevError("unknown rid for this user");
        }
        JsonElement rep = req.body().get("rep");
        if (rep == null || !rep.isJsonArray()) {
            throw new DevRoutes.DevError("rep must be an array");
        }
        NationRecords records = new NationRecords();
        records.typ = req.str("typ");
        records.isNea = Boolean.parseBoolean(req.str("isNea"));
        records.rep = rep.getAsJsonArray();
        req.store().content.nationRecords.put(rid.isEmpty() ? AccountRoutes.selfKey(u) : rid, records);
        return Json.obj("ok", true, "count", records.rep.size());
    }

    // ------------------------------------------------------------------ user info, privacy protocol

    static Object userInfo(Request req) {
        Store.User u = req.requireUser();
        String userId = req.str("userId");
        if (!userId.isEmpty() && !userId.equals(u.id)) {
            throw BizException.fail("用户信息不存在");
        }
        return Json.ok("", Json.obj("userId", u.id, "mobile", u.mobile, "realName", UserRoutes.nz(u.realName),
                "idCard", UserRoutes.nz(u.idCard), "realAuth", u.realAuthed(), "ifWechat", u.wxOpenid != null));
    }

    static Object privacyProtocol(Request req) {
        Store.Version v = req.store().latestVersion("iHealth", "Android");
        String protocol = v == null || v.protocol == null || v.protocol.isEmpty() ? DEFAULT_PROTOCOL : v.protocol;
        return Json.ok("", protocol);
    }

    // ------------------------------------------------------------------ helpers

    private static int intParam(Request req, String name, int def) {
        String v = req.str(name);
        if (v.isEmpty()) {
            return def;
        }
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Double doubleParam(Request req, String name) {
        String v = req.str(name);
        try {
            return v.isEmpty() ? null : Double.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean contains(String needle, String... fields) {
        for (String f : fields) {
            if (f != null && f.toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = (int) Math.min((long) page * size, all.size());
        return all.subList(from, Math.min(from + size, all.size()));
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------ reference data

    private static void article(State s, String id, String typ, String cityCode, String upt, String tit, String sou,
                                String body) {
        Article a = new Article();
        a.id = id;
        a.typ = typ;
        a.cityCode = cityCode;
        a.upt = upt;
        a.tit = tit;
        a.sou = sou;
        a.img = "https://news.service-hub.example/img/" + id + ".jpg";
        if ("URL".equals(sou)) {
            a.cou = body;
        } else {
            a.html = "<h3>" + tit + "</h3><p>" + body + "</p>";
        }
        s.articles.add(a);
    }

    private static void seedArticles(State s) {
        article(s, "a1001", "糖尿病", null, "2024-05-20", "糖尿病患者的一日三餐怎么吃", "CONTENT",
                "控制总热量，主食粗细搭配，少食多餐，餐后适量运动，定期监测血糖。");
        article(s, "a1002", "糖尿病", null, "2024-05-12", "血糖监测的正确方法", "CONTENT",
                "测血糖前洗净双手，采血部位轮换，记录空腹和餐后两小时血糖，复诊时带给医生。");
        article(s, "a1003", "糖尿病", null, "2024-04-28", "糖尿病足的日常护理", "URL",
                "https://news.service-hub.example/article/a1003.html");
        article(s, "a1004", "糖尿病", "150400", "2024-04-10", "赤峰市糖尿病免费筛查活动开始了", "CONTENT",
                "社区卫生服务中心为35岁以上居民提供免费血糖筛查，请携带身份证前往。");
        article(s, "a2001", "高血压", null, "2024-05-18", "高血压患者要少吃盐", "CONTENT",
                "每人每天食盐不超过5克，少吃腌制食品，多吃新鲜蔬菜水果。");
        article(s, "a2002", "高血压", null, "2024-05-02", "家庭自测血压的注意事项", "CONTENT",
                "测量前安静休息5分钟，坐姿测量，袖带与心脏同高，每天固定时间测量。");
        article(s, "a2003", "高血压", null, "2024-04-15", "降压药不能自行停用", "URL",
                "https://news.service-hub.example/article/a2003.html");
        article(s, "a2004", "高血压", "150200", "2024-03-30", "包头市高血压患者签约服务指南", "CONTENT",
                "高血压患者可与家庭医生签约，享受定期随访和用药指导。");
        article(s, "a3001", "婴幼儿", null, "2024-05-16", "宝宝接种疫苗前后的注意事项", "CONTENT",
                "接种前宝宝身体健康，接种后留观30分钟，接种部位24小时内不沾水。");
        article(s, "a3002", "婴幼儿", null, "2024-05-06", "婴儿辅食添加的顺序", "CONTENT",
                "6个月起添加辅食，从强化铁的米粉开始，由少到多、由稀到稠，每次只添加一种新食物。");
        article(s, "a3003", "婴幼儿", null, "2024-04-20", "幼儿发热的家庭护理", "URL",
                "https://news.service-hub.example/article/a3003.html");
        article(s, "a4001", "孕妈妈", null, "2024-05-14", "孕期产检时间表", "CONTENT",
                "孕早期建档，孕中期每四周一次产检，孕晚期每两周一次，36周后每周一次。");
        article(s, "a4002", "孕妈妈", null, "2024-04-26", "孕妈妈如何补充叶酸", "CONTENT",
                "备孕前三个月至孕早期每天补充叶酸0.4毫克，预防胎儿神经管缺陷。");
        article(s, "a4003", "孕妈妈", null, "2024-04-02", "孕期适合做哪些运动", "URL",
                "https://news.service-hub.example/article/a4003.html");
        article(s, "a5001", "", null, "2024-05-22", "春季流感高发，做好个人防护", "CONTENT",
                "勤洗手、常通风，出现发热咳嗽及时就医，老人儿童可接种流感疫苗。");
        article(s, "a5002", "", null, "2024-05-10", "每天走多少步才健康", "CONTENT",
                "成年人每周进行150分钟中等强度运动，循序渐进，量力而行。");
        article(s, "a5003", "", null, "2024-05-01", "睡眠不好怎么办", "URL",
                "https://news.service-hub.example/article/a5003.html");
        article(s, "a5004", "", null, "2024-04-18", "体检报告怎么看", "CONTENT",
                "重点关注血压、血糖、血脂和肝肾功能指标，异常项目请咨询医生。");
        article(s, "a5005", "", "150400", "2024-04-05", "赤峰市居民电子健康卡申领指南", "CONTENT",
                "打开健康应用，完成实名认证后即可申领电子健康卡，就诊时出示即可。");
    }

    private static JsonObject module(String name, String appCode, String path, boolean enableTitle) {
        return Json.obj("name", name, "appCode", appCode,
                "redirectPath", "https://www.health-portal.example/record/index.html#/" + path,
                "enableTitle", enableTitle, "frontPath", "https://www.health-portal.example/record/icon/" + appCode + ".png");
    }

    private static void seedRecordModules(State s) {
        List<JsonObject> full = new ArrayList<>();
        full.add(module("体检报告", "tjbg", "physical", true));
        full.add(module("门诊记录", "mzjl", "outpatient", true));
        full.add(module("住院记录", "zyjl", "inpatient", true));
        full.add(module("检验报告", "jybg", "lab", true));
        full.add(module("检查报告", "jcbg", "exam", true));
        full.add(module("疫苗接种", "ymjz", "vaccine", false));
        s.recordModules.put("0531", full);
        s.recordModules.put("0476", new ArrayList<>(full.subList(0, 4)));
        List<JsonObject> baotou = new ArrayList<>(full.subList(0, 3));
        baotou.add(module("慢病随访", "mbsf", "chronic", true));
        s.recordModules.put("0472", baotou);
    }

    private static Hospital hospital(State s, String id, String name, String city, String address, String level,
                                     double lat, double lng) {
        Hospital h = new Hospital();
        h.id = id;
        h.name = name;
        h.city = city;
        h.address = address;
        h.level = level;
        h.lat = lat;
        h.lng = lng;
        h.iconUrl = "https://portal.example/hospital-service/icon/" + id + ".png";
        s.hospitals.add(h);
        return h;
    }

    private static void doctor(State s, String id, String name, String title, Hospital h, String dept, String goodAt) {
        Doctor d = new Doctor();
        d.id = id;
        d.name = name;
        d.title = title;
        d.hospital = h;
        d.deptName = dept;
        d.goodAt = goodAt;
        d.iconUrl = "https://portal.example/hospital-service/doctor/" + id + ".png";
        s.doctors.add(d);
    }

    private static void seedHospitalsAndDoctors(State s) {
        Hospital cf1 = hospital(s, "h101", "赤峰市医院", "赤峰", "红山区昭乌达路中段1号", "三级甲等", 42.2633, 118.9571);
        Hospital cf2 = hospital(s, "h102", "赤峰学院附属医院", "赤峰", "红山区钢铁街42号", "三级甲等", 42.2841, 118.9329);
        Hospital cf3 = hospital(s, "h103", "赤峰市妇产医院", "赤峰", "松山区玉龙大街8号", "三级乙等", 42.2868, 118.8985);
        Hospital cf4 = hospital(s, "h104", "赤峰市中医蒙医医院", "赤峰", "红山区哈达街东段18号", "三级甲等", 42.2592, 118.9713);
        hospital(s, "h105", "赤峰市第二医院", "赤峰", "元宝山区平庄镇建设路6号", "二级甲等", 42.0389, 119.2894);
        Hospital bt1 = hospital(s, "h201", "包头市中心医院", "包头", "东河区环城路61号", "三级甲等", 40.5887, 110.0457);
        Hospital bt2 = hospital(s, "h202", "包头医学院第一附属医院", "包头", "昆都仑区林荫路41号", "三级甲等", 40.6563, 109.8381);
        Hospital hh1 = hospital(s, "h301", "内蒙古自治区人民医院", "呼和浩特", "赛罕区昭乌达路20号", "三级甲等", 40.8119, 111.7005);
        doctor(s, "d1001", "王建国", "主任医师", cf1, "内分泌科", "糖尿病、甲状腺疾病的诊治");
        doctor(s, "d1002", "李秀兰", "副主任医师", cf1, "心血管内科", "高血压、冠心病的诊治");
        doctor(s, "d1003", "张海峰", "主治医师", cf2, "神经内科", "脑卒中、头痛、眩晕");
        doctor(s, "d1004", "刘慧", "主任医师", cf3, "产科", "高危妊娠管理、产前诊断");
        doctor(s, "d1005", "陈晓梅", "副主任医师", cf3, "儿科", "小儿呼吸系统疾病、生长发育评估");
        doctor(s, "d1006", "巴特尔", "主任医师", cf4, "蒙医科", "蒙医治疗风湿、关节疼痛");
        doctor(s, "d2001", "赵志强", "主任医师", bt1, "心血管内科", "心律失常、高血压");
        doctor(s, "d2002", "孙丽娟", "副主任医师", bt2, "内分泌科", "糖尿病及其并发症");
        doctor(s, "d3001", "周明", "主任医师", hh1, "呼吸内科", "慢性阻塞性肺病、哮喘");
    }
}
