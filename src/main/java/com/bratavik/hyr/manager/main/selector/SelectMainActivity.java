/*
 * Lets the user pick one cooperating contact, one truck or several trucks, and hands the choice
 * back to the caller through setResult. The caller sets the static currMode and currTitle before
 * starting it. onCreate chooses the adapter by mode and calls load, which fetches one page of
 * entries and appends the parsed list to mContacts or mTrucks, the same lists the adapters were
 * built on. Taps go to onPick: the single modes return at once, while multi mode only toggles
 * checkStatus until onClick on the OK button gathers the checked truck ids.
 */
package com.bratavik.hyr.manager.main.selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.Constants;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.contact.entity.UserInfo;
import com.bratavik.hyr.manager.truck.entity.TruckInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 选择合作联系人或车辆。启动前设置currMode与currTitle；extra follow_orgcode、shareorigin随列表请求发送。
 * 单选时返回id、value（车辆另有driverphone、drivername、driverteam），多选车辆返回carsid
 */
public class SelectMainActivity extends Activity implements View.OnClickListener {
    public static final int MODE_SINGLE_CONTACT = 0;
    public static final int MODE_SINGLE_TRUCK = 1;
    public static final int MODE_MULTI_TRUCK = 2;
    /**
     * Static and shared by every launch, so a value left by an earlier caller stays in force until
     * it is set again; defaults to single contact.
     */
    public static int currMode = MODE_SINGLE_CONTACT;
    public static String currTitle;

    /**
     * The adapters hold these same list objects, so the fields are final and only appended to;
     * assigning a new list would leave the adapter showing the old one.
     */
    private final List<UserInfo> mContacts = new ArrayList<UserInfo>();
    private final List<TruckInfo> mTrucks = new ArrayList<TruckInfo>();
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_main);
        ((TextView) findViewById(R.id.tv_title)).setText(currTitle);
        findViewById(R.id.tv_back).setOnClickListener(this);
        ListView list = (ListView) findViewById(R.id.lv_select);
        // Both truck modes share TruckSelectAdapter; only MODE_SINGLE_CONTACT uses the contact
        // adapter.
        mAdapter = currMode == MODE_SINGLE_CONTACT ? new ContactSelectAdapter(this, mContacts)
                : new TruckSelectAdapter(this, mTrucks);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPick(position);
            }
        });
        // The OK button is shown only in multi mode; in the single modes a tap finishes the
        // activity directly.
        if (currMode == MODE_MULTI_TRUCK) {
            View ok = findViewById(R.id.btn_ok);
            ok.setVisibility(View.VISIBLE);
            ok.setOnClickListener(this);
        }
        // Called after mAdapter is set, because the response callbacks call
        // mAdapter.notifyDataSetChanged.
        load();
    }

    private void load() {
        Map<String, String> params = new HashMap<String, String>();
        // Only page 1 is requested and no later page is loaded, so at most 100 entries can appear.
        params.put("pageNo", "1");
        params.put("pageSize", "100");
        // Each extra is forwarded only when present; a missing extra is left out of the request,
        // not sent empty.
        for (String key : new String[] {"follow_orgcode", "shareorigin"}) {
            if (getIntent().getStringExtra(key) != null) {
                params.put(key, getIntent().getStringExtra(key));
            }
        }
        if (currMode == MODE_SINGLE_CONTACT) {
            params.put("status", Constants.RELATION_STATUS_COOPERATED);
            new DataSync(this).relationList(params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A null result from an error code or bad JSON leaves the list unchanged;
                    // parse has already shown any server message.
                    List<UserInfo> list = parse(response, new TypeToken<List<UserInfo>>() {
                    });
                    if (list != null) {
                        mContacts.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure only shows a toast; the list stays empty and the activity
                    // stays open.
                    ToastUtils.show(SelectMainActivity.this, R.string.error_net_failed);
                }
            });
        } else {
            // Truck requests use DataSync's own listener, whose response arrives as Object and is
            // cast to String before parsing.
            new DataSync(this).truckList(params, new DataSync.DataSyncListener() {
                @Override
                public void onResponse(Object response) {
                    List<TruckInfo> list = parse((String) response, new TypeToken<List<TruckInfo>>() {
                    });
                    if (list != null) {
                        mTrucks.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastUtils.show(SelectMainActivity.this, R.string.error_net_failed);
                }
            });
        }
    }

    /** data.result of a reply, or null after a toast of its message */
    private <T> List<T> parse(String response, TypeToken<List<T>> type) {
        // The body is expected as JSON with an int code and, on success, data.result; that result
        // is taken as text and given to Gson with the element type carried by the TypeToken.
        try {
            JSONObject json = new JSONObject(response);
            // A missing key or malformed body throws and reaches the catch, which returns null
            // with no toast; only a readable non-zero code shows the server's message.
            if (json.getInt("code") == 0) {
                return new Gson().fromJson(json.getJSONObject("data").getString("result"), type.getType());
            }
            ToastUtils.show(this, json.getString("message"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * position indexes the same list the adapter shows, which stays true because the lists are
     * only ever appended to.
     */
    private void onPick(int position) {
        Intent result = new Intent();
        if (currMode == MODE_SINGLE_CONTACT) {
            UserInfo contact = mContacts.get(position);
            // A contact returns its orgcode as id and its orgname as value.
            result.putExtra("id", contact.getOrgcode()).putExtra("value", contact.getOrgname());
        } else if (currMode == MODE_SINGLE_TRUCK) {
            TruckInfo truck = mTrucks.get(position);
            result.putExtra("id", truck.getId()).putExtra("value", truck.getCarnum())
                    .putExtra("driverphone", truck.getPhone()).putExtra("drivername", truck.getDrivername())
                    .putExtra("driverteam", truck.getTeam_orgname());
        } else {
            TruckInfo truck = mTrucks.get(position);
            // Toggles between 1 (checked) and 0; any other starting value becomes 1.
            truck.setCheckStatus(truck.getCheckStatus() == 1 ? 0 : 1);
            mAdapter.notifyDataSetChanged();
            // Returns without finishing, so several trucks can be checked before OK is pressed.
            return;
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view, such as back, finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        if (v.getId() == R.id.btn_ok) {
            ArrayList<String> ids = new ArrayList<String>();
            for (TruckInfo truck : mTrucks) {
                if (truck.getCheckStatus() == 1) {
                    // Ids follow list order; if nothing is checked, an empty list is still
                    // returned with RESULT_OK.
                    ids.add(truck.getId());
                }
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("carsid", ids));
        }
        finish();
    }
}
