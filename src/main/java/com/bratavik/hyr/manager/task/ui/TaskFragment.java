/*
 * Shows a paged, filterable list of tasks in a pull-to-refresh list. Pages come from the server
 * when a network is available and from the local database otherwise. Origin, destination and
 * status filters come back from SelectActivity through onActivityResult and are stored in params
 * as comma-joined ids. A filter change then starts a pull-from-start refresh, which the list
 * library reports to TaskListOnRefreshListener and which reaches refreshTaskList. Both loaders
 * share tasks, page and isMore: a pull-up raises page and sets isMore so rows are appended, and a
 * failed or empty pull-up lowers page again. Server pages are saved into the database so later
 * offline reads can find them.
 */
package com.bratavik.hyr.manager.task.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response.ErrorListener;
import com.bratavik.framework.swordfish.network.http.Response.Listener;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.listener.OnGuideListener;
import com.bratavik.hyr.manager.main.listener.OnRefreshListener;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.task.adapter.TaskListAdapter;
import com.bratavik.hyr.manager.task.entity.SelectInfo;
import com.bratavik.hyr.manager.task.entity.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskFragment extends Fragment implements OnClickListener,
        OnRefreshListener {

    private static final String TAG = "TaskFragment";

    private View mRootView;

    private Activity mActivity;

    private OnGuideListener mListener;

    private TextView tvTaskAll, tvTaskFrom, tvTaskTo, tvTaskStatus;

    private RelativeLayout rlTaskFrom, rlTaskTo, rlTaskStatus;

    private LinearLayout llDefault;

    public PullToRefreshListView mListView;

    private TaskListAdapter mAdapter;

    /**
     * The one list the adapter holds; both loaders clear or append to it in place rather than
     * replacing it, so the adapter keeps seeing the same object.
     */
    private List<Task> tasks = new ArrayList<Task>();

    /**
     * Last status selection, kept so it can be handed back to SelectActivity as "select" the next
     * time the status picker opens.
     */
    private List<SelectInfo> infoList = null;

    /**
     * Set from picker results but cleared before each city picker opens, so the picker is always
     * given null as "select"; origin and destination results share this one field.
     */
    private List<City> cityList = null;

    /**
     * Shared by both loaders: the filter keys fromcity, tocity and status feed getBuilder and the
     * server request, and getParams adds pageNo and pageSize to the same map.
     */
    private Map<String, String> params = new HashMap<String, String>();

    private final int PAGE_SIZE = 10;

    /**
     * Same value as Activity.RESULT_OK, compared against the resultCode in onActivityResult.
     */
    private final int RESULT_OK = -1;

    public static final int MSG_TASK_REFRESH = 22;

    public static final int MSG_TASK_SWITCH_REFRESH = 23;

    public static final int MSG_TASK_CREATE_REFRESH = 24;

    /**
     * Page numbers start at 1; the database loader turns page into a row offset of (page - 1) *
     * PAGE_SIZE.
     */
    private int page = 1;

    /**
     * 0 until the tab is first shown, 1 while the first database load runs, and -1 once the
     * follow-up network refresh has been queued, so that refresh is queued only once.
     */
    private int isInit = 0;

    /**
     * True while a pull-up page is loading, so its rows are appended; it is cleared on success,
     * and on failure page is also stepped back.
     */
    private boolean isMore = false;

    /**
     * Static, so it is shared by every instance of this fragment; onResume refreshes only while it
     * is still true, and both onResume and the first visibility clear it.
     */
    public static boolean isRefresh = true;

    /**
     * Set by any filter change; it lets one offline pull-down reload from the database instead of
     * showing the "connect first" toast.
     */
    private boolean isSelected = false;

    public static TaskFragment getInstance() {
        return new TaskFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach");
        mActivity = activity;
        try {
            // The host activity must implement OnGuideListener, because setUserVisibleHint calls
            // setGuideLayout on it.
            mListener = (OnGuideListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnGuideListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        mRootView = View.inflate(mActivity, R.layout.fragment_task, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated");
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // getUserVisibleHint keeps a hidden tab, for example a non-current ViewPager page, from
        // refreshing on resume.
        if (getUserVisibleHint() && isRefresh) {
            isRefresh = false;
            mListView.setMode(Mode.PULL_FROM_START);
            mListView.setRefreshing(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.v(TAG, "setUserVisibleHint");
        if (isVisibleToUser) {
            // Only the first time the tab becomes visible: show the guide layout and load page 1
            // from the database; that load's onPostExecute then queues a network refresh.
            if (isInit == 0) {
                mListener.setGuideLayout(getClass().getName(), 3);
                isInit = 1;
                isRefresh = false;
                page = 1;
                getDataFromDatabase(getBuilder());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent is reused by whichever case matches; the three picker cases use request codes
        // 120, 121 and 122, which onActivityResult uses to tell origin, destination and status
        // apart.
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.tv_task_all:
            MobclickAgent.onEvent(getActivity(), "TaskAll");
            // "All" drops every filter and marks a selection, so even offline the pull-down
            // re-queries the database without filters.
            isSelected = true;
            infoList = null;
            cityList = null;
            // Clearing also removes pageNo and pageSize; getParams writes them back before each
            // server request.
            params.clear();
            tvTaskAll
                    .setTextColor(getResources().getColor(R.color.text_color_pressed));
            tvTaskFrom.setTextColor(getResources().getColor(R.color.text_color));
            tvTaskTo.setTextColor(getResources().getColor(R.color.text_color));
            tvTaskStatus.setTextColor(getResources().getColor(R.color.text_color));
            mListView.setMode(Mode.PULL_FROM_START);
            mListView.setRefreshing(true);
            break;
        case R.id.layout_task_from:
            MobclickAgent.onEvent(getActivity(), "TaskFrom");
            cityList = null;
            intent.setClass(mActivity, SelectActivity.class);
            intent.putExtra("type", SelectActivity.TYPE_CITY);
            intent.putParcelableArrayListExtra("select", (ArrayList<City>) cityList);
            intent.putExtra("mode", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The picker is started through the parent fragment; a result with request code 120 is
            // handled below as an origin-city selection.
            getParentFragment().startActivityForResult(intent, 120);
            break;
        case R.id.layout_task_to:
            MobclickAgent.onEvent(getActivity(), "TaskTo");
            cityList = null;
            intent.setClass(mActivity, SelectActivity.class);
            intent.putExtra("type", SelectActivity.TYPE_CITY);
            intent.putParcelableArrayListExtra("select", (ArrayList<City>) cityList);
            intent.putExtra("mode", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getParentFragment().startActivityForResult(intent, 121);
            break;
        case R.id.layout_task_status:
            MobclickAgent.onEvent(getActivity(), "TaskStatus");
            intent.setClass(mActivity, SelectActivity.class);
            intent.putExtra("title", "选择任务状态");
            intent.putExtra("type", SelectActivity.TYPE_LIST);
            intent.putParcelableArrayListExtra("list", (ArrayList<SelectInfo>) getStatusList());
            intent.putParcelableArrayListExtra("select", (ArrayList<SelectInfo>) infoList);
            intent.putExtra("mode", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getParentFragment().startActivityForResult(intent, 122);
            break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled picker leaves the current filters and list
        // unchanged.
        switch (resultCode) {
        case RESULT_OK:
            switch (requestCode) {
            case 120:
                cityList = (ArrayList<City>) data.getSerializableExtra("result");
                // An empty or missing selection removes that filter and resets its label colour,
                // but a refresh still runs.
                if (cityList == null || cityList.size() == 0) {
                    params.remove("fromcity");
                    tvTaskFrom.setTextColor(getResources().getColor(R.color.text_color));
                } else {
                    isSelected = true;
                    StringBuilder sb = new StringBuilder();
                    for (City city : cityList) {
                        sb.append(city.getId() + ",");
                    }
                    // The loop leaves a trailing comma that deleteCharAt removes: ids 3 and 7 give
                    // "3,7," and then "3,7". The else branch runs only for a non-empty list, so
                    // there is always a character to delete.
                    params.put("fromcity", sb.deleteCharAt(sb.length() - 1).toString());
                    tvTaskAll.setTextColor(getResources().getColor(R.color.text_color));
                    tvTaskFrom
                            .setTextColor(getResources().getColor(R.color.text_color_pressed));
                }
                // Pull-from-start sets page back to 1 in refreshTaskList, so the new filter is
                // applied from the first page.
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
            case 121:
                cityList = (ArrayList<City>) data.getSerializableExtra("result");
                if (cityList == null || cityList.size() == 0) {
                    params.remove("tocity");
                    tvTaskTo.setTextColor(getResources().getColor(R.color.text_color));
                } else {
                    isSelected = true;
                    StringBuilder sb = new StringBuilder();
                    for (City city : cityList) {
                        sb.append(city.getId() + ",");
                    }
                    // Same joining as the origin filter, stored under "tocity", which getBuilder
                    // matches against the tocity column.
                    params.put("tocity", sb.deleteCharAt(sb.length() - 1).toString());
                    tvTaskAll.setTextColor(getResources().getColor(R.color.text_color));
                    tvTaskTo.setTextColor(getResources().getColor(R.color.text_color_pressed));
                }
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
            case 122:
                // Status ids come from getStatusList, so a choice of the first two entries yields
                // "1,2" under "status".
                infoList = (ArrayList<SelectInfo>) data.getSerializableExtra("result");
                if (infoList == null || infoList.size() == 0) {
                    params.remove("status");
                    tvTaskStatus.setTextColor(getResources().getColor(R.color.text_color));
                } else {
                    isSelected = true;
                    StringBuilder sb = new StringBuilder();
                    for (SelectInfo info : infoList) {
                        sb.append(info.getId() + ",");
                    }
                    params.put("status", sb.deleteCharAt(sb.length() - 1).toString());
                    tvTaskAll.setTextColor(getResources().getColor(R.color.text_color));
                    tvTaskStatus
                            .setTextColor(getResources().getColor(R.color.text_color_pressed));
                }
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
            default:
                break;
            }
            break;
        }
    }

    private void initView() {
        tvTaskAll = (TextView) mRootView.findViewById(R.id.tv_task_all);
        tvTaskAll.setTextColor(getResources().getColor(R.color.text_color_pressed));
        tvTaskAll.setOnClickListener(this);
        rlTaskFrom = (RelativeLayout) mRootView.findViewById(R.id.layout_task_from);
        rlTaskFrom.setOnClickListener(this);
        tvTaskFrom = (TextView) mRootView.findViewById(R.id.tv_task_from);
        rlTaskTo = (RelativeLayout) mRootView.findViewById(R.id.layout_task_to);
        rlTaskTo.setOnClickListener(this);
        tvTaskTo = (TextView) mRootView.findViewById(R.id.tv_task_to);
        rlTaskStatus = (RelativeLayout) mRootView.findViewById(R.id.layout_task_status);
        rlTaskStatus.setOnClickListener(this);
        tvTaskStatus = (TextView) mRootView.findViewById(R.id.tv_task_status);

        llDefault = (LinearLayout) mRootView.findViewById(R.id.ll_default);
        llDefault.setVisibility(View.VISIBLE);

        mAdapter = new TaskListAdapter(mActivity);
        mAdapter.setData(tasks);

        mListView = (PullToRefreshListView) mRootView.findViewById(R.id.listview);
        // BOTH allows pull-down (reload page 1) and pull-up (next page); refresh paths switch to
        // one direction and the loaders restore BOTH when they finish.
        mListView.setMode(Mode.BOTH);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new TaskListOnRefreshListener());

    }

    private WhereBuilder getBuilder() {
        WhereBuilder builder = WhereBuilder.b();
        // "1 = 1 " lets each filter start with "and" whatever was added before it; fromcity "3,7"
        // and status "1" give "1 = 1 and fromcity in (3,7)and status_code in (1)".
        StringBuilder sb = new StringBuilder("1 = 1 ");
        if (params.containsKey("fromcity")) {
            sb.append("and fromcity in (" + params.get("fromcity") + ")");
        }
        if (params.containsKey("tocity")) {
            sb.append("and tocity in (" + params.get("tocity") + ")");
        }
        if (params.containsKey("status")) {
            sb.append("and status_code in (" + params.get("status") + ")");
        }
        builder.expr(sb.toString());
        return builder;
    }

    private Map<String, String> getParams() {
        // Writes the current page into the shared params map, so the paging keys persist there
        // alongside the filters.
        params.put("pageNo", page + "");
        params.put("pageSize", PAGE_SIZE + "");
        return params;
    }

    /**
     * 从本地数据库中获取数据
     */
    private void getDataFromDatabase(final WhereBuilder builder) {
        // Computed from page before the task starts: page 3 gives offset 20, which is rows 21 to
        // 30.
        final int offset = (page - 1) * PAGE_SIZE;
        new AsyncTask<Void, Void, List<Task>>() {
            @Override
            protected List<Task> doInBackground(Void... params) {
                List<Task> task = null;
                Selector selector = Selector.from(Task.class).where(builder).limit(
                        PAGE_SIZE).offset(offset).orderBy("createtime", true);
                try {
                    // A DbException leaves task null, which onPostExecute treats as a failed load.
                    task = DbHelper.getDbUtils((short) 1).findAll(selector);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                return task;
            }

            @Override
            protected void onPostExecute(List<Task> result) {
                if (result != null) {
                    // A pull-down replaces the list; a pull-up keeps it and appends, and clears
                    // isMore here.
                    if (!isMore) {
                        tasks.clear();
                    } else {
                        isMore = false;
                    }
                    tasks.addAll(result);
                    // The default view shows only when the list ends up empty, for example when
                    // page 1 has no matching rows.
                    if (tasks.size() == 0) {
                        llDefault.setVisibility(View.VISIBLE);
                    } else {
                        llDefault.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                } else if (isMore) {
                    isMore = false;
                    page--;
                }
                // Ends the spinner and restores BOTH, because refreshes started in code switch the
                // list to PULL_FROM_START first.
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
                // After the first database load only, a network refresh is queued one second later
                // through MSG_TASK_REFRESH; setting isInit to -1 keeps this from repeating.
                if (isInit == 1) {
                    isInit = -1;
                    taskHandler.sendMessageDelayed(taskHandler.obtainMessage(MSG_TASK_REFRESH),
                            1000);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * 从服务器获取数据
     */
    private void getDataFromNetwork(Map<String, String> params) {
        Listener<String> listener = new Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, response);
                // The spinner is ended before parsing, so it stops even if parsing throws.
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // Code 0 means success, with the rows as a JSON array string in data.result;
                    // any other code shows the server's message.
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String result = data.getString("result");
                        List<Task> task = null;
                        // An empty array is not parsed, so task stays null and is handled like a
                        // page with no rows.
                        if (!result.equals("[]")) {
                            task = new Gson().fromJson(result,
                                    new TypeToken<List<Task>>() {
                                    }.getType());
                        }
                        // An empty pull-up page keeps isMore for the step back below.
                        if (!isMore) {
                            tasks.clear();
                        } else if (task != null) {
                            isMore = false;
                        }
                        if (task != null) {
                            tasks.addAll(task);
                            mAdapter.notifyDataSetChanged();
                            if (tasks.size() == 0) {
                                llDefault.setVisibility(View.VISIBLE);
                            } else {
                                llDefault.setVisibility(View.GONE);
                            }
                            // Saved into the database so offline pull-ups and filtered reloads can
                            // read these rows later.
                            DbHelper.getDbUtils((short) 1).saveOrUpdateAll(task);
                        } else {
                            mAdapter.notifyDataSetChanged();
                            if (tasks.size() == 0) {
                                llDefault.setVisibility(View.VISIBLE);
                            } else {
                                llDefault.setVisibility(View.GONE);
                            }
                            // An empty pull-up page steps page back, so pulling again asks for the
                            // same page rather than skipping past it.
                            if (isMore) {
                                isMore = false;
                                page--;
                            }
                        }
                    } else {
                        ToastUtils.show(mActivity, jsonObject.getString("message"));
                        if (isMore) {
                            isMore = false;
                            page--;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isMore) {
                        isMore = false;
                        page--;
                    }
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
                error.printStackTrace();
                if (isMore) {
                    isMore = false;
                    page--;
                }
                ToastUtils.show(mActivity, R.string.error_net_failed);
            }
        };
        // The request carries the filters plus pageNo and pageSize; the listener or the error
        // listener receives the outcome.
        new DataSync(mActivity).taskList(params, listener, errorListener);
    }

    public void refreshTaskList() {
        if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
            // The pull direction picks the page: pulling down resets it to 1, and pulling up from
            // page 2 asks for page 3 with isMore set.
            if (Mode.PULL_FROM_START.equals(mListView.getCurrentMode())) {
                page = 1;
            } else if (Mode.PULL_FROM_END.equals(mListView.getCurrentMode())) {
                isMore = true;
                page += 1;
            }
            getDataFromNetwork(getParams());
        } else {
            if (Mode.PULL_FROM_START.equals(mListView.getCurrentMode())) {
                // Offline pull-downs re-query the database only after a filter change; otherwise
                // the spinner is stopped and the user is asked to connect.
                if (isSelected) {
                    page = 1;
                    isSelected = false;
                    getDataFromDatabase(getBuilder());
                } else {
                    // Posted to the handler rather than run at once, so the spinner is stopped
                    // after the current refresh callback returns.
                    refreshComplete();
                    ToastUtils.show(mActivity, "请联网后再试！");
                }
            } else if (Mode.PULL_FROM_END.equals(mListView.getCurrentMode())) {
                // Offline pull-ups always read the next database page; if that read fails,
                // onPostExecute steps page back.
                isMore = true;
                page += 1;
                getDataFromDatabase(getBuilder());
            }
        }
    }

    private void refreshComplete() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
            }
        });
    }

    /**
     * 获取状态列表
     * 
     * @return 状态列表
     */
    private List<SelectInfo> getStatusList() {
        // The second argument of each entry ("1", "2", "3") is the id that goes into the status
        // filter matched against status_code.
        List<SelectInfo> list = new ArrayList<SelectInfo>();
        SelectInfo info1 = new SelectInfo(0, "1", "在途", 0);
        SelectInfo info2 = new SelectInfo(1, "2", "司机完成", 0);
        SelectInfo info3 = new SelectInfo(2, "3", "手工结束", 0);
        list.add(info1);
        list.add(info2);
        list.add(info3);
        return list;
    }

    /**
     * Created when the fragment is constructed; both refresh messages start a pull-from-start
     * refresh, and MSG_TASK_SWITCH_REFRESH does nothing.
     */
    public Handler taskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_TASK_REFRESH:
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
            case MSG_TASK_SWITCH_REFRESH:
                break;
            case MSG_TASK_CREATE_REFRESH:
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
            }
        }

    };

    @Override
    public void onRefresh(int index) {
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                mListView.onRefreshComplete();
                taskHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setRefreshing(true);
                    }
                }, 100);

            }
        });
    }

    /**
     * Both pull directions call the same method, which reads the list's current mode to tell a
     * reload apart from a next-page load.
     */
    class TaskListOnRefreshListener implements OnRefreshListener2<ListView> {

        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            refreshTaskList();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            refreshTaskList();
        }

    }

}
