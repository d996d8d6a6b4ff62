/* Part of the backend stand-in (see HyrServer): SMS codes, login, registration, profiles and the company's visibility switches. */
package hyrserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Random;

class UserApi {
    /** A user as the app keeps it: the user with its company under organ, and with or without its token. */
    static JsonObject view(HyrServer server, JsonObject user, boolean withToken) {
        JsonObject row = user.deepCopy();
        row.remove("password");
        row.remove("state");
        if (!withToken) {
            row.remove("token");
        }
        row.add("organ", server.find("orgs", "orgcode", user.get("orgcode").getAsString()));
        return row;
    }

    static void require(HyrServer.Call call, String... keys) throws HyrServer.ApiException {
        for (String key : keys) {
            if (call.param(key).trim().isEmpty()) {
                throw new HyrServer.ApiException(6001, "资料不完整：" + key);
            }
        }
    }

    static void checkCaptcha(HyrServer server, HyrServer.Call call) throws HyrServer.ApiException {
        JsonObject captchas = server.state.getAsJsonObject("captchas");
        if (!captchas.has(call.param("phone"))
                || !captchas.get(call.param("phone")).getAsString().equals(call.param("captcha"))) {
            throw new HyrServer.ApiException(6002, "验证码错误");
        }
    }

    /** Writes the company's profile fields from the request into org, the place names from the state's areas. */
    static void profile(HyrServer server, HyrServer.Call call, JsonObject org) {
        org.addProperty("name", call.param("name"));
        org.addProperty("company_type", call.param("company_type"));
        org.addProperty("province", call.param("province"));
        org.addProperty("city", call.param("city"));
        org.addProperty("province_name", "");
        org.addProperty("city_name", "");
        for (Map.Entry<String, JsonElement> area : server.state.getAsJsonObject("areas").entrySet()) {
            JsonObject province = area.getValue().getAsJsonObject().getAsJsonObject(call.param("province"));
            if (province != null) {
                org.add("province_name", province.get("name"));
                JsonObject city = province.getAsJsonObject("cities").getAsJsonObject(call.param("city"));
                if (city != null) {
                    org.add("city_name", city.get("name"));
                }
            }
        }
        org.addProperty("is_receipt", call.param("is_receipt"));
        org.addProperty("tax_ratio", call.param("tax_ratio"));
    }

    static void register(final HyrServer server) {
        // The SMS codes sent, by phone; the SMS itself is a device's, so a run reads the code here.
        server.state.add("captchas", new JsonObject());
        server.register("hyr.mobile.captchaCreate", call -> {
            if (!call.param("phone").matches("1[34578][0-9]{9}")) {
                throw new HyrServer.ApiException(6003, "手机号码有误");
            }
            String code = String.format("%06d", new Random().nextInt(1000000));
            server.state.getAsJsonObject("captchas").addProperty(call.param("phone"), code);
            System.out.println("SMS to " + call.param("phone") + ": 【货运人】您的验证码:" + code);
            return true;
        });
        server.register("hyr.mobile.userLogin", call -> {
            JsonObject user;
            if ("1".equals(call.param("mode"))) {
                user = server.find("users", "username", call.param("username"));
                if (user == null || !user.get("password").getAsString().equals(call.param("password"))) {
                    throw new HyrServer.ApiException(6004, "用户名或密码错误");
                }
            } else {
                checkCaptcha(server, call);
                user = server.find("users", "phone", call.param("phone"));
                if (user == null) {
                    throw new HyrServer.ApiException(6005, "该手机号未注册");
                }
            }
            String state = user.has("state") ? user.get("state").getAsString() : "";
            if (state.isEmpty()) {
                return view(server, user, true).toString();
            }
            JsonObject data = new JsonObject();
            data.addProperty("code", Integer.parseInt(state));
            if ("901".equals(state) || "903".equals(state)) {
                JsonObject center = new JsonObject();
                center.add("orgcode", user.get("orgcode"));
                data.addProperty("codeMsg", "请完善资料");
                data.add("id", user.get("id"));
                data.add("token", user.get("token"));
                data.addProperty("ucenterUser", center.toString());
            }
            return data.toString();
        });
        server.register("hyr.mobile.userCreate", call -> {
            require(call, "realname", "phone", "name", "company_type", "department", "province", "city");
            checkCaptcha(server, call);
            if (server.find("users", "phone", call.param("phone")) != null) {
                throw new HyrServer.ApiException(6006, "该手机号已注册<br/>如有疑问请联系客服");
            }
            JsonObject org = new JsonObject();
            org.addProperty("orgcode", "ORG" + (100 + server.array("orgs").size()));
            profile(server, call, org);
            for (String flag : new String[] {"isshow", "is_alltruckshow", "is_teamtruckshow", "isAuthor"}) {
                org.addProperty(flag, 0);
            }
            server.array("orgs").add(org);
            JsonObject user = new JsonObject();
            user.addProperty("id", String.valueOf(200 + server.array("users").size()));
            user.addProperty("token", "tk" + user.get("id").getAsString());
            user.add("orgcode", org.get("orgcode"));
            user.addProperty("phone", call.param("phone"));
            user.addProperty("realname", call.param("realname"));
            user.addProperty("department", call.param("department"));
            server.array("users").add(user);
            return view(server, user, true);
        });
        server.register("hyr.mobile.getOrgInfo", call -> {
            JsonObject org = server.find("orgs", "orgcode", call.param("orgcode"));
            if (org == null) {
                throw new HyrServer.ApiException(6007, "企业不存在");
            }
            return org;
        });
        server.register("hyr.mobile.userHyrWizard", call -> {
            JsonObject user = call.requireUser();
            require(call, "realname", "department");
            user.addProperty("realname", call.param("realname"));
            user.addProperty("department", call.param("department"));
            // The company's invoice terms, as the completed form confirms them.
            JsonObject org = server.find("orgs", "orgcode", user.get("orgcode").getAsString());
            org.addProperty("is_receipt", call.param("is_receipt"));
            org.addProperty("tax_ratio", call.param("tax_ratio"));
            user.remove("state");
            return view(server, user, true);
        });
        server.register("hyr.mobile.userDoEditEnterpriseProfile", call -> {
            JsonObject user = call.requireUser();
            require(call, "realname", "province", "city", "name", "company_type", "department");
            JsonObject org = server.find("orgs", "orgcode", user.get("orgcode").getAsString());
            profile(server, call, org);
            org.addProperty("sign", call.param("sign"));
            org.addProperty("about", call.param("about"));
            for (String key : new String[] {"realname", "id_card", "department"}) {
                user.addProperty(key, call.param(key));
            }
            user.remove("state");
            return view(server, user, false);
        });
        server.register("hyr.mobile.userDoEditEnterpriseRelationShow", call -> {
            JsonObject org = server.find("orgs", "orgcode", call.requireUser().get("orgcode").getAsString());
            for (String flag : new String[] {"isshow", "is_alltruckshow", "is_teamtruckshow"}) {
                if (call.params.has(flag)) {
                    org.addProperty(flag, "1".equals(call.param(flag)) ? 1 : 0);
                }
            }
            return true;
        });
        server.register("hyr.mobile.pushDeviceTokenRegister", call -> {
            call.requireUser().addProperty("push_cid", call.param("cid"));
            return true;
        });
        server.register("mop.userlog.receiveLogStatus", call -> {
            call.requireUser().addProperty("device", call.param("model") + " " + call.param("os"));
            return true;
        });
    }
}
