/*
 * Fills the local province and city tables, either from the server's city list or from a bundled
 * XML asset, and later looks cities up by id. syncCityDict sends the last saved update time and
 * parses the nested area, province and city JSON reply into Province and City objects. It hands
 * both lists to storeCities, which appends a nationwide province and saves or updates everything
 * through DbHelper's database. parse builds the same two lists from an asset file. Progress is
 * kept in the hyr_manager preferences: key_sys_city_sync becomes 1 after a stored sync and -1
 * after any failure.
 */
package com.bratavik.hyr.manager.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.common.Urls;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.entity.Province;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class CitySyncHelper {

  /**
   * Type codes given to City; both parsers here only ever create CITY_TYPE_BRATAVIK cities.
   */
  public static final String CITY_TYPE_STANDARD = "1";
  public static final String CITY_TYPE_BRATAVIK = "2";

  /**
   * Returns as soon as the request is queued; the listeners run later and keep the passed context
   * for preference and database writes.
   */
  public static void syncCityDict(final Context context) {

    Response.Listener<String> listener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          JSONObject json = new JSONObject(response);
          // A missing code throws and lands in the catch, which sets the flag to -1. A non-zero
          // code writes nothing, leaving the flag and updatetime as they were.
          if (json.getInt("code") == 0) {
            String dataStr = json.getString("data");
            // The raw string is checked first because data may arrive as an empty array or null
            // instead of an object. getJSONObject would throw on either, and the catch would then
            // mark the sync as failed.
            if (!TextUtils.isEmpty(dataStr) && !"[]".equals(dataStr) && !"null".equals(dataStr)) {
              JSONObject data = json.getJSONObject("data");
              String updateTime = data.getString("updatetime");
              List<Province> provinceList = new ArrayList<Province>();
              List<City> cityList = new ArrayList<City>();

              String resultStr = data.getString("result");
              if (!TextUtils.isEmpty(resultStr) && !"[]".equals(resultStr) && !"null".equals(resultStr)) {
                JSONObject result = data.getJSONObject("result");
                // Result is keyed by area code, then province id, and each province holds a
                // cityList keyed by city id. Example: {"1":{"11":{...,"cityList":{"1101":{...}}}}}
                // yields Province("11","1",name) and City("1101","2",name,xnum,province).
                Iterator<String> aKeys = result.keys();
                while (aKeys.hasNext()) {
                  String areacode = aKeys.next();
                  JSONObject area = result.getJSONObject(areacode);

                  Iterator<String> pKeys = area.keys();
                  while (pKeys.hasNext()) {
                    String pId = pKeys.next();
                    JSONObject pJson = area.getJSONObject(pId);
                    // getString throws if name, abbreviation or xnum is missing, which abandons
                    // the whole sync and sets -1.
                    Province province = new Province(pId, areacode, pJson.getString("name"));
                    province.setAbbreviation(pJson.getString("abbreviation"));
                    province.setXnum(pJson.getString("xnum"));
                    provinceList.add(province);

                    // optJSONObject gives null when cityList is absent or not an object, so such a
                    // province is still stored, with no cities.
                    JSONObject citysJson = pJson.optJSONObject("cityList");
                    if (citysJson != null) {
                      Iterator<String> cKeys = citysJson.keys();
                      while (cKeys.hasNext()) {
                        String cId = cKeys.next();
                        JSONObject cJson = citysJson.getJSONObject(cId);
                        City city = new City(cId, CITY_TYPE_BRATAVIK, cJson.getString("name"), cJson.getString("xnum"), province);
                        cityList.add(city);
                      }
                    }
                  }
                }
                // The flag is set to 1 only after both saves return without throwing; storeCities
                // also appends to provinceList.
                storeCities(context, provinceList, cityList);
                PrefUtils.saveIntPreferences(context, "hyr_manager", "key_sys_city_sync", 1);
              }
              // Saved only once the cities are stored, so a failed sync is fetched again.
              PrefUtils.saveStringPreferences(context, "hyr_manager", "key_sys_dict_city_updatetime", updateTime);
            }
          }
        } catch (Exception e) {
          // Any JSON or database exception ends here, before updatetime is saved, so the next sync
          // sends the older value again.
          PrefUtils.saveIntPreferences(context, "hyr_manager", "key_sys_city_sync", -1);
          e.printStackTrace();
        }
      }
    };

    Response.ErrorListener errListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // A network failure also leaves updatetime untouched.
        PrefUtils.saveIntPreferences(context, "hyr_manager", "key_sys_city_sync", -1);
        error.printStackTrace();
      }
    };

    Map<String, String> params = new HashMap<String, String>();
    // Before any successful sync, this sends an empty updatetime.
    params.put("updatetime", PrefUtils.getStringPreference(context, "hyr_manager", "key_sys_dict_city_updatetime", ""));
    RequestUtils.createRequest(context, Urls.getMopHostUrl(), Urls.METHOD_SYNC_CITY_LIST, true, params, true, listener, errListener);

  }

  /**
   * Reads an XML asset and picks attributes by position: area index 0 is its id; province index 0
   * is its id and index 1 its name; city index 0 is its id, and its text is its name. Non-numeric
   * ids throw NumberFormatException to the caller.
   */
  public void parse(Context context, String xmlFileName) throws Exception {

    // Keeps the last area id seen and applies it to every later province until the next area tag.
    int areaId = 0;

    List<Province> provinceList = new ArrayList<Province>();
    Province province = null;
    List<City> cityList = new ArrayList<City>();
    City city = null;

    // 获取解析器
    InputStream is = context.getAssets().open(xmlFileName);
    try {
      XmlPullParser parser = Xml.newPullParser();
      // 设置解析
      parser.setInput(is, "UTF-8");
      // 获取事件类型
      int eventType = parser.getEventType();

      while (eventType != XmlPullParser.END_DOCUMENT) {
        switch (eventType) {
          case XmlPullParser.START_DOCUMENT:

            provinceList = new ArrayList<Province>();
            break;

          case XmlPullParser.START_TAG:

            if (parser.getName().equals("area")) {
              // parseInt normalises ids, so an attribute of "011" is stored as "11".
              areaId = Integer.parseInt(parser.getAttributeValue(0));
            } else if (parser.getName().equals("province")) {
              int id = Integer.parseInt(parser.getAttributeValue(0));
              String name = parser.getAttributeValue(1);

              province = new Province("" + id, "" + areaId, name);
            } else if (parser.getName().equals("city")) {
              int id = Integer.parseInt(parser.getAttributeValue(0));
              // nextText reads the city's text and leaves the parser on the city's end tag.
              String name = parser.nextText();
              city = new City("" + id, CITY_TYPE_BRATAVIK, name);
              city.province = province;
              cityList.add(city);
            }

            break;

          case XmlPullParser.END_TAG:

            if (parser.getName().equals("city")) {
              cityList.add(city);
              city = null;
            } else if (parser.getName().equals("province")) {
              // A province is added to the list only at its closing tag, after its cities were
              // read.
              provinceList.add(province);
              province = null;
            }

            break;
        }

        eventType = parser.next();
      }
    } finally {
      // The asset stream is closed even when parsing throws, and before anything is written to the
      // database.
      is.close();
    }

    storeCities(context, provinceList, cityList);

  }

  /**
   * 保存省市的结构
   * 
   * @param provinces
   * @param cities
   */
  private static void storeCities(Context context, List<Province> provinces, List<City> cities) throws DbException {

    // Uses the same database as getCityById.
    DbUtils dbHelper = DbHelper.getDbUtils((short) 0);
    // A nationwide province with id, area and xnum all "0" is appended to the caller's list on
    // every call.
    Province all = new Province("0", "0", "全国");
    all.setXnum("0");
    provinces.add(all);
    dbHelper.configAllowTransaction(true);
    // Provinces are written before the cities that refer to them.
    dbHelper.saveOrUpdateAll(provinces);
    dbHelper.saveOrUpdateAll(cities);

  }

  /**
   * Looks the city up by code as its id. It returns null when the city is not found or when a
   * DbException occurs; the exception is only printed.
   */
  public static City getCityById(String type, String code) {
    City city = null;
    try {
      DbUtils dbUtils = DbHelper.getDbUtils((short) 0);
      city = dbUtils.findById(City.class, code);
    } catch (DbException e) {
      e.printStackTrace();
    }
    return city;
  }
}
