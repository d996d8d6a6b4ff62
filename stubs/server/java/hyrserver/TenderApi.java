/* Part of the backend stand-in (see HyrServer): tender posts, cooperations, back-haul capacities and their comments. */
package hyrserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class TenderApi {
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** The newest first: createtime descending. */
    static JsonArray newestFirst(List<JsonObject> rows) {
        rows.sort((a, b) -> b.get("createtime").getAsString().compareTo(a.get("createtime").getAsString()));
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }

    static List<JsonObject> commentsOf(HyrServer server, String fgid) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonElement e : server.array("comments")) {
            if (e.getAsJsonObject().get("fgid").getAsString().equals(fgid)) {
                rows.add(e.getAsJsonObject());
            }
        }
        return rows;
    }

    /** The author's fields of a new post or comment: the caller and the caller's company. */
    static JsonObject authored(HyrServer server, JsonObject user, String prefix) {
        JsonObject org = server.find("orgs", "orgcode", user.get("orgcode").getAsString());
        JsonObject row = new JsonObject();
        row.addProperty("gid", prefix + (server.array("comments").size() + server.array("capacities").size() + 1));
        row.add("createuser", user.get("id"));
        row.add("createuser_name", user.get("realname"));
        row.add("orgcode", org.get("orgcode"));
        row.add("orgname", org.get("name"));
        row.add("company_type", org.get("company_type"));
        row.addProperty("createtime", now());
        return row;
    }

    static void list(final HyrServer server, String method, final String kind) {
        server.register(method, call -> {
            call.requireUser();
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonElement e : server.array(kind)) {
                JsonObject row = e.getAsJsonObject().deepCopy();
                List<JsonObject> comments = commentsOf(server, row.get("gid").getAsString());
                row.addProperty("comments_count", comments.size());
                boolean commented = false;
                for (JsonObject c : comments) {
                    commented |= c.get("createuser").getAsString().equals(call.param("commentuser"));
                }
                if ((call.param("createuser").isEmpty() || call.param("createuser").equals(row.get("createuser").getAsString()))
                        && (call.param("commentuser").isEmpty() || commented)) {
                    rows.add(row);
                }
            }
            return ContactApi.page(call, newestFirst(rows));
        });
    }

    static void register(final HyrServer server) {
        list(server, "hyr.mobile.getTenderPosts", "tenders");
        list(server, "hyr.mobile.getProjectCooperations", "cooperations");
        list(server, "hyr.mobile.getBackCapacities", "capacities");
        server.register("hyr.mobile.getComments", call -> {
            call.requireUser();
            return ContactApi.page(call, newestFirst(commentsOf(server, call.param("fgid"))));
        });
        server.register("hyr.mobile.createComment", call -> {
            if (call.param("content").trim().isEmpty()) {
                throw new HyrServer.ApiException(2001, "评论内容不能为空");
            }
            JsonObject comment = authored(server, call.requireUser(), "M");
            comment.addProperty("fgid", call.param("fgid"));
            comment.addProperty("content", call.param("content"));
            JsonObject parent = call.param("parentid").isEmpty() ? null
                    : server.find("comments", "gid", call.param("parentid"));
            if (parent != null) {
                comment.add("parentid", parent.get("gid"));
                comment.add("parent_createuser", parent.get("createuser"));
                comment.add("parent_createuser_name", parent.get("createuser_name"));
            }
            server.array("comments").add(comment);
            return comment;
        });
        server.register("hyr.mobile.createBackCapacity", call -> {
            JsonObject capacity = authored(server, call.requireUser(), "B");
            for (String key : new String[] {"content", "fromcity_name", "tocity_name"}) {
                capacity.addProperty(key, call.param(key));
            }
            server.array("capacities").add(capacity);
            return capacity;
        });
    }
}
