/*
 * Shows the quotes placed on one bid. onCreate reads bid_id and bid_status from the intent into
 * static fields, attaches an empty QuoteListAdapter and calls loadQuotes. loadQuotes requests the
 * exchange history for that bid and replaces the adapter data with the data.result array. A
 * nonzero code shows the server message, a network failure shows a toast, and an empty list shows
 * the ll_default placeholder. The back button closes the screen.
 */
package com.bratavik.hyr.manager.bid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.bid.adapter.QuoteListAdapter;
import com.bratavik.hyr.manager.bid.entity.QuoteInfo;
import com.bratavik.hyr.manager.common.Urls;
import com.bratavik.hyr.manager.common.utils.RequestUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 竞价的出价历史，竞价进行中（bid_status为1）时可选定中标者。extra bid_id、bid_status
 */
public class BidHistoryActivity extends Activity implements View.OnClickListener {
    /**
     * Static, so they hold the values of the most recently created instance and can be read from
     * outside this class.
     */
    public static String bidId;
    public static int bidStatus;

    private QuoteListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_list);
        ((TextView) findViewById(R.id.title)).setText(R.string.bid_history);
        findViewById(R.id.left).setVisibility(View.VISIBLE);
        findViewById(R.id.left).setOnClickListener(this);
        bidId = getIntent().getStringExtra("bid_id");
        String status = getIntent().getStringExtra("bid_status");
        // bid_status arrives as text: "1" gives 1, while "" or "1a" give 0.
        bidStatus = TextUtils.isDigitsOnly(status) && !TextUtils.isEmpty(status) ? Integer.parseInt(status) : 0;
        // Starts empty so the list is attached before the asynchronous load returns.
        mAdapter = new QuoteListAdapter(this, new ArrayList<QuoteInfo>());
        ((ListView) findViewById(R.id.listview)).setAdapter(mAdapter);
        loadQuotes();
    }

    private void loadQuotes() {
        Map<String, String> params = new HashMap<String, String>();
        // The bid id is sent as exchange_id, so bidId must be set before loadQuotes runs, as
        // onCreate does.
        params.put("exchange_id", bidId);
        RequestUtils.createRequest(this, params, Urls.METHOD_EXCHANGE_HISTORY, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("code") == 0) {
                        List<QuoteInfo> quotes = new Gson().fromJson(json.getJSONObject("data").getString("result"),
                                new TypeToken<List<QuoteInfo>>() {
                                }.getType());
                        mAdapter.setData(quotes);
                        mAdapter.notifyDataSetChanged();
                        findViewById(R.id.ll_default).setVisibility(quotes.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        ToastUtils.show(BidHistoryActivity.this, json.getString("message"));
                    }
                } catch (Exception e) {
                    // Malformed responses are only logged: the user sees no message and the list
                    // stays as it was.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(BidHistoryActivity.this, R.string.error_net_failed);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener, so any click closes the screen.
        finish();
    }
}
