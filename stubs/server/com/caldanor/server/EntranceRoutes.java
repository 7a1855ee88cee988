package com.caldanor.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entrances of a module page (ConsultRoomActivity / CommonListActivity: 出行服务记录, 疫情防控, 检查检验查询 ...):
 * <ul>
 *   <li>{@code GET api/v2/channel/entrance/list?code=<module>&title=<area code>[&type=]} (ApiService.getAppEntrances):
 *       BaseResult&lt;List&lt;AppEntranceBean&gt;&gt;, the module's entrances in their published order; an entrance
 *       with a non-empty {@code scope} is only listed for that area code. No module code → code 1.</li>
 *   <li>{@code POST /dev/entrances {"code":"YQFK","items":[AppEntranceBean, ...]}} (test side): replaces the
 *       module's entrances; answers {@code {"ok":true,"count":n}}.</li>
 * </ul>
 * A new server lists the entrances of {@link #seed()} for the home page's module codes YQFK, JCJYCX and CXFWJL.
 * AppEntranceBean fields: title, showTitle, subTitle, showSubTitle, image, type, scope, use,
 * link {type NATIVE|DYNAMIC|NONE, appCode, forwardContent, title, showTitle, linkType, needLogin, needAuth}.
 */
final class EntranceRoutes {

    private EntranceRoutes() {
    }

    static void register(Router r) {
        r.route("api/v2/channel/entrance/list", EntranceRoutes::list);
        r.route("dev/entrances", EntranceRoutes::publish);
    }

    /**
     * The published entrances of the home page's modules: 疫情防控 (新冠肺炎防控, 鼠疫防控, routed natively),
     * 检查检验查询 and 出行服务记录 (web pages).
     */
    static Map<String, List<JsonObject>> seed() {
        Map<String, List<JsonObject>> m = new HashMap<>();
        m.put("YQFK", new ArrayList<>(List.of(entrance("新冠肺炎防控", "NATIVE", "XGFY", ""),
                entrance("鼠疫防控", "NATIVE", "SYFK", ""))));
        m.put("JCJYCX", new ArrayList<>(List.of(entrance("检查检验报告", "DYNAMIC", "JCBG",
                "https://www.portal.example/nmg-health/index.html#/inspection?from=ihealth"))));
        m.put("CXFWJL", new ArrayList<>(List.of(entrance("出行服务记录", "DYNAMIC", "CXJL",
                "https://www.portal.example/nmg-pass-v2/index.html#/travel?from=ihealth"))));
        return m;
    }

    private static JsonObject entrance(String title, String type, String appCode, String forwardContent) {
        return Json.obj("title", title, "showTitle", true, "use", true, "link", Json.obj("type", type,
                "appCode", appCode, "forwardContent", forwardContent, "title", title, "showTitle", true,
                "linkType", "NONE", "needLogin", false, "needAuth", false));
    }

    static Object list(Request req) {
        String code = req.str("code");
        if (code.isEmpty()) {
            throw BizException.fail("缺少模块编码");
        }
        String area = req.str("title", "city");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : req.store().entrances.getOrDefault(code, new ArrayList<>())) {
            JsonElement scope = e.get("scope");
            String s = scope == null || scope.isJsonNull() ? "" : scope.getAsString();
            if (s.isEmpty() || area.isEmpty() || s.equals(area)) {
                out.add(e);
            }
        }
        return Json.ok("", out);
    }

    static Object publish(Request req) {
        String code = req.str("code");
        JsonElement items = req.body().get("items");
        if (code.isEmpty() || items == null || !items.isJsonArray()) {
            throw new DevRoutes.DevError("code and items (an array) are required");
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : (JsonArray) items) {
            if (!e.isJsonObject()) {
                throw new DevRoutes.DevError("each item must be an object");
            }
            list.add(e.getAsJsonObject());
        }
        req.store().entrances.put(code, list);
        return Json.obj("ok", true, "count", list.size());
    }
}
