/* Part of the backend stand-in (see HyrServer): bids (exchanges), their quotes and the winner. */
package hyrserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class BidApi {
    /** A time in the app's forms, "yyyy-MM-dd HH:mm:ss" or the pickers' "yyyy-MM-dd HH:mm", in seconds. */
    static long seconds(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    .parse(time.length() == 16 ? time + ":00" : time).getTime() / 1000;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static List<JsonObject> quotes(HyrServer server, String exchangeId) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonElement e : server.array("quotes")) {
            if (e.getAsJsonObject().get("exchange_id").getAsString().equals(exchangeId)) {
                rows.add(e.getAsJsonObject());
            }
        }
        return rows;
    }

    static JsonObject exchange(HyrServer.Call call, HyrServer server) throws HyrServer.ApiException {
        String id = call.param("search_id").isEmpty() ? call.param("exchange_id") : call.param("search_id");
        JsonObject exchange = server.find("exchanges", "id", id);
        if (exchange == null) {
            throw new HyrServer.ApiException(3001, "竞价不存在");
        }
        return exchange;
    }

    /** A bid as the caller's company sees it: its own bid (type 1), one it quoted on (type 2) or another's (0). */
    static JsonObject view(HyrServer server, JsonObject exchange, String me) {
        JsonObject row = exchange.deepCopy();
        row.remove("deadline");
        List<JsonObject> quotes = quotes(server, exchange.get("id").getAsString());
        boolean mine = me.equals(exchange.get("orgcode").getAsString());
        JsonObject myLast = null;
        for (JsonObject q : quotes) {
            if (q.get("orgcode").getAsString().equals(me)) {
                myLast = q;
            }
        }
        String winner = exchange.has("winBidOperatinId") ? exchange.get("winBidOperatinId").getAsString() : "";
        JsonObject winQuote = winner.isEmpty() ? null : server.find("quotes", "id", winner);
        long left = Math.max(0, seconds(exchange.get("deadline").getAsString()) - System.currentTimeMillis() / 1000);
        row.addProperty("remaining_seconds", winQuote == null ? left : 0);
        row.addProperty("status", winQuote != null ? 5 : (left > 0 ? 1 : 6));
        row.addProperty("type", mine ? 1 : (myLast != null ? 2 : 0));
        row.addProperty("isPublishBySelf", mine ? "1" : "0");
        row.addProperty("operatin_count", quotes.size());
        row.addProperty("last_price", myLast == null ? 0 : myLast.get("price").getAsFloat());
        boolean won = winQuote != null && winQuote.get("orgcode").getAsString().equals(me);
        row.addProperty("isWinBid", winQuote == null ? "" : (won ? "1" : "0"));
        row.addProperty("isCanWinBid", mine && winQuote == null ? "1" : "0");
        row.addProperty("isCanSendTask", (mine || won) && winQuote != null ? "1" : "0");
        if (winQuote != null) {
            row.add("winbidInfo", winQuote);
        }
        return row;
    }

    static void register(final HyrServer server) {
        // A seeded bid is open for its seconds_left from the server's start.
        for (JsonElement e : server.array("exchanges")) {
            JsonObject exchange = e.getAsJsonObject();
            long deadline = System.currentTimeMillis() + exchange.remove("seconds_left").getAsLong() * 1000;
            exchange.addProperty("deadline", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(deadline)));
        }
        server.register("hyr.mobile.exchangeList", call -> {
            String me = call.requireUser().get("orgcode").getAsString();
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonElement e : server.array("exchanges")) {
                JsonObject row = view(server, e.getAsJsonObject(), me);
                boolean keep = (call.param("search_inprogress").isEmpty() || row.get("remaining_seconds").getAsLong() > 0)
                        && (call.param("search_type").isEmpty() || call.param("search_type").equals(row.get("type").getAsString()))
                        && ContactApi.matches(call, "search_fromcity", row, "fromcity")
                        && ContactApi.matches(call, "search_tocity", row, "tocity")
                        && ContactApi.matches(call, "search_carriagetype", row, "carriagetype");
                if (keep && !call.param("search_length").isEmpty()) {
                    List<String> lengths = Arrays.asList(call.param("search_length").split(","));
                    keep = lengths.contains(row.get("length_code").getAsString())
                            || (lengths.contains("0") && row.get("ismulti").getAsInt() == 1);
                }
                if (keep) {
                    rows.add(row);
                }
            }
            return ContactApi.page(call, TenderApi.newestFirst(rows));
        });
        server.register("hyr.mobile.exchangeShow", call ->
                view(server, exchange(call, server), call.requireUser().get("orgcode").getAsString()));
        server.register("hyr.mobile.exchangeLastQuotePriceInfo", call -> {
            call.requireUser();
            List<JsonObject> quotes = quotes(server, exchange(call, server).get("id").getAsString());
            return quotes.isEmpty() ? "" : quotes.get(quotes.size() - 1);
        });
        server.register("hyr.mobile.exchangeQuoteList", call -> {
            call.requireUser();
            List<JsonObject> quotes = quotes(server, exchange(call, server).get("id").getAsString());
            JsonArray newest = new JsonArray();
            for (int i = quotes.size() - 1; i >= 0; i--) {
                newest.add(quotes.get(i));
            }
            JsonObject data = new JsonObject();
            data.add("result", newest);
            return data;
        });
        server.register("hyr.mobile.exchangeQuoteCreate", call -> {
            JsonObject user = call.requireUser();
            String me = user.get("orgcode").getAsString();
            JsonObject row = view(server, exchange(call, server), me);
            if (row.get("type").getAsInt() == 1) {
                throw new HyrServer.ApiException(3002, "不能对自己发起的竞价出价");
            }
            if (row.get("status").getAsInt() >= 5) {
                throw new HyrServer.ApiException(3003, "竞价已结束");
            }
            if (!call.param("price").matches("[1-9][0-9]*")) {
                throw new HyrServer.ApiException(3004, "报价有误");
            }
            JsonObject org = server.find("orgs", "orgcode", me);
            JsonObject quote = new JsonObject();
            quote.addProperty("id", "Q" + (server.array("quotes").size() + 1));
            quote.add("exchange_id", row.get("id"));
            quote.addProperty("orgcode", me);
            quote.add("orgname", org.get("name"));
            quote.add("company_type", org.get("company_type"));
            quote.add("company_type_name", org.get("company_type_name"));
            quote.addProperty("user_type", "1");
            quote.add("phone", user.get("phone"));
            quote.addProperty("price", call.param("price"));
            quote.addProperty("dealtime", TenderApi.now());
            quote.addProperty("isWinBid", "0");
            server.array("quotes").add(quote);
            return quote;
        });
        server.register("hyr.mobile.exchangeMarkWinBid", call -> {
            JsonObject exchange = exchange(call, server);
            JsonObject row = view(server, exchange, call.requireUser().get("orgcode").getAsString());
            JsonObject quote = server.find("quotes", "id", call.param("operatin_id"));
            if (!"1".equals(row.get("isCanWinBid").getAsString()) || quote == null
                    || !quote.get("exchange_id").getAsString().equals(row.get("id").getAsString())) {
                throw new HyrServer.ApiException(3005, "不能选定中标");
            }
            quote.addProperty("isWinBid", "1");
            exchange.add("winBidOperatinId", quote.get("id"));
            return true;
        });
    }
}
