/* Part of the backend stand-in (see HyrServer): the system methods, dictionaries and cities. */
package hyrserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

class SystemApi {
    static void register(final HyrServer server) {
        server.register("hyr.mobile.sysDictList", call -> server.array("dicts"));
        server.register("hyr.mobile.cityList", call -> {
            String updatetime = server.state.get("city_updatetime").getAsString();
            // Nothing has changed since the caller's last sync.
            if (call.param("updatetime").compareTo(updatetime) >= 0) {
                return "";
            }
            JsonObject result = new JsonObject();
            for (Map.Entry<String, JsonElement> area : server.state.getAsJsonObject("areas").entrySet()) {
                JsonObject provinces = new JsonObject();
                for (Map.Entry<String, JsonElement> p : area.getValue().getAsJsonObject().entrySet()) {
                    JsonObject province = p.getValue().getAsJsonObject().deepCopy();
                    province.add("cityList", province.remove("cities"));
                    provinces.add(p.getKey(), province);
                }
                result.add(area.getKey(), provinces);
            }
            JsonObject data = new JsonObject();
            data.addProperty("updatetime", updatetime);
            data.add("result", result);
            return data;
        });
    }
}
