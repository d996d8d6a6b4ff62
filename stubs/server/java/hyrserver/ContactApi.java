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
        for (String key : new String[] {"orgcode", "company_type", "city", "city_name", "sign", "about",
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
                if (!me.equals(row.get("orgcode").getAsString()) && matches(call, "status", row, "status")) {
                    rows.add(row);
                }
            }
            return page(call, rows);
        });
    }
}
