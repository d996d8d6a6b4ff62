/*
 * Saves one province and three of its cities through DbUtils, then reads them back by filter and
 * order, by page, and with a distinct projection, and finally deletes them. This checks that
 * saveOrUpdate replaces a row with the same id, and that a loaded city comes with its province.
 */
package com.bratavik.hyr.manager.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.db.table.DbModel;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.entity.Province;
import com.bratavik.hyr.manager.common.utils.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** DbUtils round trips through the app's own entities, as the screens query them. */
@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {
    @Test
    public void citiesRoundTripWithTheirProvince() throws Exception {
        // Uses the DbUtils of database 1.
        DbUtils db = DbHelper.getDbUtils((short) 1);
        Province zhejiang = new Province("33", "2", "浙江");
        zhejiang.setXnum("3");
        db.saveOrUpdate(zhejiang);
        db.saveOrUpdateAll(Arrays.asList(new City("3302", "2", "宁波", "2", zhejiang),
                new City("3301", "2", "杭州", "1", zhejiang), new City("3303", "2", "温州", "3", zhejiang)));
        // The same id 3303 again updates the row instead of adding one, so three cities remain.
        db.saveOrUpdate(new City("3303", "2", "温州市", "3", zhejiang));

        // Ordered by xnum ascending, 1, 2 and 3 give 杭州, 宁波 and 温州市.
        List<City> cities = db.findAll(Selector.from(City.class).where("pid", "=", 33).orderBy("xnum"));
        assertEquals(3, cities.size());
        assertEquals("杭州", cities.get(0).getName());
        assertEquals("温州市", cities.get(2).getName());
        assertEquals("浙江", cities.get(1).province.getName());

        // An empty expression adds no filter. Descending xnum is 3, 2, 1, and limit 1 at offset 1
        // takes the second row, 宁波.
        List<City> page = db.findAll(Selector.from(City.class).where(WhereBuilder.b().expr(""))
                .orderBy("xnum", true).limit(1).offset(1));
        assertEquals("宁波", page.get(0).getName());

        // All three cities share pid 33, so DISTINCT gives a single row.
        List<DbModel> areas = db.findDbModelAll(Selector.from(City.class).select("DISTINCT(pid) as pid"));
        assertEquals(1, areas.size());
        assertEquals(33, areas.get(0).getInt("pid"));

        db.deleteById(City.class, "3301");
        assertNull(db.findById(City.class, "3301"));
        // After deleting one city by id, deleteAll empties the table.
        db.deleteAll(City.class);
        assertEquals(0, db.findAll(Selector.from(City.class)).size());
    }
}
