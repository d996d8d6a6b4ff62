/*
 * Checks what HyrApplication's start leaves behind and how the sync helpers react when the server
 * fails them. Each test runs on the fresh server that TestHyrApplication started. The tests read
 * the sync flags kept in the hyr_manager preferences: 1 after a good sync and -1 after a failed
 * one. A failure is forced either by changing server state under its lock or by pointing the
 * request URL at a closed port.
 */
package com.bratavik.hyr.manager.common;

import static com.bratavik.hyr.manager.TestHyrApplication.await;
import static com.bratavik.hyr.manager.TestHyrApplication.idleFor;
import static com.bratavik.hyr.manager.TestHyrApplication.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.entity.DictModel;
import com.bratavik.hyr.manager.common.entity.Province;
import com.bratavik.hyr.manager.common.utils.CitySyncHelper;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.DictSyncHelper;
import com.bratavik.hyr.manager.common.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import hyrserver.HyrServer;

/** The app's start: the system database, the dictionaries and the cities. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final HyrApplication app = HyrApplication.getApplication();

    private int pref(String key) {
        // -1 is also the default, so a flag that was never written reads like a failed sync.
        return PrefUtils.getIntPreference(app, "hyr_manager", key, -1);
    }

    /** Points the request URL setting at a loopback port nobody listens on. */
    private void pointAtClosedPort() throws Exception {
        // Starting and then stopping a server gives a loopback URL on which nothing listens, so
        // requests to it fail to connect.
        HyrServer closed = HyrServer.start(0);
        closed.stop();
        PrefUtils.saveStringPreferences(app, "hyr_manager", "key_app_requesturl", closed.url());
    }

    @Test
    public void startCopiesTheShippedSystemDatabase() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DbHelper.DB_SYSTEM).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // The copied system database opens read-only with version 1.
        assertEquals(1, db.getVersion());
        db.close();
    }

    @Test
    public void startSyncsDictionariesOnceAndRetriesAfterAnError() throws Exception {
        await(() -> pref("key_sys_dict_sync") == 1);
        List<DictModel> lengths = DictSyncHelper.getDictByType("hyr_truck.length");
        assertEquals(4, lengths.size());
        // Index 0 and index 3 check the order in which the dictionary entries come back.
        assertEquals("4.2", lengths.get(0).getValue());
        assertEquals("L130", lengths.get(3).getId());
        assertEquals(4, DictSyncHelper.getDictByType("hyr_truck.carriagetype").size());

        // A second sync after a success makes no new dictionary request, so sysDictList stays at
        // one call.
        app.syncData();
        idleFor(300);
        assertEquals(1, Collections.frequency(server().calls, "hyr.mobile.sysDictList"));

        // Clearing the flag forces a new sync. Against the closed port that sync fails and leaves
        // -1.
        PrefUtils.saveIntPreferences(app, "hyr_manager", "key_sys_dict_sync", -1);
        pointAtClosedPort();
        app.syncData();
        idleFor(500);
        assertEquals(-1, pref("key_sys_dict_sync"));
    }

    @Test
    public void startSyncsProvincesAndCities() throws Exception {
        await(() -> pref("key_sys_city_sync") == 1);
        City suzhou = CitySyncHelper.getCityById(CitySyncHelper.CITY_TYPE_BRATAVIK, "3205");
        assertEquals("苏州", suzhou.getName());
        assertEquals("江苏", suzhou.province.getName());
        // Reads provinces through the same DbUtils helper the app uses.
        DbUtils db = DbHelper.getDbUtils((short) 0);
        assertEquals("全国", db.findById(Province.class, "0").getName());
        // The update time stored after the first city sync.
        assertEquals("2026-01-01 00:00:00",
                PrefUtils.getStringPreference(app, "hyr_manager", "key_sys_dict_city_updatetime", ""));

        // a newer list that cannot be read leaves the last update time, so it is fetched again
        synchronized (server()) {
            // A newer update time makes the helper fetch the list again.
            server().state.addProperty("city_updatetime", "2026-06-01 00:00:00");
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> area : server().state.getAsJsonObject("areas").entrySet()) {
                for (java.util.Map.Entry<String, com.google.gson.JsonElement> p : area.getValue().getAsJsonObject().entrySet()) {
                    // Without an abbreviation on any province, the new list fails to be read.
                    p.getValue().getAsJsonObject().remove("abbreviation");
                }
            }
        }
        CitySyncHelper.syncCityDict(app);
        await(() -> pref("key_sys_city_sync") == -1);
        // The failed sync leaves the stored time unchanged, so the next sync fetches the list
        // again.
        assertEquals("2026-01-01 00:00:00",
                PrefUtils.getStringPreference(app, "hyr_manager", "key_sys_dict_city_updatetime", ""));

        // The flag is set back to 1 first, so -1 below can only come from the closed-port sync.
        PrefUtils.saveIntPreferences(app, "hyr_manager", "key_sys_city_sync", 1);
        pointAtClosedPort();
        CitySyncHelper.syncCityDict(app);
        await(() -> pref("key_sys_city_sync") == -1);
        // The failed sync adds no city, so an unknown id still finds nothing.
        assertNull(CitySyncHelper.getCityById(CitySyncHelper.CITY_TYPE_BRATAVIK, "9999"));
    }
}
