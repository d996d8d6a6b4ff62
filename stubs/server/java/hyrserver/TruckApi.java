/* Part of the backend stand-in (see HyrServer): the trucks in each company's list, their fleets, favourites and authorisation. */
package hyrserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

class TruckApi {
    /** True when the truck's comma list under key shares a value with the param's comma list (or the param is empty). */
    static boolean any(HyrServer.Call call, String param, JsonObject truck, String key) {
        if (call.param(param).isEmpty()) {
            return true;
        }
        List<String> have = Arrays.asList(truck.get(key).getAsString().split(","));
        for (String wanted : call.param(param).split(",")) {
            if (have.contains(wanted)) {
                return true;
            }
        }
        return false;
    }

    static boolean like(HyrServer.Call call, String param, JsonObject truck, String key) {
        return truck.get(key).getAsString().contains(call.param(param));
    }

    static JsonObject truck(HyrServer server, HyrServer.Call call, String param) throws HyrServer.ApiException {
        String me = call.requireUser().get("orgcode").getAsString();
        JsonObject truck = server.find("trucks", "id", call.param(param));
        if (truck == null || !me.equals(truck.get("owner").getAsString())) {
            throw new HyrServer.ApiException(5001, "车辆不存在");
        }
        return truck;
    }

    static void register(final HyrServer server) {
        server.register("hyr.mobile.truckList", call -> {
            String me = call.requireUser().get("orgcode").getAsString();
            String owner = me;
            String shared = null;
            // Another company's trucks as it shares them with the caller: all, or its fleet's.
            if (!call.param("orgcode").isEmpty() && !me.equals(call.param("orgcode"))) {
                JsonObject org = server.find("orgs", "orgcode", call.param("orgcode"));
                owner = call.param("orgcode");
                shared = "1".equals(call.param("mode")) ? "is_alltruckshow" : "is_teamtruckshow";
                if (org == null || org.get(shared).getAsInt() != 1) {
                    owner = "";
                }
            }
            JsonArray rows = new JsonArray();
            for (JsonElement e : server.array("trucks")) {
                JsonObject truck = e.getAsJsonObject();
                if (owner.equals(truck.get("owner").getAsString())
                        && ("is_alltruckshow".equals(shared) || shared == null || "2".equals(truck.get("fromtype").getAsString()))
                        && ContactApi.matches(call, "fromcity", truck, "city")
                        && ContactApi.matches(call, "length", truck, "length_code")
                        && ContactApi.matches(call, "carriagetype", truck, "carriagetype_code")
                        && ContactApi.matches(call, "status", truck, "status")
                        && ContactApi.matches(call, "fromtype", truck, "fromtype")
                        && ContactApi.matches(call, "favourite", truck, "favourite")
                        && any(call, "oftencity", truck, "oftencity")
                        && like(call, "carnum", truck, "carnum") && like(call, "phone", truck, "phone")) {
                    rows.add(truck);
                }
            }
            return ContactApi.page(call, rows);
        });
        server.register("hyr.mobile.truckShow", call -> truck(server, call, "id"));
        server.register("hyr.mobile.truckFavourite", call -> {
            truck(server, call, "truckid").addProperty("favourite", "1".equals(call.param("favourite")) ? "1" : "0");
            return true;
        });
        server.register("hyr.mobile.truckAuth", call -> {
            JsonObject truck = truck(server, call, "truckid");
            if ("2".equals(truck.get("isauth").getAsString())) {
                throw new HyrServer.ApiException(5002, "该车辆已授权");
            }
            truck.addProperty("isauth", "1");
            truck.addProperty("auth_message", call.param("message"));
            return truck;
        });
        server.register("hyr.mobile.truckJoinTeamAgree", call -> {
            JsonObject truck = truck(server, call, "id");
            if (!"1".equals(truck.get("is_btn").getAsString())) {
                throw new HyrServer.ApiException(5003, "没有待处理的入队申请");
            }
            truck.addProperty("is_btn", "0");
            truck.addProperty("fromtype", "2");
            return true;
        });
        server.register("hyr.mobile.truckJoinTeamReject", call -> {
            JsonObject truck = truck(server, call, "id");
            if (!"1".equals(truck.get("is_btn").getAsString())) {
                throw new HyrServer.ApiException(5003, "没有待处理的入队申请");
            }
            server.array("trucks").remove(truck);
            return true;
        });
        server.register("hyr.mobile.truckRemove", call -> server.array("trucks").remove(truck(server, call, "id")));
        server.register("hyr.mobile.truckSave", call -> {
            JsonObject truck = truck(server, call, "id");
            for (String key : new String[] {"drivername", "phone", "weight", "volume", "remark"}) {
                if (call.params.has(key)) {
                    truck.addProperty(key, call.param(key));
                }
            }
            return truck;
        });
    }
}
