package com.caldanor.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The online clinic (在线诊室, the app's cloud module; notes §4.11): the consult-base / consult-biz calls of
 * ApiService, answered in the BaseCloudBean envelope {@code {"code":200,"msg":…,"data":…}} (pages:
 * {@code {"code":200,"msg":…,"rows":[…],"total":n}}); a failure is {@code code != 200} with msg.
 *
 * <p>Reference data: the replacement server's own hospitals, departments, doctors and their weekly clinic
 * days with 15-minute video consult times ({@link State#seed()}); clinic dates are the 7 days from today.
 * Everything else is state: registrations (one per booked time, so a booked time is no longer free), their
 * illness forms, payments and the doctor side's diagnoses/prescriptions (set through {@code /dev/cloud/consult}).
 * A signed-in user (h_token) sees and changes only his own registrations.
 *
 * <p>Status codes and texts are those of the app's cloud/status/StatusText: 1 booked, waiting for payment
 * (unpaid after 30 minutes → 12); paying (pay/v1/H5Pay, no payment service attached: the registration is marked
 * paid) → 2 waiting for the consult; the doctor side moves it on to 3 in consult, 4 consulted, 5 closed, or 13
 * no-show. Cancelling: 1 → 18 (cancelled), 2 → 15 (the stand-in payment refunds at once), 13 → 19.
 * Special codes: illness/v1/dateListIll answers 500 when the registration has no illness form, and
 * client/v1/getToken answers 201 when the user has no prescription.
 */
final class CloudRoutes {

    static final int OK = 200;
    static final int FAIL = 400;
    static final int NO_PRESCRIPTION = 201;
    static final int NO_ILLNESS_FORM = 500;

    /** An unpaid registration lapses (status 12) after this long. */
    static final long PAY_TIMEOUT_MILLIS = 30L * 60 * 1000;
    /** Clinic dates offered: today and the following days, this many in all. */
    static final int CLINIC_DAYS = 7;

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DAY_ID = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** Statuses whose registration holds its clinic time. */
    static final List<String> HOLDS_TIME = Arrays.asList("1", "2", "3", "4", "5", "13");

    private CloudRoutes() {
    }

    static void register(Router r) {
        r.route("api/v2/consult-base/consultInfo/v1/orgList", wrap(CloudRoutes::orgList));
        r.route("api/v2/consult-base/consultInfo/v1/deptList", wrap(CloudRoutes::deptList));
        r.route("api/v2/consult-base/consultInfo/v1/employeeDetail", wrap(CloudRoutes::employeeDetail));
        r.route("api/v2/consult-biz/schedule/v1/orgId/clinicDate", wrap(CloudRoutes::orgClinicDates));
        r.route("api/v2/consult-biz/schedule/v1/employee/clinicDate", wrap(CloudRoutes::employeeClinicDates));
        r.route("api/v2/consult-biz/schedule/v1/dateListByOrgAndDate", wrap(CloudRoutes::doctorsByOrgAndDate));
        r.route("api/v2/consult-biz/schedule/v1/dateListByDeptAndDate", wrap(CloudRoutes::doctorsByDeptAndDate));
        r.route("api/v2/consult-biz/schedule/v1/doctorClinic", wrap(CloudRoutes::doctorClinic));
        r.route("api/v2/consult-biz/register/v1/saveRegister", wrap(CloudRoutes::saveRegister));
        r.route("api/v2/consult-biz/register/v1/registerEntity", wrap(CloudRoutes::registerEntity));
        r.route("api/v2/consult-biz/register/v1/cancel", wrap(CloudRoutes::cancel));
        r.route("api/v2/consult-biz/register/v1/dateListUser", wrap(CloudRoutes::dateListUser));
        r.route("api/v2/consult-biz/illness/v1/dateListIll", wrap(CloudRoutes::illnessForm));
        r.route("api/v2/consult-biz/register/v1/saveIllness", wrap(CloudRoutes::saveIllness));
        r.route("api/v2/consult-biz/pay/v1/H5Pay", wrap(CloudRoutes::pay));
        r.route("api/v2/consult-biz/register/v1/videoList", wrap(CloudRoutes::videoList));
        r.route("api/v2/consult-biz/register/v1/preList", wrap(CloudRoutes::prescriptionList));
        r.route("api/v2/consult-biz/client/v1/getToken", wrap(CloudRoutes::clientToken));
        r.route("api/v2/consult-base/sign/genSign", wrap(CloudRoutes::videoSign));
        r.route("dev/cloud/consult", CloudRoutes::devConsult);
    }

    // ------------------------------------------------------------------ state

    /** A hospital (consult organisation). */
    static final class Org {
        final String id;
        final String name;
        final String gradeLevel;
        final String addr;

        Org(String id, String name, String gradeLevel, String addr) {
            this.id = id;
            this.name = name;
            this.gradeLevel = gradeLevel;
            this.addr = addr;
        }
    }

    /** A department of a hospital (all level 1 here). */
    static final class Dept {
        final String id;
        final String orgId;
        final String name;
        final int level;

        Dept(String id, String orgId, String name, int level) {
            this.id = id;
            this.orgId = orgId;
            this.name = name;
            this.level = level;
        }
    }

    /** A doctor with the weekdays he holds video clinics. */
    static final class Doctor {
        final String id;
        final String deptId;
        final String name;
        final String title;
        final String consultDeptName;
        final String intro;
        final String skill;
        final List<DayOfWeek> clinicDays;

        Doctor(String id, String deptId, String name, String title, String consultDeptName, String intro,
               String skill, DayOfWeek... clinicDays) {
            this.id = id;
            this.deptId = deptId;
            this.name = name;
            this.title = title;
            this.consultDeptName = consultDeptName;
            this.intro = intro;
            this.skill = skill;
            this.clinicDays = Arrays.asList(clinicDays);
        }
    }

    /** A booked clinic time of a user, with its illness form, payment and the doctor side's results. */
    static final class Registration {
        String registerId;
        String registerNo;
        String userId;
        String realName;
        String idCard;
        String doctorId;
        String clinicDate;
        String clinicTime;
        int registerType;
        String fee;
        String status;
        long createdAt;
        long seq;
        Long paidAt;
        String payOrderNo;
        Long cancelledAt;
        JsonObject illnessForm;
        String diagnosis;
        String prescription;
    }

    /** The clinic's reference data and registrations; kept in {@link Store#cloud}. */
    static final class State {
        final Map<String, Org> orgs = new LinkedHashMap<>();
        final Map<String, Dept> depts = new LinkedHashMap<>();
        final Map<String, Doctor> doctors = new LinkedHashMap<>();
        final Map<String, Registration> registrations = new LinkedHashMap<>();
        /** User id → the patient token client/v1/getToken handed out. */
        final Map<String, String> clientTokens = new HashMap<>();
        long nextSeq = 1;

        State() {
            seed();
        }

        /** The replacement server's reference data: hospitals, departments, doctors and their clinic days. */
        private void seed() {
            org(new Org("org-1001", "示例市中心医院", "三级甲等", "示例市昆都仑区钢铁大街1号"));
            org(new Org("org-1002", "示例市第二人民医院", "二级甲等", "示例市青山区幸福路28号"));
            dept(new Dept("dept-1101", "org-1001", "内科", 1));
            dept(new Dept("dept-1102", "org-1001", "儿科", 1));
            dept(new Dept("dept-1103", "org-1001", "皮肤科", 1));
            dept(new Dept("dept-1201", "org-1002", "全科", 1));
            dept(new Dept("dept-1202", "org-1002", "中医科", 1));
            doctor(new Doctor("emp-2001", "dept-1101", "李建国", "主任医师", "互联网内科门诊",
                    "从事内科临床工作三十年，擅长心血管及呼吸系统常见病的诊治。", "高血压、冠心病、慢性支气管炎",
                    DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY, DayOfWeek.SUNDAY));
            doctor(new Doctor("emp-2002", "dept-1101", "王秀兰", "副主任医师", "互联网内科门诊",
                    "长期从事内分泌及代谢疾病的临床与慢病管理。", "糖尿病、甲状腺疾病",
                    DayOfWeek.TUESDAY, DayOfWeek.THURSDAY, DayOfWeek.SATURDAY));
            doctor(new Doctor("emp-2003", "dept-1102", "赵晓明", "主治医师", "互联网儿科门诊",
                    "儿科临床医师，熟悉儿童常见病、多发病的诊治及儿童保健。", "小儿呼吸道感染、儿童营养",
                    DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY,
                    DayOfWeek.FRIDAY));
            doctor(new Doctor("emp-2004", "dept-1103", "孙丽", "副主任医师", "互联网皮肤科门诊",
                    "皮肤科医师，擅长各类皮炎湿疹及痤疮的规范治疗。", "湿疹、痤疮、荨麻疹",
                    DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY));
            doctor(new Doctor("emp-2101", "dept-1201", "周强", "主治医师", "互联网全科门诊",
                    "全科医师，负责常见病初诊及慢病随访。", "常见病、慢病随访",
                    DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY,
                    DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY));
            doctor(new Doctor("emp-2102", "dept-1202", "刘芳", "主任中医师", "互联网中医门诊",
                    "中医内科医师，运用中医辨证施治调理常见慢性病。", "脾胃病、失眠、体质调理",
                    DayOfWeek.TUESDAY, DayOfWeek.FRIDAY));
        }

        private void org(Org o) {
            orgs.put(o.id, o);
        }

        private void dept(Dept d) {
            depts.put(d.id, d);
        }

        private void doctor(Doctor d) {
            doctors.put(d.id, d);
        }
    }

    /** The 15-minute video consult times of every clinic day. */
    static final List<String> CLINIC_TIMES = Arrays.asList(
            "09:00-09:15", "09:15-09:30", "09:30-09:45", "09:45-10:00",
            "14:00-14:15", "14:15-14:30", "14:30-14:45", "14:45-15:00");

    /** StatusText.appointmentStatusText of the app: the status names the lists show. */
    static String statusName(String status) {
        switch (status) {
            case "1":
                return "预约成功";
            case "2":
                return "待就诊";
            case "3":
                return "就诊中";
            case "4":
                return "已就诊";
            case "5":
                return "就诊结束";
            case "11":
            case "12":
            case "14":
            case "15":
            case "16":
            case "18":
            case "19":
                return "已取消预约";
            default:
                return "";
        }
    }

    // ------------------------------------------------------------------ envelope

    /** Runs a handler and turns business errors into the BaseCloudBean envelope. */
    static Router.Handler wrap(Router.Handler h) {
        return req -> {
            try {
                expireUnpaid(req.store().cloud);
                return h.handle(req);
            } catch (BizException e) {
                return Json.cloud(e.code(), e.getMessage(), null);
            }
        };
    }

    static BizException fail(String msg) {
        return new BizException(FAIL, msg);
    }

    /** Unpaid registrations older than the pay timeout lapse (status 12) and free their time. */
    static void expireUnpaid(State s) {
        long now = System.currentTimeMillis();
        for (Registration r : s.registrations.values()) {
            if ("1".equals(r.status) && now - r.createdAt >= PAY_TIMEOUT_MILLIS) {
                r.status = "12";
            }
        }
    }

    // ------------------------------------------------------------------ hospitals, departments, doctors

    /** POST consultInfo/v1/orgList {org_type}: the hospitals (org_type is not kept, every hospital is listed). */
    static Object orgList(Request req) {
        JsonArray list = new JsonArray();
        for (Org o : req.store().cloud.orgs.values()) {
            list.add(orgJson(o));
        }
        return Json.cloud(OK, "查询成功", list);
    }

    /** POST consultInfo/v1/deptList {orgId}: the hospital's departments. */
    static Object deptList(Request req) {
        State s = req.store().cloud;
        Org org = requireOrg(s, req.str("orgId", "consultOrgId"));
        JsonArray list = new JsonArray();
        for (Dept d : s.depts.values()) {
            if (d.orgId.equals(org.id)) {
                list.add(Json.obj("consultDeptId", d.id, "departmentName", d.name, "departmentLevel", d.level,
                        "consultOrgId", d.orgId));
            }
        }
        return Json.cloud(OK, "查询成功", list);
    }

    /** GET consultInfo/v1/employeeDetail?consultEmployeeId=&schedueDateId=: one doctor. */
    static Object employeeDetail(Request req) {
        State s = req.store().cloud;
        Doctor d = requireDoctor(s, req.str("consultEmployeeId"));
        String scheduleDateId = req.str("schedueDateId", "scheduleDateId");
        LocalDate day = scheduleDay(d, scheduleDateId);
        if (day == null) {
            day = firstClinicDay(s, d);
        }
        return Json.cloud(OK, "查询成功", doctorJson(s, d, day));
    }

    /** POST schedule/v1/orgId/clinicDate {orgId}: "全部" then each clinic date with whether a time is free. */
    static Object orgClinicDates(Request req) {
        State s = req.store().cloud;
        Org org = requireOrg(s, req.str("orgId", "consultOrgId"));
        JsonArray tabs = new JsonArray();
        tabs.add(Json.obj("anyTime", true, "day", "全部", "week", "", "appointment", true));
        for (LocalDate day : clinicWindow()) {
            boolean scheduled = false;
            boolean free = false;
            for (Doctor d : s.doctors.values()) {
                if (orgOf(s, d).equals(org.id) && d.clinicDays.contains(day.getDayOfWeek())) {
                    scheduled = true;
                    free |= freeTimes(s, d, day) > 0;
                }
            }
            if (scheduled) {
                tabs.add(tab(day, free));
            }
        }
        return Json.cloud(OK, "查询成功", tabs);
    }

    /** POST schedule/v1/employee/clinicDate {consultEmployeeId}: the doctor's clinic dates. */
    static Object employeeClinicDates(Request req) {
        State s = req.store().cloud;
        Doctor d = requireDoctor(s, req.str("consultEmployeeId"));
        JsonArray tabs = new JsonArray();
        for (LocalDate day : clinicWindow()) {
            if (d.clinicDays.contains(day.getDayOfWeek())) {
                tabs.add(tab(day, freeTimes(s, d, day) > 0));
            }
        }
        return Json.cloud(OK, "查询成功", tabs);
    }

    /** POST schedule/v1/dateListByOrgAndDate {orgId, time}: the hospital's doctors holding a clinic that day. */
    static Object doctorsByOrgAndDate(Request req) {
        State s = req.store().cloud;
        Org org = requireOrg(s, req.str("orgId", "consultOrgId"));
        return Json.cloud(OK, "查询成功", doctorsOn(s, org.id, null, parseTime(req.str("time"))));
    }

    /** POST schedule/v1/dateListByDeptAndDate {deptId, time}: the department's doctors holding a clinic that day. */
    static Object doctorsByDeptAndDate(Request req) {
        State s = req.store().cloud;
        String deptId = req.str("deptId", "consultDeptId");
        Dept dept = s.depts.get(deptId);
        if (dept == null) {
            throw fail("科室不存在");
        }
        return Json.cloud(OK, "查询成功", doctorsOn(s, dept.orgId, dept.id, parseTime(req.str("time"))));
    }

    /**
     * POST schedule/v1/doctorClinic {consultEmployeeId, clinicDate | scheduleDateId}: the day's times, status 1
     * free, 0 booked or past. A day without clinic has no times.
     */
    static Object doctorClinic(Request req) {
        State s = req.store().cloud;
        Doctor d = requireDoctor(s, req.str("consultEmployeeId"));
        LocalDate day = scheduleDay(d, req.str("scheduleDateId"));
        if (day == null) {
            day = parseDay(req.str("clinicDate", "time"));
        }
        JsonArray times = new JsonArray();
        boolean scheduled = isClinicDay(d, day);
        if (scheduled) {
            for (String t : CLINIC_TIMES) {
                times.add(Json.obj("clinicTime", t, "status", timeFree(s, d, day, t) ? 1 : 0));
            }
        }
        return Json.cloud(OK, "查询成功", Json.obj(
                "scheduleDateId", scheduled ? scheduleDateId(d, day) : null,
                "clinicDate", day == null ? "" : DAY.format(day),
                "timeList", times));
    }

    // ------------------------------------------------------------------ registrations

    /**
     * POST register/v1/saveRegister {consultEmployeeId, scheduleDateId?, clinicDate, clinicTime, registerType}:
     * books a free time for the signed-in user (status 1, to be paid within 30 minutes) → {registerId}.
     * registerType 3 is a video consult (￥10.00), any other a picture consult (￥1.00).
     */
    static Object saveRegister(Request req) {
        Store.User u = req.requireUser();
        State s = req.store().cloud;
        Doctor d = requireDoctor(s, req.str("consultEmployeeId"));
        LocalDate day = scheduleDay(d, req.str("scheduleDateId"));
        if (day == null) {
            day = parseDay(req.str("clinicDate"));
        }
        if (day == null || !isClinicDay(d, day)) {
            throw fail("该医生当日无排班");
        }
        String time = req.str("clinicTime");
        if (!CLINIC_TIMES.contains(time)) {
            throw fail("请选择就诊时间");
        }
        if (!timeFree(s, d, day, time)) {
            throw fail("该时段已约满，请选择其他时间");
        }
        int registerType = "3".equals(req.str("registerType")) ? 3 : 1;
        Registration r = new Registration();
        r.seq = s.nextSeq++;
        r.registerId = "reg-" + req.store().newToken(9);
        r.registerNo = "GH" + DAY_ID.format(LocalDate.now()) + String.format("%04d", r.seq);
        r.userId = u.id;
        r.realName = u.realName == null || u.realName.isEmpty() ? u.mobile : u.realName;
        r.idCard = u.idCard == null ? "" : u.idCard;
        r.doctorId = d.id;
        r.clinicDate = DAY.format(day);
        r.clinicTime = time;
        r.registerType = registerType;
        r.fee = registerType == 3 ? "10.00" : "1.00";
        r.status = "1";
        r.createdAt = System.currentTimeMillis();
        s.registrations.put(r.registerId, r);
        return Json.cloud(OK, "预约成功", Json.obj("registerId", r.registerId));
    }

    /** POST register/v1/registerEntity {registerId}: one of the user's registrations. */
    static Object registerEntity(Request req) {
        Store.User u = req.requireUser();
        State s = req.store().cloud;
        return Json.cloud(OK, "查询成功", recordJson(s, ownRegistration(s, u, req.str("registerId"))));
    }

    /** POST register/v1/cancel {registerId}: 1 → 18, 2 → 15 (refunded), 13 → 19; answers the updated record. */
    static Object cancel(Request req) {
        Store.User u = req.requireUser();
        State s = req.store().cloud;
        Registration r = ownRegistration(s, u, req.str("registerId"));
        switch (r.status) {
            case "1":
                r.status = "18";
                break;
            case "2":
                r.status = "15";
                break;
            case "13":
                r.status = "19";
                break;
            case "12":
                throw fail("该预约已超时取消");
            default:
                throw fail("当前状态不可取消预约");
        }
        r.cancelledAt = System.currentTimeMillis();
        return Json.cloud(OK, "取消成功", recordJson(s, r));
    }

    /**
     * POST register/v1/dateListUser {pageNum, pageSize, registerType?, relationshipId?}: the user's registrations,
     * newest first, 1-based pages, as rows.
     */
    static Object dateListUser(Request req) {
        Store.User u = req.requireUser();
        State s = req.store().cloud;
        int pageNum = Math.max(1, toInt(req.str("pageNum", "page"), 1));
        int pageSize = Math.max(1, toInt(req.str("pageSize", "rows"), 10));
        String type = req.str("registerType");
        List<Registration> mine = new ArrayList<>();
        for (Registration r : s.registrations.values()) {
            if (r.userId.equals(u.id) && (type.isEmpty() || type.equals(String.valueOf(r.registerType)))) {
                mine.add(r);
            }
        }
        mine.sort((a, b) -> Long.compare(b.seq, a.seq));
        JsonArray rows = new JsonArray();
        for (int i = (pageNum - 1) * pageSize; i < mine.size() && i < pageNum * pageSize; i++) {
            rows.add(recordJson(s, mine.get(i)));
        }
        return Json.cloudRows("查询成功", rows, mine.size());
    }

    /** POST illness/v1/dateListIll {registerId}: the registration's illness form, or 500 when it has none. */
    static Object illnessForm(Request req) {
        Store.User u = req.requireUser();
        State s = req.store().cloud;
        Registration r = ownRegistration(s, u, req.str("registerId"));
        if (r.illnessForm == null) {
            return Json.cloud(NO_ILLNESS_FORM, "请先填写病情描述", null);
        }
        return Json.cloud(OK, "查询成功", r.illnessForm);
    }

    /**
     * POST register/v1/saveIllness {registerId, allergy, allergyHistory, illnessDesc}: stores the illness form of a
     * registration not yet consulted (status 1 or 2).
     */
    static Object saveIllness(Request req) {
        Store.User u = req.requireUser();
        State s = req.store().cloud;
        Registration r = ownRegistration(s, u, req.str("registerId"));
        if (!"1".equals(r.status) && !"2".equals(r.status)) {
            throw fail("当前状态不可修改病情描述");
        }
        boolean allergy = "true".equalsIgnoreCase(req.str("allergy")) || "1".equals(req.str("allergy"));
        String allergyHistory = req.str("allergyHistory");
        String illnessDesc = req.str("illnessDesc");
        if (allergy && allergyHistory.isEmpty()) {
            throw fail("请填写过敏史");
        }
        if (illnessDesc.isEmpty()) {
            throw fail("请填写病情描述");
        }
        r.illnessForm = Json.obj("registerId", r.registerId, "allergy", allergy,
                "allergyHistory", allergy ? allergyHistory : "", "illnessDesc", illnessDesc);
        return Json.cloud(OK, "提交成功", null);
    }

    /**
     * POST pay/v1/H5Pay {registerId}: pays a registration waiting for payment whose illness form is filled in.
     * No payment service is attached: the registration is marked paid (status 2); data = the pay order number.
     */
    static Object pay(Request req) {
        Store.User u = req.requireUser();
        State s = req.store().cloud;
        Registration r = ownRegistration(s, u, req.str("registerId"));
        if ("12".equals(r.status)) {
            throw fail("支付超时，请重新预约");
        }
        if (!"1".equals(r.status)) {
            throw fail("该预约无需支付");
        }
        if (r.illnessForm == null) {
            throw fail("请先填写病情描述");
        }
        r.status = "2";
        r.paidAt = System.currentTimeMillis();
        r.payOrderNo = "PAY" + r.registerNo;
        return Json.cloud(OK, "支付成功", r.payOrderNo);
    }

    /** POST register/v1/videoList {time}: the user's paid video consults (of that date when time is given). */
    static Object videoList(Request req) {
        Store.User u = req.requireUser();
        State s = req.store().cloud;
        String time = req.str("time");
        JsonArray list = new JsonArray();
        for (Registration r : newestFirst(s, u)) {
            if (r.registerType == 3 && Arrays.asList("2", "3", "4", "5").contains(r.status)
                    && (time.isEmpty() || time.equals(r.clinicDate))) {
                list.add(recordJson(s, r));
            }
        }
        return Json.cloud(OK, "查询成功", list);
    }

    /** POST register/v1/preList {registerId?}: the user's consulted registrations (status 4, 5), or that one. */
    static Object prescriptionList(Request req) {
        Store.User u = req.requireUser();
        State s = req.store().cloud;
        String registerId = req.str("registerId");
        JsonArray list = new JsonArray();
        if (!registerId.isEmpty()) {
            Registration r = ownRegistration(s, u, registerId);
            if ("4".equals(r.status) || "5".equals(r.status)) {
                list.add(recordJson(s, r));
            }
            return Json.cloud(OK, "查询成功", list);
        }
        for (Registration r : newestFirst(s, u)) {
            if ("4".equals(r.status) || "5".equals(r.status)) {
                list.add(recordJson(s, r));
            }
        }
        return Json.cloud(OK, "查询成功", list);
    }

    /**
     * POST client/v1/getToken?relationId=: the patient token for the prescription page, or 201 when none of the
     * user's registrations has a prescription.
     */
    static Object clientToken(Request req) {
        Store.User u = req.requireUser();
        State s = req.store().cloud;
        boolean any = false;
        for (Registration r : s.registrations.values()) {
            any |= r.userId.equals(u.id) && r.prescription != null;
        }
        if (!any) {
            return Json.cloud(NO_PRESCRIPTION, "暂无处方记录", null);
        }
        String token = s.clientTokens.computeIfAbsent(u.id, k -> req.store().newToken(18));
        return Json.cloud(OK, "查询成功", token);
    }

    /** POST sign/genSign?registerId=: the video room of a paid consult (status 2 or 3). */
    static Object videoSign(Request req) {
        Store.User u = req.requireUser();
        State s = req.store().cloud;
        Registration r = ownRegistration(s, u, req.str("registerId"));
        if (!"2".equals(r.status) && !"3".equals(r.status)) {
            throw fail("当前状态不可进入视频问诊");
        }
        return Json.cloud(OK, "查询成功", Json.obj("registerId", r.registerId, "roomId", r.registerNo,
                "userId", u.id, "doctorId", r.doctorId));
    }

    // ------------------------------------------------------------------ doctor side (tests)

    /**
     * Test side, the doctor's actions: {@code /dev/cloud/consult} {registerId, status?, diagnosis?, prescription?,
     * ageMinutes?} moves a registration on (paid 2 → 3 / 4 / 13, 3 → 4, 4 → 5), records the diagnosis and the
     * prescription, or backdates its creation (to let an unpaid one lapse). Answers {ok, item: the record}.
     */
    static Object devConsult(Request req) {
        State s = req.store().cloud;
        Registration r = s.registrations.get(req.str("registerId"));
        if (r == null) {
            throw new DevRoutes.DevError("unknown registerId");
        }
        String age = req.str("ageMinutes");
        if (!age.isEmpty()) {
            r.createdAt -= DevRoutes.toInt(age) * 60_000L;
        }
        String status = req.str("status");
        if (!status.isEmpty() && !status.equals(r.status)) {
            boolean allowed = ("2".equals(r.status) && Arrays.asList("3", "4", "13").contains(status))
                    || ("3".equals(r.status) && "4".equals(status))
                    || ("4".equals(r.status) && "5".equals(status));
            if (!allowed) {
                throw new DevRoutes.DevError("status " + r.status + " cannot become " + status);
            }
            r.status = status;
        }
        if (req.param("diagnosis") != null) {
            r.diagnosis = req.str("diagnosis");
        }
        if (req.param("prescription") != null) {
            r.prescription = req.str("prescription");
        }
        expireUnpaid(s);
        return Json.obj("ok", true, "item", recordJson(s, r));
    }

    // ------------------------------------------------------------------ helpers

    static Org requireOrg(State s, String id) {
        Org o = s.orgs.get(id);
        if (o == null) {
            throw fail("医院不存在");
        }
        return o;
    }

    static Doctor requireDoctor(State s, String id) {
        Doctor d = s.doctors.get(id);
        if (d == null) {
            throw fail("医生不存在");
        }
        return d;
    }

    static Registration ownRegistration(State s, Store.User u, String registerId) {
        Registration r = registerId == null ? null : s.registrations.get(registerId);
        if (r == null || !r.userId.equals(u.id)) {
            throw fail("挂号记录不存在");
        }
        return r;
    }

    static List<Registration> newestFirst(State s, Store.User u) {
        List<Registration> mine = new ArrayList<>();
        for (Registration r : s.registrations.values()) {
            if (r.userId.equals(u.id)) {
                mine.add(r);
            }
        }
        mine.sort((a, b) -> Long.compare(b.seq, a.seq));
        return mine;
    }

    static String orgOf(State s, Doctor d) {
        return s.depts.get(d.deptId).orgId;
    }

    static List<LocalDate> clinicWindow() {
        List<LocalDate> days = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (int i = 0; i < CLINIC_DAYS; i++) {
            days.add(today.plusDays(i));
        }
        return days;
    }

    static boolean isClinicDay(Doctor d, LocalDate day) {
        return day != null && clinicWindow().contains(day) && d.clinicDays.contains(day.getDayOfWeek());
    }

    static String scheduleDateId(Doctor d, LocalDate day) {
        return d.id + "-" + DAY_ID.format(day);
    }

    /** The day of a schedule date id of this doctor, or null. */
    static LocalDate scheduleDay(Doctor d, String scheduleDateId) {
        if (scheduleDateId == null || !scheduleDateId.startsWith(d.id + "-")) {
            return null;
        }
        try {
            return LocalDate.parse(scheduleDateId.substring(d.id.length() + 1), DAY_ID);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The doctor's first clinic day with a free time, else his first clinic day, or null. */
    static LocalDate firstClinicDay(State s, Doctor d) {
        LocalDate first = null;
        for (LocalDate day : clinicWindow()) {
            if (d.clinicDays.contains(day.getDayOfWeek())) {
                if (freeTimes(s, d, day) > 0) {
                    return day;
                }
                if (first == null) {
                    first = day;
                }
            }
        }
        return first;
    }

    static LocalDate parseDay(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(text, DAY);
        } catch (DateTimeParseException e) {
            throw fail("日期格式不正确");
        }
    }

    /** A doctors-list time: "" (any date) gives null. */
    static LocalDate parseTime(String text) {
        return parseDay(text);
    }

    /** A time is free when it has not begun yet and no registration holds it. */
    static boolean timeFree(State s, Doctor d, LocalDate day, String time) {
        LocalDate today = LocalDate.now();
        if (day.isBefore(today)) {
            return false;
        }
        if (day.equals(today) && !LocalTime.now().isBefore(LocalTime.parse(time.substring(0, 5)))) {
            return false;
        }
        String date = DAY.format(day);
        for (Registration r : s.registrations.values()) {
            if (r.doctorId.equals(d.id) && r.clinicDate.equals(date) && r.clinicTime.equals(time)
                    && HOLDS_TIME.contains(r.status)) {
                return false;
            }
        }
        return true;
    }

    static int freeTimes(State s, Doctor d, LocalDate day) {
        if (!isClinicDay(d, day)) {
            return 0;
        }
        int n = 0;
        for (String t : CLINIC_TIMES) {
            if (timeFree(s, d, day, t)) {
                n++;
            }
        }
        return n;
    }

    /** The doctors of org (and dept when given) holding a clinic on day (null = any day of the window). */
    static JsonArray doctorsOn(State s, String orgId, String deptId, LocalDate day) {
        JsonArray list = new JsonArray();
        for (Doctor d : s.doctors.values()) {
            if (!orgOf(s, d).equals(orgId) || (deptId != null && !deptId.equals(d.deptId))) {
                continue;
            }
            LocalDate on = day == null ? firstClinicDay(s, d) : (isClinicDay(d, day) ? day : null);
            if (on != null) {
                list.add(doctorJson(s, d, on));
            }
        }
        return list;
    }

    static JsonObject tab(LocalDate day, boolean free) {
        return Json.obj("anyTime", false, "day", DAY.format(day), "week", week(day), "appointment", free);
    }

    static String week(LocalDate day) {
        return "周" + "一二三四五六日".charAt(day.getDayOfWeek().getValue() - 1);
    }

    static JsonObject orgJson(Org o) {
        return Json.obj("consultOrgId", o.id, "orgName", o.name, "orgGradeLevel", o.gradeLevel, "addr", o.addr,
                "logo", "");
    }

    static JsonObject doctorJson(State s, Doctor d, LocalDate day) {
        Dept dept = s.depts.get(d.deptId);
        Org org = s.orgs.get(dept.orgId);
        return Json.obj(
                "consultEmployeeId", d.id,
                "picture", "",
                "employeeName", d.name,
                "titleName", d.title,
                "departmentName", dept.name,
                "consultDeptName", d.consultDeptName,
                "consultDeptId", dept.id,
                "consultOrgId", org.id,
                "orgName", org.name,
                "orgGradeLevel", org.gradeLevel,
                "introduction", d.intro,
                "specialSkill", d.skill,
                "scheduleDateId", day == null ? null : scheduleDateId(d, day));
    }

    /** RegistrationRecordBean (also read as CloudVideListBean and RecipeBean). Status is never null. */
    static JsonObject recordJson(State s, Registration r) {
        Doctor d = s.doctors.get(r.doctorId);
        Dept dept = s.depts.get(d.deptId);
        Org org = s.orgs.get(dept.orgId);
        return Json.obj(
                "registerId", r.registerId,
                "registerNo", r.registerNo,
                "status", r.status,
                "statusName", statusName(r.status),
                "fee", r.fee,
                "realName", r.realName,
                "idCard", r.idCard,
                "employeeName", d.name,
                "consultEmployeeId", d.id,
                "clinicDate", r.clinicDate,
                "clinicTime", r.clinicTime,
                "departmentName", dept.name,
                "orgName", org.name,
                "consultOrgId", org.id,
                "registerType", r.registerType,
                "diagnosis", r.diagnosis == null ? "" : r.diagnosis);
    }

    static int toInt(String s, int dflt) {
        if (s == null || s.isEmpty()) {
            return dflt;
        }
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
