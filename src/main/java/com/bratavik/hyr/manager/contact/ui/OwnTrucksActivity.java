/*
 * Shows one company's trucks in a single request of up to 100 items. The orgcode and mode extras
 * go into the query, the JSON "data.result" array is parsed with Gson, and the rows are appended
 * to a list the adapter already holds. A failure code shows the server message, a network error
 * shows a fixed toast, and the back button closes the screen.
 */
package com.bratavik.hyr.manager.contact.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.selector.TruckSelectAdapter;
import com.bratavik.hyr.manager.truck.entity.TruckInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 一家企业的车辆：extra orgcode、orgname；mode为"1"时是其共享给我的全部车辆，否则是其车队车辆
 */
public class OwnTrucksActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen reuses the bid-list layout, which supplies the title, left button, list and
        // ll_default placeholder used here.
        setContentView(R.layout.activity_bid_list);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("orgname"));
        findViewById(R.id.left).setVisibility(View.VISIBLE);
        findViewById(R.id.left).setOnClickListener(this);
        // The adapter keeps this same list instance. The response adds rows to it in place and
        // then notifies the adapter, rather than creating a new adapter.
        final List<TruckInfo> trucks = new ArrayList<TruckInfo>();
        final TruckSelectAdapter adapter = new TruckSelectAdapter(this, trucks);
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        Map<String, String> params = new HashMap<String, String>();
        params.put("orgcode", getIntent().getStringExtra("orgcode"));
        // Any mode other than exactly "1", including a missing extra, is sent as "0".
        params.put("mode", "1".equals(getIntent().getStringExtra("mode")) ? "1" : "0");
        // Only page 1 of size 100 is requested, so a company with more trucks shows just the first
        // 100.
        params.put("pageNo", "1");
        params.put("pageSize", "100");
        new DataSync(this).truckList(params, new DataSync.DataSyncListener() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject json = new JSONObject((String) response);
                    // Only code 0 counts as success. Any other code shows the "message" string,
                    // and a missing key throws into the catch below.
                    if (json.getInt("code") == 0) {
                        List<TruckInfo> list = new Gson().fromJson(json.getJSONObject("data").getString("result"),
                                new TypeToken<List<TruckInfo>>() {
                                }.getType());
                        trucks.addAll(list);
                        adapter.notifyDataSetChanged();
                        // The placeholder tracks only this response: an empty result shows it and
                        // a non-empty one hides it.
                        findViewById(R.id.ll_default).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        ToastUtils.show(OwnTrucksActivity.this, json.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(OwnTrucksActivity.this, R.string.error_net_failed);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the left button is registered, so any click here means back.
        finish();
    }
}
