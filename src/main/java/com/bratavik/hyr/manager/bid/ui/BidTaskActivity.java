/*
 * Lists the tasks created from one bid. On create it reads bid_id and asks taskList for page 1,
 * with up to 100 tasks, of that exchange, then fills a TaskListAdapter with the data.result array.
 * A nonzero code shows the server message, a network failure shows a toast, and an empty list
 * shows the ll_default placeholder. The back button closes the screen.
 */
package com.bratavik.hyr.manager.bid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.task.adapter.TaskListAdapter;
import com.bratavik.hyr.manager.task.entity.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 由一条竞价生成的任务，extra bid_id
 */
public class BidTaskActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_list);
        ((TextView) findViewById(R.id.title)).setText(R.string.bid_tasks);
        findViewById(R.id.left).setVisibility(View.VISIBLE);
        findViewById(R.id.left).setOnClickListener(this);
        // Final so the anonymous response listener can fill it.
        final TaskListAdapter adapter = new TaskListAdapter(this);
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        Map<String, String> params = new HashMap<String, String>();
        // The bid id goes out as exchange_id, the name the server uses for a bid.
        params.put("exchange_id", getIntent().getStringExtra("bid_id"));
        // Only the first page of up to 100 is ever fetched, so tasks beyond the hundredth are not
        // shown.
        params.put("pageNo", "1");
        params.put("pageSize", "100");
        new DataSync(this).taskList(params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("code") == 0) {
                        // data.result is a JSON array held as text, parsed by Gson into Task
                        // objects.
                        List<Task> tasks = new Gson().fromJson(json.getJSONObject("data").getString("result"),
                                new TypeToken<List<Task>>() {
                                }.getType());
                        adapter.setData(tasks);
                        findViewById(R.id.ll_default).setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        ToastUtils.show(BidTaskActivity.this, json.getString("message"));
                    }
                } catch (Exception e) {
                    // Parse errors, such as a missing data or result field, are only logged and
                    // leave the list unchanged.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(BidTaskActivity.this, R.string.error_net_failed);
            }
        });
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
