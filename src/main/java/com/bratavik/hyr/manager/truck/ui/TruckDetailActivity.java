/*
 * Shows one truck's details and its task list. From this screen the user can edit, delete,
 * favourite, request authorization for, locate, call or chat with the truck, and can accept or
 * reject its request to join the fleet. onCreate loads the truck from local database 1 by the id
 * extra and, when it is found, fills the screen through getTruckInfo, getView, initView, setView
 * and setDetail in that order. truckShow then fetches the server copy and runs the same sequence
 * again. getTruckInfo copies the truck into string fields that setView and the click listeners
 * read later, so it must run first. Results set for the caller are 111 after a delete, RESULT_OK
 * with extra result 115 after an edit or favourite change, and plain RESULT_OK after a chat.
 */
package com.bratavik.hyr.manager.truck.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.contact.ui.ContactDetailActivity;
import com.bratavik.hyr.manager.service.map.TruckMapActivity;
import com.bratavik.hyr.manager.task.adapter.TaskListAdapter;
import com.bratavik.hyr.manager.task.entity.Task;
import com.bratavik.hyr.manager.task.ui.CreateTaskActivity;
import com.bratavik.hyr.manager.task.ui.TaskDetailActivity;
import com.bratavik.hyr.manager.truck.entity.TruckInfo;
import com.bratavik.hyr.manager.widget.PopMenu;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TruckDetailActivity extends Activity {
    /**
     * Values of the truck's fromtype. The edit menu opens EditCheduiTruckActivity only for
     * CHE_DUI, "2"; ZI_JIAN, GUAN_ZHU and any unknown value open EditZijianTruckActivity.
     */
    private final String ZI_JIAN = "0";
    private final String GUAN_ZHU = "1";
    private final String CHE_DUI = "2";
    private String length;
    private String carNum;
    private String phone;
    private String id;
    private String carriageType;
    private String isAuth;
    private String fromType;
    private String truckid;
    /**
     * These Integer codes are compared as strings against server fields through toString or
     * Integer.toString; for example, isauth "2" matches AUTH_YES.
     */
    private Integer FAVOURITE_YES = 1;
    private Integer AUTH_NO = 0;
    private Integer AUTH_PROCESSING = 1;
    private Integer AUTH_YES = 2;
    private String strRemark;
    /**
     * Mirrors the favourite state shown by ivCollect. setView sets it true from favourite "1", and
     * each collect click flips it before the server answers.
     */
    private boolean isCollected = false;
    private TruckInfo truckInfo;
    private String isCollect;

    /**
     * Page size and page number sent with each task request. page stays 1 in this class, so only
     * the first five tasks are requested, and the local query is also capped at five.
     */
    private static final int PAGE_SIZE = 5;// 每页显示5条
    private int page = 1;// 跳转页
    /**
     * Holds the data object of the latest truckShow response; its id overwrites the id field.
     */
    private JSONObject jsnTruck = null;

    private RelativeLayout titleLayout;
    private TextView titleTv;
    private ImageButton optional, more;
    private TextView tvWeight;
    private TextView tvVolume;
    private TextView tvDriverName;
    private TextView tvDriverPhone;
    private TextView tvIdCard;
    private TextView tvOwnerName;
    private TextView tvOwnerPhone;
    private TextView tvOftenCity;
    private TextView tvRemark;
    private RelativeLayout backLayout;
    private TextView tvBelongFleet;
    private Button btnCreateTask;
    private PullToRefreshListView mListView;

    private TextView tvLengthType;
    private TextView tvPlate;
    private TextView btPlate;
    private ImageView ivZijian;
    private ImageView ivDingwei;
    private ImageView ivCall;
    private ImageView ivCollect;

    private TextView tvUnReadNum;
    private TextView tvTruckPosition;
    private TextView tvPositionTime;

    private Button btAgree;
    private Button btReject;
    private String strStatus; //（0为离线 1为在线）
    /**
     * Copied from is_btn; setDetail shows the agree and reject buttons when it is "1".
     */
    private String strIsBtn;
    private String strWeight;
    private String strVolume;
    private String strIdCard;
    private String strDriverName;
    private String strDriverPhone;
    private String strOwnerName;
    private String strOwnerPhone;
    private String strOftenCity;
    private String strFollowOrgcode;
    private String strTeamOrgName;
    /**
     * Backing list shared with mAdapter. Both loaders append to it, and the row click handler
     * indexes into it.
     */
    private List<Task> taskListALL;
    private TaskListAdapter mAdapter;
    private Activity mActivity;
    private WhereBuilder builder;
    private DbUtils mDbUtils;
    private Context mContext;
    private Map<String, String> params;
    private Map<String, String> taskParams;

    /**
     * Same value as Activity.RESULT_OK, so setResult and onActivityResult use the platform's
     * success code.
     */
    private final int RESULT_OK = -1;
    /**
     * Reused request maps. Each getter overwrites its keys on the shared instance, so a map
     * carries the values of its most recent call.
     */
    private Map<String, String> favouriteParams = new HashMap<String, String>();
    private Map<String, String> deleteParams = new HashMap<String, String>();
    private Map<String, String> authParams = new HashMap<String, String>();
    private PopMenu pMMore;
    private boolean isEdit = true;
    private Integer ONLINE = 1;
    private Integer OFFLINE = 0;
    /**
     * Team orgcode of the truck, kept for the fleet label's click handler.
     */
    private String strTeamOrgCode = "";

    /**
     * Reads the id extra, builds the edit and delete menu, then builds the screen either from the
     * cached row first or from the server response alone.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truck_detail);
        mContext = this;
        id = getIntent().getStringExtra("id");
        params = new HashMap<String, String>();
        // Database 1 holds trucks and tasks here; database 0 is read only for city names, in
        // getDataFromNetwork.
        mDbUtils = DbHelper.getDbUtils((short) 1);
        taskParams = new HashMap<String, String>();

        if (id != null) {
            try {
                // A DbException leaves truckInfo null, which sends onCreate down the server-only
                // branch below.
                truckInfo = DbHelper.getDbUtils((short) 1).findById(TruckInfo.class, id);
            } catch (DbException e) {
                e.printStackTrace();
            }

            // The menu is made whether the screen is built from the cache or from the server.
            pMMore = new PopMenu(mContext);
            pMMore.addItem(getResources().getString(R.string.edit));
            pMMore.addItem(getResources().getString(R.string.delete));

            pMMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    // Item 0 is edit and item 1 is delete, matching the order the items were added
                    // above. Both need a network; without one a toast is shown and the menu is
                    // closed.
                    if (position == 0) {
                        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                            Intent intent;
                            // The truck is passed in a Bundle under the key "bundle", and request
                            // code 9 is handled in onActivityResult, which reloads the truck from
                            // the server.
                            if (ZI_JIAN.equals(truckInfo.getFromtype()) || GUAN_ZHU.equals(truckInfo.getFromtype())) {
                                intent = new Intent(mContext, EditZijianTruckActivity.class);
                            } else if (CHE_DUI.equals(truckInfo.getFromtype())) {
                                intent = new Intent(mContext, EditCheduiTruckActivity.class);
                            } else {
                                intent = new Intent(mContext, EditZijianTruckActivity.class);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("truckInfo", truckInfo);
                            intent.putExtra("bundle", bundle);
                            startActivityForResult(intent, 9);
                        } else {
                            ToastUtils.show(mContext, R.string.tip_no_net);
                            pMMore.dismiss();
                        }
                    } else if (position == 1) {
                        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                            deleteDataFromNetwork(deleteParams());
                        } else {
                            ToastUtils.show(mContext, R.string.tip_no_net);
                            pMMore.dismiss();
                        }
                    }
                }
            });

            if (truckInfo != null) {
                getTruckInfo(truckInfo);
                getView();
                initView();
                setView();
                setDetail();
                // truckid must be set before truckShow. Otherwise the response handler would see
                // it as null and request the tasks a second time.
                truckid = truckInfo.getTruckid();

                truckShow();

                // Online, tasks come from the server and are cached. Offline, the cached tasks for
                // this truck are read instead.
                if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                    getTaskDataFromNetwork(getTaskParams());
                } else {
                    getDataFromDatabase(getBuilder());
                }
            } else {
                // With no cached row, the screen is built, and its tasks asked for, only by
                // truckShow's response handler. Without a network connection, nothing is shown.
                truckShow();
            }
        }
    }

    /**
     * Loads up to PAGE_SIZE cached tasks, newest createtime first, on a background thread and
     * appends them to taskListALL on the UI thread. The query reads the builder field set by
     * getBuilder, which is the same object passed in as builer. A DbException yields null, and
     * then only the refresh indicator is reset.
     */
    private void getDataFromDatabase(WhereBuilder builer) {
        new AsyncTask<Void, Void, List<Task>>() {
            @Override
            protected List<Task> doInBackground(Void... params) {
                Selector selector = null;
                // When the builder's text is anything other than a single space, the where clause
                // limits the tasks to this truck; otherwise the query has no where clause.
                if (builder != null && !" ".equals(builder.toString())) {
                    selector = Selector.from(Task.class).where(builder).limit(PAGE_SIZE)
                            .orderBy("createtime", true);
                } else {
                    selector = Selector.from(Task.class).limit(PAGE_SIZE)
                            .orderBy("createtime", true);
                }
                List<Task> list = null;
                try {
                    list = mDbUtils.findAll(selector);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Task> result) {
                if (result != null) {
                    taskListALL.addAll(result);
                    mAdapter.notifyDataSetChanged();
                }
                mListView.onRefreshComplete();
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Asks the server to delete the truck. On code 0 it closes the menu, removes the cached row,
     * sets result 111 and finishes. Any other code shows a failure toast and leaves the menu open,
     * and a parse error is only logged.
     */
    private void deleteDataFromNetwork(Map<String, String> params) {
        new DataSync(this).truckDelete(params, new DataSync.DataSyncListener() {
            @Override
            public void onResponse(Object response) {
                Log.v("TruckDetail", (String) response);
                try {
                    JSONObject jsnTruck = new JSONObject((String) response);
                    int code = jsnTruck.getInt("code");
                    if (code == 0) {
                        pMMore.dismiss();
                        ToastUtils.show(mContext, "删除成功");
                        DbHelper.getDbUtils((short) 1).deleteById(TruckInfo.class, id);
                        Intent intent = new Intent();
                        setResult(111, intent);
                        finish();
                    } else {
                        ToastUtils.show(mContext, "删除失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                ToastUtils.show(mContext, R.string.error_net_failed);
            }
        });
    }

    // 本地数据库查询条件
    private WhereBuilder getBuilder() {
        // Builds a clause like truckid in ('T1') by cutting the trailing " and " at one character
        // before the last "and". For truckid T1, sb is " truckid in ('T1') and ", "and" starts at
        // index 19, and substring(0, 18) gives " truckid in ('T1')". An empty truckid leaves the
        // expression empty.
        builder = WhereBuilder.b();
        String where = "";
        StringBuilder sb = new StringBuilder();
        if (!"".equals(truckid)) {
            // 转义单引号，避免拼接进 SQL 时被截断
            sb.append(" truckid in ('" + String.valueOf(truckid).replace("'", "''") + "') and ");
        }

        if (!"".equals(sb.toString())) {
            where = sb.substring(0, sb.lastIndexOf("and") - 1);
        }
        builder.expr(where);
        return builder;
    }

    /**
     * Delete request body: only the record id.
     */
    private Map<String, String> deleteParams() {
        deleteParams.put("id", id);
        return deleteParams;
    }

    /**
     * Fetches the server copy only when online. onActivityResult also calls it after an edit to
     * rebuild the screen.
     */
    public void truckShow() {
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
            getDataFromNetwork(getShowParams());
        }
    }

    /**
     * Parses the truck response, resolves city ids to names, then rebuilds the whole screen from
     * the server copy. The data field and its id are read before the code is checked, so a
     * response without them ends in the catch block and leaves the screen as it was.
     */
    private void getDataFromNetwork(Map<String, String> params) {
        new DataSync(mContext).truckShow(params, new DataSync.DataSyncListener() {
            @Override
            public void onResponse(Object response) {
                Log.v("TruckDetail", (String) response);
                try {
                    JSONObject jsonData = new JSONObject((String) response);
                    String strData = jsonData.getString("data");
                    jsnTruck = new JSONObject(strData);
                    id = jsnTruck.getString("id");
                    int code = jsonData.getInt("code");
                    if (code == 0) {
                        // 接受json对象，并转换为google Gson对象
                        Gson gson = new Gson();
                        Type jsonType = new TypeToken<TruckInfo>() {
                        }.getType();
                        // Gson maps the data object onto TruckInfo; if it returns null, the
                        // rebuild is skipped.
                        truckInfo = gson.fromJson(strData, jsonType);
                        if (truckInfo != null) {
                            // oftencity holds comma-separated city ids, each looked up in database
                            // 0, and ids with no row are dropped. For "11,12" resolving to A and
                            // B, sb becomes "A,B," and the trailing comma is cut to give "A,B".
                            // When nothing resolves, the empty string is stored.
                            String[] oftenCity = truckInfo.getOftencity().split(",");
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < oftenCity.length; i++) {
                                try {
                                    List<City> c = DbHelper.getDbUtils((short) 0).findAll(Selector.from(City.class).where("id", "=", oftenCity[i]));
                                    if (c.size() > 0) {
                                        sb.append(c.get(0).getName() + ",");
                                    }
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (TextUtils.isEmpty(sb.toString())) {
                                truckInfo.setOftencity(sb.toString());
                            } else {
                                truckInfo.setOftencity(sb.toString().substring(0, sb.toString().lastIndexOf(",")));
                            }

                            // Same build order as onCreate, run again with the server copy.
                            // initView makes a new adapter over the tasks already loaded.
                            getTruckInfo(truckInfo);
                            getView();
                            initView();
                            setView();
                            setDetail();
                            // Resets the database handle and starts an empty task-request map
                            // before truckid is replaced.
                            mDbUtils = DbHelper.getDbUtils((short) 1);
                            taskParams = new HashMap<String, String>();
                            // truckid is null here only when onCreate found no cached row, because
                            // the cached path sets it before calling truckShow.
                            boolean tasksAsked = truckid != null;
                            truckid = truckInfo.getTruckid();
                            // Built without a cached row, the screen asks for its tasks now that
                            // the truck id is known.
                            if (!tasksAsked) {
                                getTaskDataFromNetwork(getTaskParams());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Show request body: the record id, which the response may replace.
     */
    public Map<String, String> getShowParams() {
        params.put("id", id);
        return params;
    }

    /**
     * Task request body for page number page, PAGE_SIZE tasks, of this truck. truckid must already
     * be set.
     */
    private Map<String, String> getTaskParams() {
        taskParams.put("pageNo", page + "");
        taskParams.put("pageSize", PAGE_SIZE + "");
        taskParams.put("truckid", truckid);
        return taskParams;
    }

    /**
     * Looks up the detail views and wires the fleet label and the task rows. It reads truckInfo,
     * so it runs only after a truck is loaded.
     */
    private void getView() {
        titleLayout = (RelativeLayout) findViewById(R.id.layout_truck_detail_title);
        titleTv = (TextView) titleLayout.findViewById(R.id.tv_back);
        optional = (ImageButton) titleLayout.findViewById(R.id.iv_optional);
        more = (ImageButton) titleLayout.findViewById(R.id.iv_more);

        tvWeight = (TextView) findViewById(R.id.tv_truck_detail_weight);
        tvVolume = (TextView) findViewById(R.id.tv_truck_detail_volume);
        tvDriverName = (TextView) findViewById(R.id.tv_truck_detail_driver_name);
        tvDriverPhone = (TextView) findViewById(R.id.tv_truck_detail_driver_phone);
        tvIdCard = (TextView) findViewById(R.id.tv_truck_detail_id_card);
        tvOwnerName = (TextView) findViewById(R.id.tv_truck_detail_owner_name);
        tvOwnerPhone = (TextView) findViewById(R.id.tv_truck_detail_owner_phone);
        tvOftenCity = (TextView) findViewById(R.id.tv_truck_detail_often_city);
        tvRemark = (TextView) findViewById(R.id.tv_truck_detail_remark);

        backLayout = (RelativeLayout) findViewById(R.id.layout_back);

        btnCreateTask = (Button) findViewById(R.id.bt_create_truck);
        tvBelongFleet = (TextView) findViewById(R.id.tv_truck_detail_belong_truck_fleet);
        tvUnReadNum = (TextView) findViewById(R.id.un_read_num);

        // The fleet label becomes an underlined link to the fleet's contact page only when the
        // truck's team orgcode differs from the logged-in user's orgcode; otherwise it stays plain
        // text.
        strTeamOrgCode = truckInfo.getTeam_orgcode();
        if (!HyrApplication.hyrApplication.getLoginUser().getOrgcode().equals(strTeamOrgCode)) {
            tvBelongFleet.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvBelongFleet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(TruckDetailActivity.this, ContactDetailActivity.class);
                    intent.putExtra("orgcode", strTeamOrgCode);
                    intent.putExtra("source", "101");
                    intent.putExtra("fromTruck", "fromTruck");
                    startActivity(intent);
                }
            });
        }

        btAgree = (Button) findViewById(R.id.bt_agree_join);
        btReject = (Button) findViewById(R.id.bt_reject);

        mListView = (PullToRefreshListView) findViewById(R.id.listview_truck_detail_task);
        // The row handler indexes taskListALL with position - 1, so list position 1 opens the
        // first task.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TruckDetailActivity.this, TaskDetailActivity.class);
                intent.putExtra("taskid", taskListALL.get(position - 1).getId());
                startActivity(intent);
            }
        });
    }

    /**
     * Sets the states that depend on auth and unread count, finds the remaining views that setView
     * needs, and binds a new adapter over taskListALL. It must run before setView, which uses
     * btPlate, ivCollect and the other views found here.
     */
    @SuppressLint("NewApi")
    private void initView() {
        // The unread badge shows the count unless it is null or "0".
        if (truckInfo.getUnReadMsgNum() != null && !"0".equals(truckInfo.getUnReadMsgNum())) {
            tvUnReadNum.setVisibility(View.VISIBLE);
            tvUnReadNum.setText(truckInfo.getUnReadMsgNum());
        } else {
            tvUnReadNum.setVisibility(View.GONE);
        }

        // The chat button is shown only for isauth "2", AUTH_YES.
        if (AUTH_YES.toString().equals(truckInfo.getIsauth())) {
            optional.setVisibility(View.VISIBLE);
        } else {
            optional.setVisibility(View.GONE);
        }

        // Agree and reject start hidden; setDetail shows them when is_btn is "1".
        btAgree.setVisibility(View.INVISIBLE);
        btReject.setVisibility(View.INVISIBLE);

        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", truckInfo.getId());

                truckJoinTeamAgree(params);
            }
        });

        btReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", truckInfo.getId());

                truckJoinTeamReject(params);
            }
        });

        backLayout.setOnClickListener(backListener);
        titleTv.setText(R.string.truck_detail);

        optional.setBackgroundResource(R.drawable.com_title_message);
        more.setBackgroundResource(R.drawable.com_title_more);

        btPlate = (TextView) findViewById(R.id.plate_button);
        tvPlate = (TextView) findViewById(R.id.tv_plate);
        ivZijian = (ImageView) findViewById(R.id.iv_zijian);
        tvLengthType = (TextView) findViewById(R.id.tv_length_type);
        ivDingwei = (ImageView) findViewById(R.id.iv_dingwei);
        ivCall = (ImageView) findViewById(R.id.iv_call);
        ivCollect = (ImageView) findViewById(R.id.iv_collect_truck);
        tvTruckPosition = (TextView) findViewById(R.id.tv_truck_position);
        tvPositionTime = (TextView) findViewById(R.id.tv_postion_time);

        // The chat button checks isAuth, set by getTruckInfo, again and needs a follow orgcode.
        // The chat opens with request 118, and a RESULT_OK return hides the unread badge in
        // onActivityResult.
        optional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String orgcode_code = truckInfo.getFollow_orgcode();
                if (AUTH_YES.toString().equals(isAuth)) {
                    if (!TextUtils.isEmpty(orgcode_code)) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, TruckChatActivity.class);
                        intent.putExtra("orgcode", orgcode_code);
                        startActivityForResult(intent, 118);
                    } else {
                        ToastUtils.show(mContext, "Follow_OrgCode为空");
                    }
                } else {
                    ToastUtils.show(mContext, "车辆未授权");
                }
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pMMore.showAsDropDown(v);
            }
        });

        btnCreateTask.setOnClickListener(createTaskListener);

        // The list starts empty and the network or cache loaders append to it. A rebuild with the
        // server's copy of the truck keeps the tasks already loaded.
        if (taskListALL == null) {
            taskListALL = new ArrayList<Task>(PAGE_SIZE);
        }
        mActivity = this;
        mAdapter = new TaskListAdapter(this);
        mAdapter.setData(taskListALL);
        // Pull-to-refresh is switched off, so the list changes only through the loaders.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Creating a task needs both a network and isauth "2". The plate number and truckid go to
     * CreateTaskActivity, and request 117 reloads the task list on return.
     */
    private View.OnClickListener createTaskListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                if (isAuth.equals(AUTH_YES.toString())) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, CreateTaskActivity.class);
                    intent.putExtra("carnum", carNum);
                    intent.putExtra("truckid", truckid);
                    startActivityForResult(intent, 117);
                } else {
                    ToastUtils.show(mContext, "车辆未授权");
                }
            } else {
                ToastUtils.show(mContext, R.string.tip_no_net);
            }
        }
    };

    // 请求车辆任务列表
    private void getTaskDataFromNetwork(Map<String, String> params) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The refresh indicator is reset before parsing, so it clears even when parsing
                // fails.
                mListView.onRefreshComplete();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    List<Task> taskList = new ArrayList<Task>();
                    // Tasks arrive in data.result as a JSON array; an exact "[]" skips Gson and
                    // adds nothing. New tasks are appended rather than replacing the list, and are
                    // saved or updated in database 1, where getDataFromDatabase reads them when
                    // offline.
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String strData = data.getString("result");
                        if(!strData.equals("[]")){
                            taskList = new Gson().fromJson(strData, new TypeToken<List<Task>>() {
                            }.getType());
                        }
                        taskListALL.addAll(taskList);
                        mAdapter.notifyDataSetChanged();
                        DbHelper.getDbUtils((short) 1).saveOrUpdateAll(taskList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mListView.onRefreshComplete();
                error.printStackTrace();
            }
        };
        new DataSync(mContext).taskList(params, listener, errorListener);
    }

    /**
     * Copies the truck into the fields read by setView, setDetail and the listeners. The driver
     * phone shown and the number dialled both come from getPhone.
     */
    public void getTruckInfo(TruckInfo truckInfo) {
        id = truckInfo.getId();
        carNum = truckInfo.getCarnum();
        phone = truckInfo.getPhone();
        length = truckInfo.getLength();
        isAuth = truckInfo.getIsauth();
        fromType = truckInfo.getFromType();
        carriageType = truckInfo.getCarriagetype();
        isCollect = truckInfo.getFavourite();

        strWeight = truckInfo.getWeight();
        strVolume = truckInfo.getVolume();
        strDriverName = truckInfo.getDrivername();
        strDriverPhone = truckInfo.getPhone();
        strRemark = truckInfo.getRemark();
        strIdCard = truckInfo.getIdcard();
        strOwnerName = truckInfo.getTruck_owner();
        strOwnerPhone = truckInfo.getTruck_owner_phone();

        strFollowOrgcode = truckInfo.getFollow_orgcode();
        strTeamOrgName = truckInfo.getTeam_orgname();
        strStatus = truckInfo.getStatus();
        strIsBtn = truckInfo.getIs_btn();
        strOftenCity = truckInfo.getOftencity();
    }

    /**
     * Fills the detail views from the fields set by getTruckInfo. strStatus, isAuth, isCollect and
     * carNum must be non-null, and carNum must have at least two characters for the plate badge.
     */
    @SuppressLint("ResourceAsColor")
    public void setView() {

        tvWeight.setText(strWeight + "吨");
        tvVolume.setText(strVolume + "米³");
        tvIdCard.setText(strIdCard);
        tvDriverName.setText(strDriverName);
        tvDriverPhone.setText(strDriverPhone);
        tvOwnerName.setText(strOwnerName);
        tvOwnerPhone.setText(strOwnerPhone);

        // Plate badge colour: online and authorized is blue, online but not authorized uses
        // r_other, and offline is grey. Any other status keeps the current background.
        if (strStatus.equals(ONLINE.toString())) {
            if (isAuth.equals(AUTH_YES.toString())) {
                btPlate.setBackgroundResource(R.drawable.r_blue);
            } else {
                btPlate.setBackgroundResource(R.drawable.r_other);
            }
        } else if (strStatus.equals(OFFLINE.toString())) {
            btPlate.setBackgroundResource(R.drawable.r_gray);
        }
        if (!TextUtils.isEmpty(strRemark)) {
            tvRemark.setText(strRemark);
        }
        // The badge shows the first two characters of the plate; a plate "AB1234" gives "AB".
        String strPlate = carNum.substring(0, 2);
        tvPlate.setText(carNum);
        btPlate.setText(strPlate);

        // fromtype "0", "1" and "2" each get their own badge icon; any other value leaves the icon
        // unchanged.
        if (fromType != null) {
            if (fromType.equals("1")) {
                ivZijian.setImageDrawable(mContext.getResources().getDrawable(R.drawable.jiaru));
            } else if (fromType.equals("0")) {
                ivZijian.setImageDrawable(mContext.getResources().getDrawable(R.drawable.car_zijian));
            } else if (fromType.equals("2")) {
                ivZijian.setImageDrawable(mContext.getResources().getDrawable(R.drawable.chedui));
            }
        }

        ivCall.setOnClickListener(callListener);

        // Only favourite "1" sets the collected state; other values leave isCollected and the icon
        // as they were.
        if (isCollect.equals(Integer.toString(FAVOURITE_YES))) {
            isCollected = true;
            ivCollect.setBackgroundResource(R.drawable.com_list_collect);
        }

        ivCollect.setOnClickListener(collectListener);

        if (!TextUtils.isEmpty(carriageType)) {
            tvLengthType.setText(length + "米," + carriageType);
        } else {
            tvLengthType.setText(length + "米");
        }

        // Authorized trucks show their address and a shortened GPS age, and tapping the icon opens
        // the map. For other trucks, tapping it sends an authorization request.
        if (isAuth.equals(AUTH_YES.toString())) {
            tvTruckPosition.setTextColor(getResources().getColor(R.color.text_color));
            // Only an empty address string shows the no-location text.
            if("".equals(truckInfo.getAddress())){
                tvTruckPosition.setText(R.string.no_location);
            }else{
                tvTruckPosition.setText(truckInfo.getAddress());
            }
            tvPositionTime.setText(truckInfo.getGpstime_str());
            // The GPS age is cut after its hour or day unit and "前" is appended. "3小时20分" has no
            // "天", so it is cut after "时" to give "3小时前". Any text with "天" is cut after it, so
            // "2天5小时" becomes "2天前". Text with neither unit is shown whole.
            if(truckInfo.getGpstime_str() != null){
                if (truckInfo.getGpstime_str().contains("小时") && !truckInfo.getGpstime_str().contains("天")) {
                    tvPositionTime.setText(truckInfo.getGpstime_str().substring(0, truckInfo.getGpstime_str().indexOf("时") + 1) + "前");
                } else if (truckInfo.getGpstime_str().contains("天")) {
                    tvPositionTime.setText(truckInfo.getGpstime_str().substring(0, truckInfo.getGpstime_str().indexOf("天") + 1) + "前");
                } else {
                    tvPositionTime.setText(truckInfo.getGpstime_str());
                }
            }else{
                tvPositionTime.setText("");
            }

            ivDingwei.setOnClickListener(dingweiListener);
        } else {
            // Any state other than authorized turns the locate icon into an authorization button.
            // The position texts change only for states "0" and "1".
            ivDingwei.setOnClickListener(authListener);
            ivDingwei.setBackgroundResource(R.drawable.btn_orth);
            if (isAuth.equals(AUTH_NO.toString())) {
                tvTruckPosition.setText(R.string.no_location);
                tvTruckPosition.setTextColor(getResources().getColor(R.color.text_color_grey));
                tvPositionTime.setText(R.string.auth_no);
                ivDingwei.setOnClickListener(authListener);
            } else if (isAuth.equals(AUTH_PROCESSING.toString())) {
                tvTruckPosition.setText(R.string.no_location);
                tvTruckPosition.setTextColor(getResources().getColor(R.color.text_color_grey));
                tvPositionTime.setText(R.string.auth_processing);
            }
        }

        // Shows oftencity as held in truckInfo; after a server load it holds city names joined by
        // commas.
        tvOftenCity.setText(strOftenCity);
        tvWeight.setText(strWeight + "吨");
        tvVolume.setText(strVolume + "米³");
        tvIdCard.setText(strIdCard);
        tvDriverName.setText(strDriverName);
        tvDriverPhone.setText(strDriverPhone);
        tvOwnerName.setText(strOwnerName);
        tvOwnerPhone.setText(strOwnerPhone);
        if (!TextUtils.isEmpty(strRemark)) {
            tvRemark.setText(strRemark);
        }
        tvPlate.setText(carNum);
        btPlate.setText(strPlate);
    }

    /**
     * Applies the join-request state from is_btn. With "0", a non-empty fleet name is shown and
     * agree and reject are hidden; with "1", both buttons are shown. Any other value changes
     * nothing.
     */
    @SuppressLint("ResourceAsColor")
    public void setDetail() {
        if (!TextUtils.isEmpty(strIsBtn)) {
            if ("0".equals(strIsBtn)) {
                if (!TextUtils.isEmpty(strTeamOrgName)) {
                    tvBelongFleet.setText(strTeamOrgName);
                    btAgree.setVisibility(View.INVISIBLE);
                    btReject.setVisibility(View.INVISIBLE);
                }
            } else if ("1".equals(strIsBtn)) {
                btAgree.setVisibility(View.VISIBLE);
                btReject.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the dialer with the truck's phone number; the call is placed only if the user confirms
     * it there.
     */
    private View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.DIAL");
            intent.setData(Uri.parse("tel:" + phone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    /**
     * The icon and isCollected flip at once, before the server answers. The request sends
     * favourite 0 to remove the truck and 1 to add it.
     */
    private View.OnClickListener collectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                if (isCollected) {
                    ivCollect.setBackgroundResource(R.drawable.com_list_collect_grey);
                    CollectFromNetwork(getFavouriteParams(0));
                    isCollected = false;
                } else {
                    ivCollect.setBackgroundResource(R.drawable.com_list_collect);
                    CollectFromNetwork(getFavouriteParams(1));
                    isCollected = true;
                }
            } else {
                ToastUtils.show(mContext, R.string.tip_no_net);
            }
        }
    };

    /**
     * Sends an authorization request for this truck; only a code 0 reply shows a toast.
     */
    private View.OnClickListener authListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            authFromNetwork(getAuthParams());
        }
    };

    /**
     * Opens the map screen with this truck's record id and phone.
     */
    private View.OnClickListener dingweiListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, TruckMapActivity.class);
            intent.putExtra("id", truckInfo.getId());
            intent.putExtra("phone", phone);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);// 关闭其他同类型activity
            mContext.startActivity(intent);
        }
    };

    /**
     * Sends the favourite change. On code 0 the toast is chosen by the favourite value in the
     * shared favouriteParams map, which is the value of the most recent request.
     */
    private void CollectFromNetwork(Map<String, String> params) {
        new DataSync(mContext).truckCollect(params, new DataSync.DataSyncListener() {
            @Override
            public void onResponse(Object response) {
                Log.v("TruckDetail", (String) response);
                try {
                    JSONObject jsnFavourite = new JSONObject((String) response);
                    int code = jsnFavourite.getInt("code");
                    if (code == 0) {
                        if (favouriteParams.get("favourite").equals("1")) {
                            ToastUtils.show(mContext, "收藏车辆成功");
                        } else if (favouriteParams.get("favourite").equals("0")) {
                            ToastUtils.show(mContext, "取消收藏车辆成功");
                        }
                        // RESULT_OK for request 115 tells the caller to refresh its truck data.
                        Intent intent = new Intent();
                        intent.putExtra("result", 115);
                        setResult(RESULT_OK, intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Favourite request body: the record id under the key truckid, and favourite 0 or 1.
     */
    public Map<String, String> getFavouriteParams(int favourite) {
        {
            favouriteParams.put("truckid", id);
            favouriteParams.put("favourite", Integer.toString(favourite));
            return favouriteParams;
        }
    }

    /**
     * Authorization request body: the record id under the key truckid and a fixed message.
     */
    public Map<String, String> getAuthParams() {
        {
            authParams.put("truckid", id);
            authParams.put("message", "请和我建立合作");
            return authParams;
        }
    }

    private void authFromNetwork(Map<String, String> params) {
        new DataSync(mContext).truckAuth(params, new DataSync.DataSyncListener() {
            @Override
            public void onResponse(Object response) {
                Log.v("TruckDetail", (String) response);
                try {
                    JSONObject jsnAuth = new JSONObject((String) response);
                    int code = jsnAuth.getInt("code");
                    if (code == 0) {
                        ToastUtils.show(mContext, "发起授权成功");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Only RESULT_OK results are handled. For request 9, data must be non-null, because its remark
     * extra is read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // After an edit the truck is reloaded from the server, which rebuilds the screen,
                // and the returned remark is shown at once.
                case 9:
                    pMMore.dismiss();
                    truckShow();

                    // 用于返回刷新信息
                    Intent intent = new Intent();
                    intent.putExtra("result", 115);
                    setResult(RESULT_OK, intent);

                    strRemark = data.getStringExtra("remark");
                    if (!TextUtils.isEmpty(strRemark)) {
                        tvRemark.setText(strRemark);
                    }
                    break;
                // After a new task, the online path clears the list so the refetched page 1
                // replaces it. Offline, cached tasks are appended to the list as it stands.
                case 117:
                    if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                        taskListALL.clear();
                        getTaskDataFromNetwork(getTaskParams());
                    } else {
                        getDataFromDatabase(getBuilder());
                    }
                    break;
                // Returning from chat hides the unread badge and passes RESULT_OK on to this
                // screen's caller.
                case 118:
                    tvUnReadNum.setVisibility(View.INVISIBLE);
                    Intent messageIntent = new Intent();
                    setResult(RESULT_OK, messageIntent);
                    break;
            }
        }
    }

    /**
     * Logs an analytics event, then asks the server to accept the truck into the fleet. Only code
     * 0 with data "true" hides both buttons and sets the fleet label to the logged-in user's
     * organization name.
     */
    private void truckJoinTeamAgree(Map<String, String> params) {
        MobclickAgent.onEvent(mContext, "TruckApprove");
        new DataSync(mContext).truckJoinTeamAgree(params, new DataSync.DataSyncListener() {
            @Override
            public void onResponse(Object response) {
                Log.v("owntruck", (String) response);
                try {
                    JSONObject jsnTruck = new JSONObject((String) response);
                    int code = jsnTruck.getInt("code");
                    if (code == 0) {
                        String data = jsnTruck.getString("data");
                        if ("true".equals(data)) {
                            btAgree.setVisibility(View.INVISIBLE);
                            btReject.setVisibility(View.INVISIBLE);
                            tvBelongFleet.setText(HyrApplication.getApplication().getLoginUser().getOrgan().getName());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Works like truckJoinTeamAgree, but on success it only hides the buttons and leaves the fleet
     * label unchanged.
     */
    private void truckJoinTeamReject(Map<String, String> params) {
        MobclickAgent.onEvent(mContext, "TruckReject");
        new DataSync(mContext).truckJoinTeamReject(params, new DataSync.DataSyncListener() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsnTruck = new JSONObject((String) response);
                    int code = jsnTruck.getInt("code");
                    if (code == 0) {
                        String data = jsnTruck.getString("data");
                        if ("true".equals(data)) {
                            btAgree.setVisibility(View.INVISIBLE);
                            btReject.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Analytics page timing: onPageStart here pairs with onPageEnd in onPause under the same page
     * name.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("GarageDetail");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GarageDetail");
        MobclickAgent.onPause(this);
    }
}
