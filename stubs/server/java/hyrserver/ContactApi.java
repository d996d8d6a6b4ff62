/* Part of the backend stand-in (see HyrServer): companies and the relations between them. */
package hyrserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

class ContactApi {
    /** The caller's relation record towards orgcode, made (status "0") when there is none yet. */
    static JsonObject relation(HyrServer server, String from, String to) {
        for (JsonElement e : server.array("relations")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("from").getAsString().equals(from) && r.get("to").getAsString().equals(to)) {
                return r;
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("from", from);
        r.addProperty("to", to);
        r.addProperty("status", "0");
        r.addProperty("is_favourite", "0");
        r.addProperty("is_push", "1");
        r.addProperty("message", "");
        server.array("relations").add(r);
        return r;
    }

    /** A company as the caller sees it: its profile and the caller's relation to it. */
    static JsonObject contact(HyrServer server, String from, JsonObject org) {
        JsonObject row = new JsonObject();
        for (String key : new String[] {"orgcode", "company_type", "city", "city_name", "sign", "about", "phone",
                "is_teamtruckshow", "is_alltruckshow"}) {
            row.add(key, org.get(key));
        }
        row.add("orgname", org.get("name"));
        row.addProperty("isauth", org.get("isAuthor").getAsString());
        row.addProperty("isSelf", from.equals(org.get("orgcode").getAsString()) ? "1" : "0");
        JsonObject r = relation(server, from, org.get("orgcode").getAsString());
        for (String key : new String[] {"status", "is_favourite", "is_push", "message"}) {
            row.add(key, r.get(key));
        }
        return row;
    }

    static JsonObject other(HyrServer server, HyrServer.Call call) throws HyrServer.ApiException {
        JsonObject org = server.find("orgs", "orgcode", call.param("follow_orgcode"));
        if (org == null) {
            throw new HyrServer.ApiException(2102, "企业不存在");
        }
        return org;
    }

    static JsonObject mine(HyrServer server, HyrServer.Call call) throws HyrServer.ApiException {
        return relation(server, call.requireUser().get("orgcode").getAsString(),
                other(server, call).get("orgcode").getAsString());
    }

    /** Moves a relation from status `from` (as the caller sees it) to `mine` for the caller and `theirs` for the other side. */
    static Object setBoth(HyrServer server, HyrServer.Call call, String from, String mine, String theirs)
            throws HyrServer.ApiException {
        JsonObject r = mine(server, call);
        if (!from.equals(r.get("status").getAsString())) {
            throw new HyrServer.ApiException(2103, "合作状态已变化，请刷新");
        }
        r.addProperty("status", mine);
        r.addProperty("message", "");
        JsonObject back = relation(server, r.get("to").getAsString(), r.get("from").getAsString());
        back.addProperty("status", theirs);
        back.addProperty("message", "2".equals(theirs) ? call.param("message") : "");
        return true;
    }

    static JsonObject page(HyrServer.Call call, JsonArray rows) {
        int size = Integer.parseInt(call.param("pageSize").isEmpty() ? "10" : call.param("pageSize"));
        int from = (Integer.parseInt(call.param("pageNo").isEmpty() ? "1" : call.param("pageNo")) - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = from; i < rows.size() && i < from + size; i++) {
            page.add(rows.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("result", page);
        return data;
    }

    static boolean matches(HyrServer.Call call, String param, JsonObject row, String key) {
        List<String> wanted = Arrays.asList(call.param(param).split(","));
        return call.param(param).isEmpty() || wanted.contains(row.get(key).getAsString());
    }

    /** A message from the caller's company, kept for the other side to list. */
    static JsonObject message(HyrServer server, JsonObject user, String to, String contents) {
        JsonObject org = server.find("orgs", "orgcode", user.get("orgcode").getAsString());
        JsonObject message = new JsonObject();
        message.addProperty("id", "M" + (server.array("messages").size() + 1));
        message.add("orgcode", org.get("orgcode"));
        message.add("name", org.get("name"));
        message.add("company_type", org.get("company_type"));
        message.add("company_type_name", org.get("company_type_name"));
        message.add("createuser_name", user.get("realname"));
        message.addProperty("to", to);
        message.addProperty("contents", contents);
        message.addProperty("createtime", TenderApi.now());
        server.array("messages").add(message);
        return message;
    }

    static void register(final HyrServer server) {
        server.register("hyr.mobile.imessageListFromOrg", call -> {
            String me = call.requireUser().get("orgcode").getAsString();
            String other = call.param("from_orgcode");
            java.util.List<JsonObject> rows = new java.util.ArrayList<JsonObject>();
            for (JsonElement e : server.array("messages")) {
                JsonObject m = e.getAsJsonObject();
                String from = m.get("orgcode").getAsString();
                String to = m.get("to").getAsString();
                if ((from.equals(me) && to.equals(other)) || (from.equals(other) && to.equals(me))) {
                    rows.add(m);
                }
            }
            return page(call, TenderApi.newestFirst(rows)).get("result");
        });
        server.register("hyr.mobile.imessageSendToOrg", call -> {
            JsonObject user = call.requireUser();
            if (!"3".equals(relation(server, user.get("orgcode").getAsString(), call.param("follow_orgcode"))
                    .get("status").getAsString())) {
                throw new HyrServer.ApiException(2, "你们已不是合作关系，不能发送消息");
            }
            return message(server, user, call.param("follow_orgcode"), call.param("contents"));
        });
        server.register("hyr.mobile.imessageSendToOrgs", call -> {
            JsonObject user = call.requireUser();
            JsonArray sent = new JsonArray();
            for (String to : call.param("sendlist").split(",")) {
                // sendmode 1 sends to trucks, 0 to companies.
                sent.add(message(server, user, ("1".equals(call.param("sendmode")) ? "truck:" : "") + to,
                        call.param("contents")));
            }
            return sent;
        });
        server.register("hyr.mobile.relationList", call -> {
            String me = call.requireUser().get("orgcode").getAsString();
            JsonArray rows = new JsonArray();
            for (JsonElement org : server.array("orgs")) {
                JsonObject row = contact(server, me, org.getAsJsonObject());
                boolean shown = org.getAsJsonObject().get("isshow").getAsInt() == 1;
                if (!me.equals(row.get("orgcode").getAsString()) && matches(call, "status", row, "status")
                        && matches(call, "company_type", row, "company_type")
                        && matches(call, "search_org_city", row, "city")
                        && matches(call, "is_favourite", row, "is_favourite")
                        && (shown || !"0".equals(row.get("status").getAsString()))
                        // 我的联系人: a relation of any status, or a favourite (the app's own offline rule).
                        && (call.param("search_type").isEmpty() || !"0".equals(row.get("status").getAsString())
                                || "1".equals(row.get("is_favourite").getAsString()))
                        && row.get("orgname").getAsString().contains(call.param("search_orgname"))
                        && org.getAsJsonObject().get("phone").getAsString().contains(call.param("search_phone"))) {
                    rows.add(row);
                }
            }
            return page(call, rows);
        });
        server.register("hyr.mobile.relationShow", call -> {
            String me = call.requireUser().get("orgcode").getAsString();
            JsonObject org = other(server, call);
            JsonObject row = contact(server, me, org);
            int team = 0;
            int all = 0;
            for (JsonElement e : server.array("trucks")) {
                if (e.getAsJsonObject().get("owner").getAsString().equals(org.get("orgcode").getAsString())) {
                    all++;
                    team += "2".equals(e.getAsJsonObject().get("fromtype").getAsString()) ? 1 : 0;
                }
            }
            row.addProperty("teamTotal", String.valueOf(team));
            row.addProperty("allTotal", String.valueOf(all));
            JsonObject mine = relation(server, me, org.get("orgcode").getAsString());
            row.addProperty("share_type", mine.has("share_type") ? mine.get("share_type").getAsString() : "0");
            row.addProperty("is_share", "2".equals(row.get("share_type").getAsString()) ? "全部共享"
                    : ("1".equals(row.get("share_type").getAsString()) ? "选择共享" : "未共享"));
            return row;
        });
        // Applying makes the relation pending on both sides: applying for me, awaiting agreement for the other.
        server.register("hyr.mobile.relationApply", call -> setBoth(server, call, "0", "1", "2"));
        server.register("hyr.mobile.relationApplyCancel", call -> setBoth(server, call, "1", "0", "0"));
        server.register("hyr.mobile.relationAgree", call -> setBoth(server, call, "2", "3", "3"));
        server.register("hyr.mobile.relationReject", call -> setBoth(server, call, "2", "0", "0"));
        server.register("hyr.mobile.relationCancel", call -> setBoth(server, call, "3", "0", "0"));
        server.register("hyr.mobile.relationFavourite", call -> {
            mine(server, call).addProperty("is_favourite", "1".equals(call.param("is_favourite")) ? "1" : "0");
            return true;
        });
        server.register("hyr.mobile.relationPushStatus", call -> {
            JsonObject r = mine(server, call);
            r.addProperty("is_push", "0".equals(call.param("is_push")) ? "0" : "1");
            return "1".equals(r.get("is_push").getAsString());
        });
        server.register("hyr.mobile.countSelfTeamTruck", call -> {
            String me = call.requireUser().get("orgcode").getAsString();
            int total = 0;
            for (JsonElement e : server.array("trucks")) {
                total += me.equals(e.getAsJsonObject().get("owner").getAsString()) ? 1 : 0;
            }
            JsonObject data = new JsonObject();
            data.addProperty("total", String.valueOf(total));
            return data;
        });
        server.register("hyr.mobile.relationUpdateTeamShareType", call -> {
            JsonObject r = mine(server, call);
            if (!"3".equals(r.get("status").getAsString())) {
                throw new HyrServer.ApiException(2, "你们已不是合作关系");
            }
            r.addProperty("share_type", call.param("teamShareType"));
            r.addProperty("truckIds", call.param("truckIds"));
            return true;
        });
        server.register("hyr.mobile.messageCreate", call -> {
            JsonObject user = call.requireUser();
            if (call.param("contents").isEmpty() || call.param("contactuser").isEmpty() || call.param("contactphone").isEmpty()) {
                throw new HyrServer.ApiException(2101, "留言信息不完整");
            }
            JsonObject m = message(server, user, "note:" + call.param("follow_orgcode"), call.param("contents"));
            for (String key : new String[] {"contactuser", "contactphone", "contacttel"}) {
                m.addProperty(key, call.param(key));
            }
            return true;
        });
        // Companies the caller has no relation with yet, shown in the directory; the caller's own
        // company is among them (isSelf "1"), and the app leaves it out; the total counts only the others.
        server.register("hyr.mobile.getGuessLikeRelation", call -> {
            String me = call.requireUser().get("orgcode").getAsString();
            JsonArray rows = new JsonArray();
            int total = 0;
            for (JsonElement org : server.array("orgs")) {
                JsonObject row = contact(server, me, org.getAsJsonObject());
                if ("0".equals(row.get("status").getAsString())) {
                    rows.add(row);
                    total += "0".equals(row.get("isSelf").getAsString()) ? 1 : 0;
                }
            }
            JsonObject data = new JsonObject();
            data.add("data", page(call, rows).get("result"));
            data.addProperty("total", total);
            data.addProperty("reason", "同城企业");
            data.addProperty("reasonCode", "1");
            return data;
        });
    }
}
