/* Part of the backend stand-in (see HyrServer): the trucks in each company's list. */
package hyrserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class TruckApi {
    static void register(final HyrServer server) {
        server.register("hyr.mobile.truckList", call -> {
            String me = call.requireUser().get("orgcode").getAsString();
            JsonArray rows = new JsonArray();
            for (JsonElement e : server.array("trucks")) {
                if (me.equals(e.getAsJsonObject().get("owner").getAsString())) {
                    rows.add(e);
                }
            }
            return ContactApi.page(call, rows);
        });
    }
}
