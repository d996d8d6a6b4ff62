/*
 * Drives the shared picker activity in each of its three modes, chosen by the "type" extra: 0 for
 * a province and then a city, 1 for a grid of entries passed in the "list" extra, and 2 for a date
 * and time dialog. Each test builds an intent, starts the activity through open, taps labels found
 * in the decor view and reads what the picker handed back. result first checks that the activity
 * is finishing with RESULT_OK and only then unpacks the "result" extra, so it must only be called
 * after the tap that ends the picker. The city tests wait for the stored city-sync flag before
 * building their intent.
 */
package com.bratavik.hyr.manager.main;

import static com.bratavik.hyr.manager.TestHyrApplication.await;
import static com.bratavik.hyr.manager.TestHyrApplication.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.task.entity.SelectInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The shared picker: provinces and cities, a list, a date and time. */
@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {

    /**
     * setup() runs the create, start and resume steps, so the views exist and can be tapped as
     * soon as this returns.
     */
    private Activity open(Intent intent) {
        return Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
    }

    private void click(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The cast is unchecked: the caller picks T to match what the picker returns, City for
        // type 0 and SelectInfo for type 1.
        return (List<T>) shadowOf(activity).getResultIntent().getSerializableExtra("result");
    }

    private Intent cities(boolean multi, ArrayList<City> selected) {
        // Blocks until the preference key_sys_city_sync in the hyr_manager store reads 1; the -1
        // default keeps it waiting while the flag is still unset.
        await(() -> PrefUtils.getIntPreference(HyrApplication.getApplication(), "hyr_manager", "key_sys_city_sync", -1) == 1);
        Intent intent = new Intent(HyrApplication.getApplication(), SelectActivity.class);
        intent.putExtra("type", 0);
        // A boolean goes in here, while the list picker below passes an int under the same "mode"
        // key.
        intent.putExtra("mode", multi);
        intent.putParcelableArrayListExtra("select", selected);
        return intent;
    }

    @Test
    public void picksOneCityOfAProvince() {
        // Single mode with nothing preselected: the province tap comes before the city tap, and
        // the returned city carries its province, which the last assertion reads.
        Activity activity = open(cities(false, new ArrayList<City>()));
        click(activity, "江苏");
        click(activity, "苏州");
        click(activity, activity.getString(R.string.ok));
        List<City> picked = result(activity);
        assertEquals(1, picked.size());
        assertEquals("3205", picked.get(0).getId());
        assertEquals("江苏", picked.get(0).province.getName());
    }

    @Test
    public void multiPickKeepsThePreselectionAndNationwideMeansAll() {
        ArrayList<City> selected = new ArrayList<City>();
        // The preselected city lies in the province tapped next, so the two-item result shows that
        // it survived beside the newly tapped city.
        selected.add(new City("3205", "2", "苏州"));
        Activity activity = open(cities(true, selected));
        click(activity, "江苏");
        click(activity, "南京");
        click(activity, activity.getString(R.string.ok));
        List<City> picked = result(activity);
        assertEquals(2, picked.size());

        activity = open(cities(true, selected));
        // No confirm tap follows: the nationwide label alone finishes the picker, and an empty
        // list is how that choice comes back.
        click(activity, "全国");
        assertEquals(0, result(activity).size());
    }

    private Activity list(int mode, ArrayList<SelectInfo> selected) {
        Intent intent = new Intent(HyrApplication.getApplication(), SelectActivity.class);
        intent.putExtra("title", "选择类型");
        intent.putExtra("type", 1);
        // The raw cast lets the helper's list go into putParcelableArrayListExtra.
        intent.putParcelableArrayListExtra("list", (ArrayList) CompanyTypeHelper.getCompanyTypeList());
        intent.putParcelableArrayListExtra("select", selected);
        intent.putExtra("mode", mode);
        // Sets the grid width, which the single picker below checks through getNumColumns.
        intent.putExtra("column", 2);
        return open(intent);
    }

    @Test
    public void listPicksOneAtOnceOrSeveralUntilConfirmed() {
        Activity single = list(0, new ArrayList<SelectInfo>());
        assertEquals(2, ((GridView) single.findViewById(R.id.gv_select)).getNumColumns());
        // In mode 0 the first tap returns at once, with no confirm.
        click(single, "车队");
        List<SelectInfo> picked = result(single);
        assertEquals(1, picked.size());
        assertEquals("AEFA3457E1C1A45F5F2BB3E9049356E7", picked.get(0).getId());

        ArrayList<SelectInfo> selected = new ArrayList<SelectInfo>();
        // With the first company type preselected, the two toggling taps must leave exactly one
        // entry, the one named in the assertion below.
        selected.add(CompanyTypeHelper.getCompanyTypeList().get(0));
        Activity multi = list(1, selected);
        click(multi, "快递");
        click(multi, "专线");
        click(multi, multi.getString(R.string.ok));
        picked = result(multi);
        assertEquals(1, picked.size());
        assertEquals("快递", picked.get(0).getName());

        Activity none = list(1, new ArrayList<SelectInfo>());
        // Confirming an empty multi selection still finishes with RESULT_OK and an empty list
        // rather than cancelling.
        click(none, none.getString(R.string.ok));
        assertEquals(0, result(none).size());
    }

    @Test
    public void pickedDateAndTimeComeBackAsFixedWidthText() {
        Intent intent = new Intent(HyrApplication.getApplication(), SelectActivity.class);
        intent.putExtra("type", 2);
        Activity activity = open(intent);
        // Type 2 shows its dialog as soon as it starts, and confirming it unchanged returns the
        // current date and time.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_confirm).performClick();
        String time = shadowOf(activity).getResultIntent().getStringExtra("result");
        // Locale.US keeps the digits ASCII, so the pattern below, with two digits each for the
        // hour and the minute, can match.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertTrue(time, time.matches(today + " \\d\\d:\\d\\d"));
        assertTrue(activity.isFinishing());
    }
}
