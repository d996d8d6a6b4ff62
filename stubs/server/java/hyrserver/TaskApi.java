/* Part of the backend stand-in (see HyrServer): the tasks of each company, their photos and the trucks' positions and tracks. */
package hyrserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class TaskApi {
    static JsonObject task(HyrServer server, HyrServer.Call call, String param) throws HyrServer.ApiException {
        String me = call.requireUser().get("orgcode").getAsString();
        JsonObject task = server.find("tasks", "id", call.param(param));
        if (task == null || !me.equals(task.get("owner").getAsString())) {
            throw new HyrServer.ApiException(4001, "任务不存在");
        }
        return task;
    }

    /** A new task of the caller's company, from the given fields; a truck of the caller's list drives it. */
    static JsonObject create(HyrServer server, HyrServer.Call call, JsonObject fields) throws HyrServer.ApiException {
        JsonObject user = call.requireUser();
        JsonObject task = fields;
        task.addProperty("id", "K" + (server.array("tasks").size() + 1));
        task.add("owner", user.get("orgcode"));
        task.addProperty("createtime", TenderApi.now());
        task.addProperty("status_code", 1);
        task.addProperty("latertime", 0);
        task.addProperty("finishtime", "");
        task.add("updateuser", user.get("id"));
        task.add("updateusername", user.get("realname"));
        task.addProperty("remark", call.param("remark"));
        if (!call.param("truckid").isEmpty()) {
            assign(server, user, task, call.param("truckid"));
        } else if (!call.param("carrier").isEmpty()) {
            JsonObject org = server.find("orgs", "orgcode", call.param("carrier"));
            task.addProperty("orgcode", call.param("carrier"));
            task.addProperty("orgname", org == null ? call.param("carrierName") : org.get("name").getAsString());
            task.add("carrier", task.get("orgname"));
        }
        server.array("tasks").add(task);
        JsonObject data = new JsonObject();
        data.add("id", task.get("id"));
        data.add("createtime", task.get("createtime"));
        return data;
    }

    static void assign(HyrServer server, JsonObject user, JsonObject task, String truckId) throws HyrServer.ApiException {
        JsonObject truck = server.find("trucks", "id", truckId);
        if (truck == null || !user.get("orgcode").getAsString().equals(truck.get("owner").getAsString())) {
            throw new HyrServer.ApiException(4002, "车辆不存在");
        }
        for (String key : new String[] {"truckid", "carnum", "phone", "drivername"}) {
            task.add(key, truck.get(key.equals("truckid") ? "id" : key));
        }
        task.add("teamorgcode", truck.get("team_orgcode"));
        task.add("teamorgname", truck.get("team_orgname"));
    }

    static JsonObject fromBid(HyrServer server, HyrServer.Call call) throws HyrServer.ApiException {
        JsonObject exchange = BidApi.exchange(call, server);
        JsonObject task = new JsonObject();
        for (String key : new String[] {"fromcity", "tocity", "transittime", "loadtime"}) {
            task.add(key, exchange.get(key));
        }
        task.add("fromcityname", exchange.get("fromcity_name"));
        task.add("tocityname", exchange.get("tocity_name"));
        task.add("starttime", exchange.get("loadtime"));
        task.add("transitTime", exchange.get("transittime"));
        task.add("exchange_id", exchange.get("id"));
        task.addProperty("fromaddress", call.param("fromaddress"));
        task.addProperty("toaddress", call.param("toaddress"));
        return create(server, call, task);
    }

    static JsonObject position(HyrServer server, String phone) throws HyrServer.ApiException {
        JsonObject position = server.state.getAsJsonObject("positions").getAsJsonObject(phone);
        if (position == null) {
            throw new HyrServer.ApiException(4003, "暂无该车辆的位置");
        }
        return position;
    }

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
                    JsonObject row = task.deepCopy();
                    row.addProperty("photos", photos(server, task.get("id").getAsString()).size());
                    rows.add(row);
                }
            }
            return ContactApi.page(call, TenderApi.newestFirst(rows));
        });
        server.register("hyr.mobile.taskShow", call -> task(server, call, "id"));
        server.register("hyr.mobile.taskImages", call -> photos(server, task(server, call, "task_id").get("id").getAsString()));
        server.register("hyr.mobile.taskFinish", call -> {
            JsonObject task = task(server, call, "id");
            if (task.get("status_code").getAsInt() != 1) {
                throw new HyrServer.ApiException(4004, "任务已结束");
            }
            String now = TenderApi.now();
            long late = BidApi.seconds(now) - BidApi.seconds(task.get("endtime").getAsString());
            task.addProperty("status_code", 3);
            task.addProperty("finishtime", now);
            task.addProperty("latertime", Math.max(0, late));
            task.add("updateuser", call.user.get("id"));
            task.add("updateusername", call.user.get("realname"));
            JsonObject data = new JsonObject();
            data.add("finishtime", task.get("finishtime"));
            data.add("status", task.get("status_code"));
            data.add("latertime", task.get("latertime"));
            data.add("updateuser", task.get("updateuser"));
            data.add("updateusername", task.get("updateusername"));
            return data;
        });
        server.register("hyr.mobile.taskCarrierToTruck", call -> {
            JsonObject task = task(server, call, "task_id");
            assign(server, call.user, task, call.param("truckid"));
            return true;
        });
        server.register("hyr.mobile.taskCreateByForm", call -> {
            JsonObject task = new JsonObject();
            for (String key : new String[] {"fromcity", "fromcityname", "fromaddress", "tocity", "tocityname",
                    "toaddress", "starttime", "endtime"}) {
                if (call.param(key).isEmpty()) {
                    throw new HyrServer.ApiException(4005, "任务信息不完整：" + key);
                }
                task.addProperty(key, call.param(key));
            }
            return create(server, call, task);
        });
        server.register("hyr.mobile.exchangeShipperTruckToTask", call -> fromBid(server, call));
        server.register("hyr.mobile.exchangeCarrierTruckToTask", call -> fromBid(server, call));
        server.register("hyr.mobile.locationCurrent", call -> {
            call.requireUser();
            return position(server, call.param("phone"));
        });
        server.register("hyr.mobile.locationGetTrack", call -> {
            call.requireUser();
            JsonObject result = new JsonObject();
            long from = call.param("starttime").isEmpty() ? 0 : BidApi.seconds(call.param("starttime"));
            long to = call.param("endtime").isEmpty() ? Long.MAX_VALUE : BidApi.seconds(call.param("endtime"));
            JsonArray track = server.state.getAsJsonObject("tracks").getAsJsonArray(call.param("phone"));
            int seq = 0;
            for (JsonElement e : track == null ? new JsonArray() : track) {
                long time = BidApi.seconds(e.getAsJsonObject().get("time").getAsString());
                if (time >= from && time <= to) {
                    result.addProperty(String.valueOf(seq++), e.getAsJsonObject().get("latlng").getAsString());
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("totalCount", String.valueOf(seq));
            data.add("result", result);
            return data;
        });
    }

    static List<JsonObject> photos(HyrServer server, String taskId) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonElement e : server.array("photos")) {
            if (e.getAsJsonObject().get("taskid").getAsString().equals(taskId)) {
                rows.add(e.getAsJsonObject());
            }
        }
        return rows;
    }
}
