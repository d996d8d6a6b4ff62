/*
 * Shows a pull-to-refresh list of recommended contacts that starts from the list passed in the
 * launching intent and reloads from the server through DataSync. A reload happens when the
 * change-group layout is tapped or when the list is pulled in either direction. Every reload path
 * sets page to 1 before building its request map. The tap path never sends reasonCode, while the
 * pull paths send the reasonCode last returned by the server, or the one from the intent at first.
 * getDataFromNetwork parses the JSON reply, updates the reason text, saves the users through
 * DbUtils and refills the shared list that backs the adapter. Tapping a row opens
 * ContactDetailActivity for that row's orgcode.
 */
package com.bratavik.hyr.manager.contact.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.contact.adapter.ContactRecommendAdapter;
import com.bratavik.hyr.manager.contact.entity.UserInfo;
import com.bratavik.hyr.manager.main.entity.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description 推荐发展运营商
 * 
 */
public class ContactRecommendActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the application context, not the activity. It is used for the adapter, toasts,
     * DataSync and the detail intent.
     */
    private Context mContext;
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private ImageButton optional, more;
    /**
     * Filled from intent extras, so each may become null. TextUtils.isEmpty treats null as empty,
     * so a missing value is simply left out of the request.
     */
    private String city = "", type = "";

    private PullToRefreshListView listView;
    private RelativeLayout layoutChangeGroup;

    /**
     * Sent as pageNo. Every reload sets it to 1 before the request, and each non-empty reply
     * increments it after adding rows.
     */
    private int page = 1;
    private DbUtils dbUtils;

    // recommend
    private ContactRecommendAdapter recommendAdapter;
    /**
     * The same instance is handed to the adapter. Rows change by mutating this list and then
     * calling notifyDataSetChanged, so replacing the reference after onCreate would detach it from
     * the view.
     */
    private List<UserInfo> mUserInfoList;
    /**
     * Rebuilt as a new map by each params builder and returned to the caller.
     */
    private Map<String, String> params;

    private TextView tvReason;
    private TextView tvChangeGroup;
    private Animation animChangeGroup;
    private ImageView ivChangeGroup;

    // 列表下标从0开始
    private int mCheckedPosition = -1;

    // 换一换请求具体原因
    private String reasonCode = "";
    private String reason = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_recommend);
        mContext = HyrApplication.getApplication();
        city = getIntent().getStringExtra("city");
        type = getIntent().getStringExtra("type");
        reason = getIntent().getStringExtra("reason");
        // Seeds the reasonCode for pull refreshes. Each successful server reply overwrites it.
        reasonCode = getIntent().getStringExtra("reasonCode");

        // getView must run first, because initView uses the views it looks up.
        getView();
        initView();

        // The first element of the intent's parcelable list is itself the list of UserInfo. It
        // replaces the placeholder list from initView, so the adapter and the click handler share
        // one instance. The launching intent must supply this extra with at least one element.
        mUserInfoList = (List) getIntent().getParcelableArrayListExtra("recommendContactList").get(0);
        // Gets the DbUtils that getDataFromNetwork uses to save fetched users.
        dbUtils = DbHelper.getDbUtils((short) 1);
        recommendAdapter = new ContactRecommendAdapter(mContext, mUserInfoList);
        listView.setAdapter(recommendAdapter);
        recommendAdapter.notifyDataSetChanged();
    }

    // init view
    private void getView() {

        titleLayout = (RelativeLayout) findViewById(R.id.title_contact_recommend);
        titleTv = (TextView) titleLayout.findViewById(R.id.tv_back);
        optional = (ImageButton) titleLayout.findViewById(R.id.iv_optional);
        more = (ImageButton) titleLayout.findViewById(R.id.iv_more);

        // 推荐列表
        listView = (PullToRefreshListView) findViewById(R.id.listview);
        // BOTH enables pull-down and pull-up, and both are routed to MyOnRefreshListener2.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new MyOnRefreshListener2(listView));
        tvReason = (TextView) findViewById(R.id.tv_recommend_reason);
        tvChangeGroup = (TextView) findViewById(R.id.tv_change_group);
        layoutChangeGroup = (RelativeLayout) findViewById(R.id.layout_change_group);
        ivChangeGroup = (ImageView) findViewById(R.id.iv_change_group);
    }

    private void initView() {
        titleTv.setText(R.string.contact_recommend);
        titleTv.setTextSize(18);
        titleTv.setOnClickListener(this);
        optional.setVisibility(View.INVISIBLE);
        more.setVisibility(View.INVISIBLE);
        more.setOnClickListener(this);
        // Placeholder list only; onCreate replaces it after initView returns.
        mUserInfoList = new ArrayList<UserInfo>();
        layoutChangeGroup.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions from the list run one ahead of the data index. For example, the first
                // contact arrives as position 1 and maps to index 0. Taps past the end of the data
                // fail the size check and do nothing.
                mCheckedPosition = position - 1;
                if (mCheckedPosition < mUserInfoList.size()) {
                    Intent intent = new Intent(mContext, ContactDetailActivity.class);
                    // 传递orgcode
                    intent.putExtra("orgcode", mUserInfoList.get(mCheckedPosition).getOrgcode());
                    // The detail screen receives a fixed source value and the current reasonCode
                    // as subSource.
                    intent.putExtra("source", "102");
                    intent.putExtra("subSource", reasonCode);
                    startActivityForResult(intent, 0);
                }
            }
        });

        // This animation plays on the change-group icon while a tap-triggered request is in
        // flight. The linear interpolator keeps its speed constant.
        animChangeGroup = AnimationUtils.loadAnimation(this, R.anim.contact_recommend);
        LinearInterpolator lin = new LinearInterpolator();
        animChangeGroup.setInterpolator(lin);

    }

    private void getDataFromNetwork(Map<String, String> params) {

        new DataSync(mContext).getContactRecommend(params, new DataSync.DataSyncListener() {

            @Override
            public void onResponse(Object response) {
                Log.v("ContactRecommend", (String) response);
                // Both callbacks end the pull refresh and clear the icon animation first, whatever
                // the reply contains.
                listView.onRefreshComplete();
                ivChangeGroup.clearAnimation();
                try {
                    // The expected reply is code plus a data string. That string parses again into
                    // an object holding data (a JSON array of users), total, reasonCode and
                    // reason.
                    JSONObject jsonObject = new JSONObject((String) response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String data = jsonObject.getString("data");
                        // An empty data string leaves the list, reason text and page unchanged.
                        if (!"".equals(data)) {
                            JSONObject dataObject = new JSONObject(data);
                            String result = dataObject.getString("data");
                            int total = dataObject.getInt("total");
                            // Stored here so the next pull refresh sends it back.
                            reasonCode = dataObject.getString("reasonCode");
                            // When total is 0 the previous reason text stays on screen.
                            if (total != 0) {
                                tvReason.setText((String) dataObject.get("reason"));
                            }
                            List<UserInfo> list = new Gson().fromJson(result,
                                    new TypeToken<List<UserInfo>>() {
                                    }.getType());
                            // A null or empty user list leaves the current rows and page as they
                            // are.
                            if (list != null && list.size() != 0) {
                                // Page 1 marks a fresh set, so the old rows are cleared before
                                // appending. For example, a tap sets page to 1 and the server
                                // returns 10 users: the list is emptied, 10 rows are added and
                                // page becomes 2.
                                if (page == 1) {
                                    mUserInfoList.clear();
                                    recommendAdapter.notifyDataSetChanged();
                                }
                                // The users are saved to the local database before they are shown.
                                dbUtils.saveOrUpdateAll(list);
                                mUserInfoList.addAll(list);
                                recommendAdapter.notifyDataSetChanged();
                                page++;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any JSON or Gson failure is printed and swallowed, and the list stays as it
                    // was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                listView.onRefreshComplete();
                ivChangeGroup.clearAnimation();
                ToastUtils.show(mContext, R.string.error_net_failed);
                error.printStackTrace();
            }
        });
    }

    // 推荐发展运营商参数
    private Map<String, String> getRecommendParams() {
        // Requires a logged-in user, since its orgcode is read without a null check.
        User user = HyrApplication.hyrApplication.getLoginUser();
        params = new HashMap<String, String>();
        params.put("org_code", user.getOrgcode());
        params.put("pageNo", page + "");
        params.put("pageSize", "10");
        // The map was just created, so this key is never present. The change-group request
        // therefore carries no reasonCode.
        if (params.containsKey("reasonCode")) {
            params.remove("reasonCode");
        }
        if (!TextUtils.isEmpty(city)) {
            params.put("city_id", city);// 请求参数
        }
        if (!TextUtils.isEmpty(type)) {
            params.put("type_of_enterprise", type);
        }
        return params;
    }

    // 下拉刷新参数
    private Map<String, String> refreshRecommendParams() {
        User user = HyrApplication.hyrApplication.getLoginUser();
        params = new HashMap<String, String>();
        params.put("org_code", user.getOrgcode());
        params.put("pageNo", page + "");
        params.put("pageSize", "10");
        // Sends the reasonCode from the last reply, or from the intent before any reply.
        params.put("reasonCode", reasonCode);
        if (!TextUtils.isEmpty(city)) {
            params.put("city_id", city);// 请求参数
        }
        if (!TextUtils.isEmpty(type)) {
            params.put("type_of_enterprise", type);
        }
        return params;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_back:
                finish();
                break;
            // 更新推荐发展运营商
            case R.id.layout_change_group:
                // Resetting to 1 makes the reply replace the list instead of appending to it.
                page = 1;
                if (animChangeGroup != null) {
                    ivChangeGroup.startAnimation(animChangeGroup);
                }
                // The animation started above is cleared in whichever callback arrives.
                getDataFromNetwork(getRecommendParams());
                break;
        }

    }

    // 下拉刷新回调
    class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

        public MyOnRefreshListener2(PullToRefreshListView refreshListView) {
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Formats the current time with date and time, abbreviated, as the header's
            // last-updated label.
            String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            // Resetting to 1 makes a pull-down replace the list.
            page = 1;
            // 获取当前网络状态
            if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                getDataFromNetwork(refreshRecommendParams());

            } else {
                noNetwork();
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // This also resets to page 1, so a pull-up replaces the list rather than appending to
            // it.
            page = 1;
            // 获取当前网络状态
            if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                getDataFromNetwork(refreshRecommendParams());
            } else {
                noNetwork();
            }
        }
    }

    /**
     * Offline no request is sent, so the refresh is ended here, posted after the pull callback.
     */
    private void noNetwork() {
        ToastUtils.show(mContext, R.string.tip_no_net);
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are reported in pairs across onResume and onPause.
        MobclickAgent.onPageStart("ContactRecommend"); // 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ContactRecommend");

        MobclickAgent.onPause(this);
    }
}
