/*
 * Lists the trucks that match the truck list's current filter, lets the user tick any of them, and
 * sends one text message to all ticked trucks. The filter maps arrive as a serializable list in
 * the params extra, and isadvancedsearch picks the second map instead of the first. Selected ids
 * live in the static ids list. The send button requires at least one id and non-empty text before
 * calling sendMessageS. Both requests share the Listener wrapper for reply codes and network
 * errors.
 */
package com.bratavik.hyr.manager.truck.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.truck.adapter.MultipleSelectAdapter;
import com.bratavik.hyr.manager.truck.entity.TruckInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 群发消息：列出车源库当前筛选的车辆，选中的车辆（ids）收到所写的消息。extra params、isadvancedsearch
 */
public class MessageActivity extends Activity implements View.OnClickListener {
    /**
     * Static, so it outlives this activity; onCreate replaces it with an empty list each time the
     * screen opens.
     */
    public static ArrayList<String> ids;

    private final List<TruckInfo> mTrucks = new ArrayList<TruckInfo>();
    private MultipleSelectAdapter mAdapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.title)).setText(R.string.group_message);
        for (int id : new int[] {R.id.left, R.id.right}) {
            findViewById(id).setVisibility(View.VISIBLE);
            findViewById(id).setOnClickListener(this);
        }
        ((TextView) findViewById(R.id.right)).setText(R.string.send);
        ids = new ArrayList<String>();
        mAdapter = new MultipleSelectAdapter(this, new Handler(), mTrucks);
        ListView list = (ListView) findViewById(R.id.listview);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles membership: remove returns false when the id was absent, and only then
                // is it added, so a second tap unticks the truck.
                if (!ids.remove(mTrucks.get(position).getId())) {
                    ids.add(mTrucks.get(position).getId());
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        List<Map<String, String>> filters = (List<Map<String, String>>) getIntent().getSerializableExtra("params");
        Map<String, String> params = new HashMap<String, String>(
                filters.get(getIntent().getBooleanExtra("isadvancedsearch", false) ? 1 : 0));
        params.put("pageNo", "1");
        // Only the first page, of up to 100 trucks, is loaded.
        params.put("pageSize", "100");
        new DataSync(this).truckList(params, new Listener() {
            @Override
            void onSuccess(JSONObject data) throws Exception {
                // data.result holds a JSON array string, which Gson parses straight into TruckInfo
                // objects.
                mTrucks.addAll((List<TruckInfo>) new Gson().fromJson(data.getString("result"),
                        new TypeToken<List<TruckInfo>>() {
                        }.getType()));
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.right) {
            finish();
            return;
        }
        String contents = ((EditText) findViewById(R.id.et_message)).getText().toString().trim();
        if (ids.isEmpty() || TextUtils.isEmpty(contents)) {
            // An empty selection is reported before empty text when both are missing.
            ToastUtils.show(this, ids.isEmpty() ? R.string.choose_trucks : R.string.input_message);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "1");
        params.put("contents", contents);
        // Ids are joined with commas, e.g. ids a and b give "a,b".
        params.put("sendlist", TextUtils.join(",", ids));
        params.put("sendmode", "1");
        new DataSync(this).sendMessageS(params, new Listener() {
            @Override
            void onSuccess(JSONObject data) {
                ToastUtils.show(MessageActivity.this, R.string.send_success);
                // RESULT_OK tells the caller the message went out.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /** 应答code为0时处理data，否则提示message */
    private abstract class Listener implements DataSync.DataSyncListener {
        /**
         * Runs only for code 0 and receives data, which optJSONObject leaves null when the reply
         * has no data object.
         */
        abstract void onSuccess(JSONObject data) throws Exception;

        @Override
        public void onResponse(Object response) {
            try {
                JSONObject json = new JSONObject((String) response);
                if (json.getInt("code") == 0) {
                    onSuccess(json.optJSONObject("data"));
                } else {
                    ToastUtils.show(MessageActivity.this, json.getString("message"));
                }
            } catch (Exception e) {
                // Parse failures and anything onSuccess throws are only printed; the user sees no
                // message.
                e.printStackTrace();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            ToastUtils.show(MessageActivity.this, R.string.error_net_failed);
        }
    }
}
