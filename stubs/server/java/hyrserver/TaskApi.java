/* Part of the backend stand-in (see HyrServer): the tasks of each company, their photos and truck positions. */
package hyrserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class TaskApi {
    static void register(final HyrServer server) {
        server.register("hyr.mobile.taskList", call -> {
            String me = call.requireUser().get("orgcode").getAsString();
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonElement e : server.array("tasks")) {
                JsonObject task = e.getAsJsonObject();
                if (me.equals(task.get("owner").getAsString())
                        && ContactApi.matches(call, "exchange_id", task, "exchange_id")
                        && ContactApi.matches(call, "truckid", task, "truckid")
                        && ContactApi.matches(call, "fromcity", task, "fromcity")
                        && ContactApi.matches(call, "tocity", task, "tocity")
                        && ContactApi.matches(call, "status", task, "status_code")) {
                    rows.add(task);
                }
            }
            return ContactApi.page(call, TenderApi.newestFirst(rows));
        });
    }
}
