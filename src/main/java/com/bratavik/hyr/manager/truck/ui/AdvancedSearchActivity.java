/*
 * Collects search criteria for the truck list and hands them back through two static maps on
 * TruckFragment, not through the result intent. City and length choices are made in SelectActivity
 * and kept in mCities and mLengths. onActivityResult stores each returned list and shows the
 * names. Pressing search joins the ids, clears both maps, refills them through put, sets result 17
 * and closes. Any other button closes with the default cancelled result and leaves the maps
 * unchanged.
 */
package com.bratavik.hyr.manager.truck.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.entity.DictModel;
import com.bratavik.hyr.manager.common.utils.DictSyncHelper;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.task.entity.SelectInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 车辆高级搜索：车牌、电话、所在城市、车长。条件写入TruckFragment的advancedSearchParams（接口）
 * 与advancedDatabaseParams（本地），以结果码17返回
 */
public class AdvancedSearchActivity extends Activity implements View.OnClickListener {
    /**
     * Set only by the search button, so a caller receiving it knows both TruckFragment maps were
     * just rebuilt.
     */
    public static final int RESULT_SEARCH = 17;
    private ArrayList<City> mCities = new ArrayList<City>();
    private ArrayList<SelectInfo> mLengths = new ArrayList<SelectInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_search);
        ((TextView) findViewById(R.id.title)).setText(R.string.advanced_search);
        for (int id : new int[] {R.id.left, R.id.right, R.id.tv_search_city, R.id.tv_search_length}) {
            findViewById(id).setVisibility(View.VISIBLE);
            findViewById(id).setOnClickListener(this);
        }
        ((TextView) findViewById(R.id.right)).setText(R.string.search);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_search_city) {
            // Request code 1 marks a city pick; the current city selection goes along as select.
            startActivityForResult(new Intent(this, SelectActivity.class).putExtra("type", SelectActivity.TYPE_CITY)
                    .putExtra("mode", true)
                    .putParcelableArrayListExtra("select", mCities), 1);
        } else if (v.getId() == R.id.tv_search_length) {
            ArrayList<SelectInfo> list = new ArrayList<SelectInfo>();
            // Length choices come from the hyr_truck.length dictionary and are rebuilt on every
            // tap; request code 2 marks the length pick.
            List<DictModel> dict = DictSyncHelper.getDictByType("hyr_truck.length");
            for (int i = 0; i < dict.size(); i++) {
                list.add(new SelectInfo(i, dict.get(i).getId(), dict.get(i).getValue(), 0));
            }
            startActivityForResult(new Intent(this, SelectActivity.class).putExtra("type", SelectActivity.TYPE_LIST)
                    .putExtra("mode", 1)
                    .putExtra("title", getString(R.string.choose_truck_length))
                    .putParcelableArrayListExtra("list", list).putParcelableArrayListExtra("select", mLengths), 2);
        } else if (v.getId() == R.id.right) {
            String carnum = ((EditText) findViewById(R.id.et_search_carnum)).getText().toString().trim();
            String phone = ((EditText) findViewById(R.id.et_search_phone)).getText().toString().trim();
            StringBuilder cities = new StringBuilder();
            StringBuilder lengths = new StringBuilder();
            for (City city : mCities) {
                // Builds a comma list without a leading comma, e.g. cities with ids 3 and 7 give
                // "3,7".
                cities.append(cities.length() > 0 ? "," : "").append(city.getId());
            }
            for (SelectInfo length : mLengths) {
                lengths.append(lengths.length() > 0 ? "," : "").append(length.getId());
            }
            // Both maps are cleared first so criteria from an earlier search never survive a field
            // that is left empty now.
            TruckFragment.advancedSearchParams.clear();
            TruckFragment.advancedDatabaseParams.clear();
            put("carnum", carnum, carnum);
            put("phone", phone, phone);
            put("fromcity", cities.toString(), "city");
            put("length", lengths.toString(), "length_code");
            setResult(RESULT_SEARCH);
            finish();
        } else {
            finish();
        }
    }

    /** A criterion for the server and, quoted where it is a list of ids, for the local query. */
    private void put(String key, String value, String column) {
        // Empty values are skipped, so a blank field adds nothing to either map.
        if (value.length() > 0) {
            TruckFragment.advancedSearchParams.put(key, value);
            // When key and column match (carnum, phone) the value goes in as typed. Otherwise
            // single quotes are doubled and each comma becomes ',' inside outer quotes, so "3,7"
            // becomes '3','7' for the local query.
            TruckFragment.advancedDatabaseParams.put(column, key.equals(column) ? value
                    : "'" + value.replace("'", "''").replace(",", "','") + "'");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            StringBuilder text = new StringBuilder();
            // Any request code other than 1 is treated as the length pick; a cancelled pick keeps
            // the previous selection and label.
            if (requestCode == 1) {
                mCities = (ArrayList<City>) data.getSerializableExtra("result");
                for (City city : mCities) {
                    text.append(city.getName()).append(' ');
                }
                ((TextView) findViewById(R.id.tv_search_city)).setText(text);
            } else {
                mLengths = (ArrayList<SelectInfo>) data.getSerializableExtra("result");
                for (SelectInfo length : mLengths) {
                    text.append(length.getName()).append(' ');
                }
                ((TextView) findViewById(R.id.tv_search_length)).setText(text);
            }
        }
    }
}
