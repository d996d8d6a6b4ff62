/*
 * Shows trucks in a paged pull-to-refresh list, filtered by picker tabs, a favourite toggle or an
 * advanced search. Each filter is held in two forms: the params map for the server request, and
 * the str* SQL fragments (or the static advancedDatabaseParams map) for the local TruckInfo table.
 * onCreateView first queries that table. When a network is available, onPostExecute then posts
 * MSG_TRUCK_REFRESH, which starts a pull-down. Every pull, in either direction, goes through
 * refreshTruckList: the list mode picks the page, and network state picks the server or the table.
 * Pickers are started from the parent fragment, and onActivityResult turns their picks into both
 * filter forms before it starts a fresh pull-down.
 */
package com.bratavik.hyr.manager.truck.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.entity.DictModel;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.DictSyncHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.listener.OnGuideListener;
import com.bratavik.hyr.manager.main.listener.OnRefreshListener;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.task.entity.SelectInfo;
import com.bratavik.hyr.manager.truck.adapter.TruckLibAdapter;
import com.bratavik.hyr.manager.truck.entity.TruckInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 车源
 * 车源库、查车、高级搜索（多筛选）。
 */
public class TruckFragment extends Fragment implements View.OnClickListener, OnRefreshListener {

    /**
     * Public pull-to-refresh list. Its current mode is how refreshTruckList tells a reload of page
     * 1 (PULL_FROM_START) from a next-page fetch (PULL_FROM_END), so callers set the mode before
     * calling setRefreshing(true).
     */
    public PullToRefreshListView truckListView;
    /**
     * The adapter is built over the same truckInfoList instance, so every clear or addAll on that
     * list must be followed by notifyDataSetChanged.
     */
    private TruckLibAdapter truckAdapter;
    private List<TruckInfo> truckInfoList = new LinkedList<TruckInfo>();
    /**
     * Last picks returned by each list picker. They are sent back as the "select" extra so the
     * picker reopens with them, and they are emptied when the "all" tab is tapped.
     */
    private List<SelectInfo> lengthResult = null;
    private List<SelectInfo> carriageTypeResult = null;
    private List<SelectInfo> onlineStatusResult = null;
    private List<SelectInfo> fromTypeResult = null;
    /**
     * City picks for location and for often-run cities. Both are kept as returned so they can be
     * passed back to the picker.
     */
    private List<City> cityList = null;
    private List<City> oftenCityList = null;

    // 单选、多选
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * Application context taken in onCreate, so it stays valid longer than the hosting activity.
     */
    private Context mContext;

    // 检索条件
    private boolean isMore = false;
    private boolean isRefresh = true;
    private boolean collect = false;
    private boolean longPress = false;
    /**
     * Set whenever a filter changes. An offline pull-down reloads from the local table only while
     * it is set; otherwise it just ends the refresh with a no-network toast.
     */
    private boolean isClick = false;
    // 是否经过高级搜索
    private boolean isAdvancedSearch = false;
    // 首次拿到网络数据时先清空本地缓存
    private boolean isFirstEnter = true;
    /**
     * Set true in onActivityCreated and false once the guide is shown, so the guide is requested
     * at most once per instance.
     */
    private boolean isInit;
    /**
     * 1-based page number shared by server and local loads. It is reset to 1 on a pull-down and
     * raised on a pull-up.
     */
    private int page;
    /**
     * Last where clause built by getBuilder or getAdvancedSearchBuilder. The local query in
     * getDataFromDatabase reads this field.
     */
    private WhereBuilder builder;

    /**
     * Database access for the locally cached TruckInfo rows, written after server responses and
     * read by the local query.
     */
    private DbUtils mDbUtils;

    private LinearLayout llDefault;
    private RelativeLayout layoutLocation, layoutLength, layoutType, layoutOftenCity, layoutOnLineStatus, layoutCreateType;
    private TextView tvAll, tvMyCollect, tvAdvancedSearch, tvCreateType, tvOftenCity, tvOnlineStatus, tvTruckPosition, tvTruckLength, tvTruckType;
    private Activity mActivity;

    // 单次查询的记录数
    private final int PAGE_SIZE = 10;

    /**
     * Message codes for truckHandler. Only MSG_TRUCK_REFRESH is acted on in this class.
     */
    public static final int MSG_TRUCK_REFRESH = 11;
    public static final int MSG_TRUCK_SWITCH_REFRESH = 12;
    public static final int MSG_TRUCK_CREATE_REFRESH = 13;

    /**
     * Holds -1, the same value as the platform's Activity.RESULT_OK, and is matched as a result
     * code in onActivityResult.
     */
    private final int RESULT_OK = -1;

    /**
     * Static, so every instance shares these maps. advancedSearchParams is sent to the server and
     * gets pageNo and pageSize added. advancedDatabaseParams is read by key (city, length_code,
     * carriagetype_code, oftencity, carnum, phone) to build the local query.
     */
    public static Map<String, String> advancedSearchParams = new HashMap<String, String>();
    public static Map<String, String> advancedDatabaseParams = new HashMap<String, String>();
    /**
     * Dictionary lists loaded each time the length or type picker opens. The index of each
     * returned pick points back into the matching list.
     */
    private List<DictModel> lengthList;
    private List<DictModel> typeList;
    private List<TruckInfo> tempList;

    // 数据库查询条件
    private String strFavourite = "";
    /**
     * Each string is pasted straight into the local where clause, and an empty string means no
     * filter. City ids stay bare ("101,102"). Length, type, status and create-type values are
     * single-quoted ("'3','5'"). Often-run cities keep their names joined by commas.
     */
    private String strFromCity = "";
    private String strlengthCode = "";
    private String strType = "";
    private String strOftencityName = "";
    private String strFromTypeCode = "";
    private String strOnLineStatus = "";

    /**
     * The host activity, cast in onAttach. It is used only to ask for the guide overlay.
     */
    private OnGuideListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = HyrApplication.getApplication();
        // Each new instance starts on the first page for both its local and its network loads.
        page = 1;
        mDbUtils = DbHelper.getDbUtils((short) 1);
    }

    /**
     * 创建实例
     */
    public static TruckFragment getInstance() {
        return new TruckFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with no parent, so the container plays no part in the layout
        // parameters of the root view.
        View view = inflater.inflate(R.layout.fragment_truck, null);
        init(view);
        // The first load comes from the local table. When a network is available, the post-load
        // step then schedules a server refresh one second later.
        getDataFromDatabase(getBuilder());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view and mListener both exist from here on, so setUserVisibleHint may now act. Calls
        // that arrive earlier see isInit false and do nothing.
        isInit = true;
        // Opened on the fleet tab, the page is already visible: its guide shows now.
        setUserVisibleHint(getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Expects this fragment to sit inside a parent fragment. Both this method and the click
        // handlers call getParentFragment() without a null check.
        super.setUserVisibleHint(isVisibleToUser);
        // The first time the fleet tab shows this page, after the view is made, it shows the guide.
        if (isVisibleToUser && isInit && getParentFragment().getUserVisibleHint()) {
            // Cleared before the guide is requested, so later visibility changes never request it
            // again.
            isInit = false;
            mListener.setGuideLayout(getClass().getName(), 2);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        try {
            // Fails fast with a descriptive message if the host activity does not implement
            // OnGuideListener.
            mListener = (OnGuideListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGuideListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a long-press flag left over from opening the message page, so the first tap after
        // returning is not swallowed.
        longPress = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isRefresh = false;
        switch (resultCode) {
            // Inside RESULT_OK, requestCode picks the picker. The outer cases 17 and 111 are
            // result codes, matched whatever the request code was.
            case RESULT_OK: {// 返回码
                switch (requestCode) {
                    case 11: {// 地方、城市
                        // The picker returns its picks as a serializable "result" extra; null or
                        // empty means nothing was picked.
                        cityList = (ArrayList<City>) data.getSerializableExtra("result");
                        StringBuilder sb = new StringBuilder();
                        if (cityList != null && cityList.size() != 0) {
                            isClick = true;
                            for (City city : cityList) {
                                // For picked city ids 101 and 102 the builder holds "101,102,".
                                // deleteCharAt trims it in place to "101,102", which is used both
                                // as the server value and as strFromCity.
                                sb.append(city.getId() + ",");
                            }
                            params.put("fromcity", sb.deleteCharAt(sb.length() - 1).toString());
                            strFromCity = sb.toString();
                            setTabColor(R.id.layout_truck_position);
                        } else {
                            tvTruckPosition.setTextColor(getResources().getColor(R.color.text_color));
                            params.remove("fromcity");
                        }
                        // Every branch ends this way. setRefreshing(true) in the pull-to-refresh
                        // library calls the refresh listener, which reloads page 1 with the new
                        // filters.
                        truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        truckListView.setRefreshing(true);
                    }
                    break;
                    case 12: {// 车长
                        StringBuilder sbLength = new StringBuilder();
                        StringBuilder sbLengthDataBase = new StringBuilder();
                        // Each SelectInfo carries the index it was given in getTruckTypeList, and
                        // that index is used below to find its dictionary entry.
                        lengthResult = (List<SelectInfo>) data.getSerializableExtra("result");
                        if (lengthResult != null && lengthResult.size() != 0) {
                            isClick = true;
                            for (SelectInfo info : lengthResult) {
                                // Needs lengthList to be the list that was shown when the length
                                // picker opened. onClick reloads it at that moment, so the indexes
                                // line up.
                                sbLength.append(lengthList.get(info.getIndex()).getId() + ",");
                                sbLengthDataBase.append("'" + lengthList.get(info.getIndex()).getId() + "',");
                            }
                            // For dictionary ids 3 and 5 the server gets "3,5" and the local table
                            // gets "'3','5'". The quoted form makes a valid SQL IN list of text
                            // values.
                            params.put("length", sbLength.deleteCharAt(sbLength.length() - 1).toString());
                            strlengthCode = sbLengthDataBase.deleteCharAt(sbLengthDataBase.length() - 1).toString();
                            setTabColor(R.id.layout_truck_length);
                        } else {
                            tvTruckLength.setTextColor(getResources().getColor(R.color.text_color));
                            params.remove("length");
                        }
                        truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        truckListView.setRefreshing(true);
                    }
                    break;
                    case 13: {// 车型
                        StringBuilder sbType = new StringBuilder();
                        StringBuilder sbTypeDataBase = new StringBuilder();
                        carriageTypeResult = (List<SelectInfo>) data.getSerializableExtra("result");
                        if (carriageTypeResult != null && carriageTypeResult.size() != 0) {
                            isClick = true;
                            for (SelectInfo info : carriageTypeResult) {
                                // Same scheme as length, using the carriage-type dictionary loaded
                                // when that picker opened.
                                sbType.append(typeList.get(info.getIndex()).getId() + ",");
                                sbTypeDataBase.append("'" + typeList.get(info.getIndex()).getId() + "',");
                            }
                            params.put("carriagetype", sbType.deleteCharAt(sbType.length() - 1).toString());
                            strType = sbTypeDataBase.deleteCharAt(sbTypeDataBase.length() - 1).toString();
                            setTabColor(R.id.layout_truck_type);
                        } else {
                            tvTruckType.setTextColor(getResources().getColor(R.color.text_color));
                            params.remove("carriagetype");
                        }
                        truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        truckListView.setRefreshing(true);
                    }
                    break;
                    case 14: {// 常跑城市
                        oftenCityList = (ArrayList<City>) data.getSerializableExtra("result");
                        StringBuilder sbOftenCity = new StringBuilder();
                        StringBuilder sbOftenDataBase = new StringBuilder();
                        if (oftenCityList != null && oftenCityList.size() != 0) {
                            isClick = true;
                            for (City city : oftenCityList) {
                                sbOftenCity.append(city.getId() + ",");
                                // Ids go to the server while names go to the local table, because
                                // the cache is matched by the text in its oftencity column.
                                sbOftenDataBase.append(city.getName() + ",");
                            }
                            params.put("oftencity", sbOftenCity.deleteCharAt(sbOftenCity.length() - 1).toString());
                            strOftencityName = sbOftenDataBase.deleteCharAt(sbOftenDataBase.length() - 1).toString();
                            setTabColor(R.id.layout_often_city);
                        } else {
                            tvOftenCity.setTextColor(getResources().getColor(R.color.text_color));
                            params.remove("oftencity");
                        }
                        truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        truckListView.setRefreshing(true);
                    }
                    break;
                    case 15: {// 在线状态
                        StringBuilder sbStatus = new StringBuilder();
                        onlineStatusResult = (List<SelectInfo>) data.getSerializableExtra("result");
                        if (onlineStatusResult != null && onlineStatusResult.size() != 0) {
                            isClick = true;
                            for (SelectInfo info : onlineStatusResult) {
                                // The picker ids are inverted for both server and table. Picking
                                // id "0" sends status "1" and stores strOnLineStatus as "'1'";
                                // picking id "1" sends "0".
                                if (info.getId().equals("0")) {
                                    sbStatus.append("1");
                                } else if (info.getId().equals("1")) {
                                    sbStatus.append("0");
                                }
                            }
                            params.put("status", sbStatus.toString());
                            strOnLineStatus = "'" + sbStatus.toString() + "'";
                            setTabColor(R.id.layout_online_status);
                        } else {
                            tvOnlineStatus.setTextColor(getResources().getColor(R.color.text_color));
                            params.remove("status");
                        }
                        truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        truckListView.setRefreshing(true);
                    }
                    break;
                    case 16: {// 创建方式
                        StringBuilder sbCreateType = new StringBuilder();
                        fromTypeResult = (List<SelectInfo>) data.getSerializableExtra("result");
                        if (fromTypeResult != null && fromTypeResult.size() != 0) {
                            isClick = true;
                            for (SelectInfo info : fromTypeResult) {
                                sbCreateType.append(info.getId() + ",");
                                // For a single pick with id "2" the builder holds "2,", is trimmed
                                // in place to "2", and gives fromtype "2" and strFromTypeCode
                                // "'2'".
                                params.put("fromtype", sbCreateType.deleteCharAt(sbCreateType.length() - 1).toString());
                                strFromTypeCode = "'" + sbCreateType.toString() + "'";
                                setTabColor(R.id.layout_create_type);
                            }
                            truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            truckListView.setRefreshing(true);
                        } else {
                            tvCreateType.setTextColor(getResources().getColor(R.color.text_color));
                            params.remove("fromtype");
                            truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            truckListView.setRefreshing(true);
                        }
                    }
                    break;
                    // Coming back from the detail or message page reloads page 1 with the current
                    // filters.
                    case 115:// 从详情页返回
                        isRefresh = false;
                        truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        truckListView.setRefreshing(true);
                        break;
                    case 116:// 从消息页返回
                        isRefresh = false;
                        truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        truckListView.setRefreshing(true);
                        break;
                }
                break;
            }
            case 17: {// 高级搜索
                isRefresh = false;
                isAdvancedSearch = true;
                isClick = true;
                // Drops the normal filters and tab colours first. With isAdvancedSearch now true,
                // the next refresh sends advancedSearchParams and queries with
                // getAdvancedSearchBuilder.
                clearParams();
                // Both branches reload page 1. Only a non-empty advanced map leaves the advanced
                // tab highlighted.
                if (advancedSearchParams.size() > 0) {
                    truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    truckListView.setRefreshing(true);
                    setTabColor(R.id.tv_advanced_search);
                } else if (advancedSearchParams.size() == 0) {
                    tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color));
                    truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    truckListView.setRefreshing(true);
                }
            }
            break;
            // Result code 111 reloads page 1 whatever the request code was.
            case 111:
                isRefresh = false;
                truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                truckListView.setRefreshing(true);
                break;
        }
    }

    /**
     * 本地筛选条件
     */
    private WhereBuilder getBuilder() {
        // Replaces the builder field on each call, so the local query that follows uses this
        // clause.
        builder = WhereBuilder.b();

        String result = "";
        StringBuilder contract = new StringBuilder();
        // Each active filter adds one condition ending in " and ". Filters combine with AND, and
        // values inside one filter combine as an IN list or as OR'd LIKE patterns.
        if (!"".equals(strFavourite)) {
            contract.append(" favourite in (" + strFavourite + ") and ");
        }
        if (!"".equals(strFromCity)) {
            contract.append(" city in (" + strFromCity + ") and ");
        }
        if (!"".equals(strlengthCode)) {
            contract.append(" length_code in (" + strlengthCode + ") and ");
        }
        if (!"".equals(strType)) {
            contract.append(" carriagetype_code in (" + strType + ") and ");
        }
        if (!"".equals(strOftencityName)) {
            // Each picked city is its own pattern, so cities A and B match rows whose oftencity
            // contains A or contains B.
            contract.append(" (oftencity like '%" + strOftencityName.replace("'", "''").replace(",", "%' or oftencity like '%") + "%') and ");
        }
        if (!"".equals(strFromTypeCode)) {
            contract.append(" fromtype in (" + strFromTypeCode + ") and ");
        }
        if (!"".equals(strOnLineStatus)) {
            contract.append(" status in (" + strOnLineStatus + ") and ");
        }
        // 去掉末尾多余的 and
        if (!"".equals(contract.toString())) {
            // For " city in (101) and " the last "and" starts after the closing bracket and its
            // leading space. Cutting one character before it leaves " city in (101)", so the
            // trailing " and " is gone. With no filters the expression stays empty.
            result = contract.substring(0, contract.lastIndexOf("and") - 1);
        }

        builder.expr(result);

        return builder;
    }

    /**
     * 高级搜索
     */
    private WhereBuilder getAdvancedSearchBuilder() {
        // Builds the local clause from the static advancedDatabaseParams, skipping null or empty
        // keys. Code fields use IN lists; often-run city, plate and phone use substring LIKE.
        builder = WhereBuilder.b();
        String result = "";
        StringBuilder contract = new StringBuilder();
        if (!TextUtils.isEmpty(advancedDatabaseParams.get("city"))) {
            contract.append(" city in (" + advancedDatabaseParams.get("city") + ") and ");
        }
        if (!TextUtils.isEmpty(advancedDatabaseParams.get("length_code"))) {
            contract.append(" length_code in (" + advancedDatabaseParams.get("length_code") + ") and ");
        }
        if (!TextUtils.isEmpty(advancedDatabaseParams.get("carriagetype_code"))) {
            contract.append(" carriagetype_code in (" + advancedDatabaseParams.get("carriagetype_code") + ") and ");
        }
        if (!TextUtils.isEmpty(advancedDatabaseParams.get("oftencity"))) {
            // Single quotes in the typed text are doubled, so the text stays inside the quoted
            // LIKE literal.
            contract.append(" oftencity like '%" + advancedDatabaseParams.get("oftencity").replace("'", "''") + "%' and ");
        }
        if (!TextUtils.isEmpty(advancedDatabaseParams.get("carnum"))) {
            contract.append(" carnum like '%" + advancedDatabaseParams.get("carnum").replace("'", "''") + "%' and ");
        }
        if (!TextUtils.isEmpty(advancedDatabaseParams.get("phone"))) {
            contract.append(" phone like '%" + advancedDatabaseParams.get("phone").replace("'", "''") + "%' and ");
        }

        if (!"".equals(contract.toString())) {
            // Same trailing " and " trim as in getBuilder.
            result = contract.substring(0, contract.lastIndexOf("and") - 1);
        }
        builder.expr(result);
        return builder;
    }

    /**
     * 获取筛选条件
     */
    private Map<String, String> getParams() {
        // Paging keys are written into the shared params map itself, so they stay there between
        // requests and are overwritten on the next call.
        params.put("pageNo", "" + page);
        params.put("pageSize", "" + PAGE_SIZE);
        return params;
    }

    @SuppressLint("ResourceAsColor")
    private void init(View view) {
        // 车源库
        tvAll = (TextView) view.findViewById(R.id.tv_truck_lib);
        tvAll.setOnClickListener(this);
        // 我的收藏
        tvMyCollect = (TextView) view.findViewById(R.id.tv_truck_my_collect);
        tvMyCollect.setOnClickListener(this);
        // 高级搜索
        tvAdvancedSearch = (TextView) view.findViewById(R.id.tv_advanced_search);
        tvAdvancedSearch.setOnClickListener(this);
        // 地点
        layoutLocation = (RelativeLayout) view.findViewById(R.id.layout_truck_position);
        layoutLocation.setOnClickListener(this);
        // 车长
        layoutLength = (RelativeLayout) view.findViewById(R.id.layout_truck_length);
        layoutLength.setOnClickListener(this);
        // 车型
        layoutType = (RelativeLayout) view.findViewById(R.id.layout_truck_type);
        layoutType.setOnClickListener(this);
        // 常跑城市
        layoutOftenCity = (RelativeLayout) view.findViewById(R.id.layout_often_city);
        layoutOftenCity.setOnClickListener(this);
        // 在线状态
        layoutOnLineStatus = (RelativeLayout) view.findViewById(R.id.layout_online_status);
        layoutOnLineStatus.setOnClickListener(this);
        // 创建类型
        layoutCreateType = (RelativeLayout) view.findViewById(R.id.layout_create_type);
        layoutCreateType.setOnClickListener(this);

        // The label views inside each filter layout are the ones setTabColor and clearParams
        // recolour.
        tvCreateType = (TextView) layoutCreateType.findViewById(R.id.tv_create_type);
        tvOftenCity = (TextView) layoutOftenCity.findViewById(R.id.tv_often_city);
        tvOnlineStatus = (TextView) layoutOnLineStatus.findViewById(R.id.tv_online_status);
        tvTruckLength = (TextView) layoutLength.findViewById(R.id.tv_truck_length);
        tvTruckPosition = (TextView) layoutLocation.findViewById(R.id.tv_truck_position);
        tvTruckType = (TextView) layoutType.findViewById(R.id.tv_truck_type);

        // Empty-state view, shown whenever truckInfoList ends up empty after a load.
        llDefault = (LinearLayout) view.findViewById(R.id.ll_default);
        truckListView = (PullToRefreshListView) view.findViewById(R.id.listview_truck);
        // One listener serves both pull directions. refreshTruckList tells them apart by the
        // list's current mode.
        truckListView.setOnRefreshListener(new MyOnRefreshListener2());
        // 设置Item监听器
        truckListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A long-press that was not consumed can also deliver a click. The flag swallows
                // that single click and resets itself.
                if (longPress) {
                    longPress = false;
                } else {
                    Intent intent = new Intent(HyrApplication.getApplication(), TruckDetailActivity.class);
                    // Positions count the list's header row, so position 1 is the first truck.
                    // Positions past the loaded rows are ignored.
                    if (position - 1 < truckInfoList.size()) {
                        intent.putExtra("id", truckInfoList.get(position - 1).getId());
                        // Started from the parent fragment with request 115, which is matched
                        // under RESULT_OK to reload page 1.
                        getParentFragment().startActivityForResult(intent, 115);
                    }
                }
            }
        });
        ListView actualListView = truckListView.getRefreshableView();
        // Long clicks are set on the inner ListView that the pull-to-refresh wrapper holds.
        actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longPress = true;
                Intent intent = new Intent(HyrApplication.getApplication(), MessageActivity.class);
                // Sends the current filters in both forms, plus the advanced maps, as a list of
                // three maps.
                intent.putExtra("params", (Serializable) getList());
                if (isAdvancedSearch) {
                    intent.putExtra("isadvancedsearch", true);
                }
                getParentFragment().startActivityForResult(intent, 116);
                // Returning false leaves the event unconsumed, which is why the click listener
                // checks longPress.
                return false;
            }
        });
        tempList = new ArrayList<TruckInfo>();
        // The adapter gets the live list; later changes to truckInfoList show up after
        // notifyDataSetChanged.
        truckAdapter = new TruckLibAdapter(mContext, truckInfoList);
        truckAdapter.setListView(truckListView.getRefreshableView());
        truckListView.setAdapter(truckAdapter);
    }

    /**
     * 车源请求
     */
    private void getDataFromNetwork(Map<String, String> params) {

        // Sends the given map as the request and handles the reply on the callback below. Paging
        // and filters are already inside the map.
        new DataSync(mContext).truckList(params, new DataSync.DataSyncListener() {

            @Override
            public void onResponse(Object obj) {
                isRefresh = true;
                truckListView.onRefreshComplete();
                // Restores both pull directions once the request has come back.
                truckListView.setMode(PullToRefreshBase.Mode.BOTH);

                JSONObject response;
                try {
                    // The reply is JSON text with an int "code" and a "data" field. "data" is
                    // itself JSON text whose "result" holds the truck array.
                    response = new JSONObject((String) obj);
                    Log.v("TruckFragment", response.toString());

                    JSONObject data = new JSONObject(response.getString("data"));
                    int code = response.getInt("code");

                    if (code == 0) {

                        String truckList = data.getString("result");

                        // An empty array is recognised by its exact text "[]"; any other text is
                        // parsed with Gson.
                        if (!truckList.equals("[]")) {

                            List<TruckInfo> trucks = new Gson().fromJson(truckList, new TypeToken<List<TruckInfo>>() {
                            }.getType());

                            if (trucks != null && trucks.size() != 0) {
                                // 首次拿到网络数据时，保存前先清空本地缓存
                                if (isFirstEnter) {
                                    isFirstEnter = false;
                                    try {
                                        // On the first non-empty reply, the cached rows are
                                        // dropped before saving, so the cache then holds only
                                        // server data from this instance onwards.
                                        mDbUtils.deleteAll(TruckInfo.class);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                                try {
                                    // Later pages are upserted into the cache. A database error is
                                    // only printed, and the shown list is still updated.
                                    mDbUtils.saveOrUpdateAll(trucks);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                // Page 1 replaces the list and later pages append. For example,
                                // pages 1 and 2 of 10 rows each show 20 trucks.
                                if (page == 1) {
                                    truckInfoList.clear();
                                    truckAdapter.notifyDataSetChanged();
                                }
                                truckInfoList.addAll(trucks);
                                truckAdapter.notifyDataSetChanged();
                                if (truckInfoList.size() == 0) {
                                    llDefault.setVisibility(View.VISIBLE);
                                } else {
                                    llDefault.setVisibility(View.GONE);
                                }
                            }
                        } else if (page == 1) {
                            // An empty first page clears the list, so the empty-state view appears
                            // below.
                            truckInfoList.clear();
                            truckAdapter.notifyDataSetChanged();
                        } else {
                            // An empty later page steps back, so the next pull-up asks for it again.
                            page = page - 1;
                        }
                        if (truckInfoList.size() == 0) {
                            llDefault.setVisibility(View.VISIBLE);
                        } else {
                            llDefault.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed parse during load-more steps the page back, so the next pull-up
                    // asks for the same page again.
                    if (isMore) {
                        isMore = false;
                        page = page - 1;
                    }
                } finally {
                    // Runs after every reply, parsed or not. It ends the spinner and clears the
                    // per-request flags.
                    truckListView.onRefreshComplete();
                    truckListView.setMode(PullToRefreshBase.Mode.BOTH);
                    collect = false;
                    // A handled load-more is over, so a later failed pull-down keeps its page.
                    isMore = false;
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error ends the spinner, shows a no-network toast and undoes a
                // load-more page step, so the page count matches what is shown.
                truckListView.onRefreshComplete();
                truckListView.setMode(PullToRefreshBase.Mode.BOTH);
                ToastUtils.show(mActivity, R.string.tip_no_net);
                if (isMore) {
                    isMore = false;
                    page = page - 1;
                }
                isRefresh = false;
                error.printStackTrace();
            }
        });
    }

    /**
     * 从本地数据库获取车源
     */
    private void getDataFromDatabase(WhereBuilder builer) {

        // The query runs on a background thread and the list is updated in onPostExecute on the
        // main thread.
        new AsyncTask<Void, Void, List<TruckInfo>>() {

            @Override
            protected List<TruckInfo> doInBackground(Void... params) {
                Selector selector = null;
                // Rows are paged by offset. On page 3 the offset is (3 - 1) × 10 = 20, so rows 21
                // to 30 come back, ordered by createtime.
                int offset = (page - 1) * PAGE_SIZE;
                // Uses the builder field, which getBuilder or getAdvancedSearchBuilder set just
                // before this call. The where clause is skipped when the builder's text is null or
                // a single space.
                if (builder != null && !" ".equals(builder.toString())) {
                    selector = Selector.from(TruckInfo.class).where(builder).limit(PAGE_SIZE).offset(offset).orderBy("createtime", true);
                } else {
                    selector = Selector.from(TruckInfo.class).limit(PAGE_SIZE).offset(offset).orderBy("createtime", true);
                }

                try {
                    // A database error returns null, which the post step treats like an empty
                    // result.
                    return mDbUtils.findAll(selector);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<TruckInfo> result) {
                isRefresh = true;
                truckListView.onRefreshComplete();
                truckListView.setMode(PullToRefreshBase.Mode.BOTH);
                // Nothing found on page 1 clears the list and shows the empty view. Nothing found
                // on a later page leaves the shown rows as they are.
                if (result == null || result.size() == 0) {
                    if (page == 1) {
                        truckInfoList.clear();
                        truckAdapter.notifyDataSetChanged();
                        llDefault.setVisibility(View.VISIBLE);
                    }
                } else if (result != null && result.size() != 0) {
                    if (page == 1) {
                        truckInfoList.clear();
                    }
                    truckInfoList.addAll(result);
                    truckAdapter.notifyDataSetChanged();
                    if (truckInfoList.size() == 0) {
                        llDefault.setVisibility(View.VISIBLE);
                    } else {
                        llDefault.setVisibility(View.GONE);
                    }
                }
                // 有网络时随后从网络刷新
                if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                    // When a network is available, a pull-down is started one second later through
                    // truckHandler, so cached rows are followed by server data.
                    truckHandler.sendMessageDelayed(truckHandler.obtainMessage(MSG_TRUCK_REFRESH), 1000);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // Any tap leaves advanced-search mode, including the tap that opens advanced search. That
        // result sets the flag again under result code 17.
        isAdvancedSearch = false;
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.tv_truck_lib:// 车源库
                MobclickAgent.onEvent(getActivity(), "GarageAll");
                isClick = true;
                setTabColor(R.id.tv_truck_lib);
                // "All" clears every server filter, picker list and SQL fragment, then reloads
                // page 1 with no filter.
                params.clear();
                if (cityList != null)
                    cityList.clear();
                if (lengthResult != null)
                    lengthResult.clear();
                if (carriageTypeResult != null)
                    carriageTypeResult.clear();
                if (oftenCityList != null)
                    oftenCityList.clear();
                if (onlineStatusResult != null)
                    onlineStatusResult.clear();
                if (fromTypeResult != null)
                    fromTypeResult.clear();
                strFavourite = "";
                strFromCity = "";
                strOftencityName = "";
                strFromTypeCode = "";
                strlengthCode = "";
                strType = "";
                strOnLineStatus = "";
                truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                truckListView.setRefreshing(true);
                break;
            case R.id.tv_truck_my_collect:// 我的收藏
                MobclickAgent.onEvent(getActivity(), "GarageFilterFav");
                isClick = true;
                // The favourite filter toggles. The server gets favourite=1 and the local clause
                // gets "favourite in (1)".
                if (params.containsKey("favourite")) {
                    params.remove("favourite");
                    strFavourite = "";
                    tvMyCollect.setTextColor(getResources().getColor(R.color.text_color));
                } else {
                    setTabColor(R.id.tv_truck_my_collect);
                    params.put("favourite", "1");
                    strFavourite = "1";
                    collect = true;
                }
                // Turning the favourite filter on or off reloads the first page.
                truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                truckListView.setRefreshing(true);

                break;
            case R.id.layout_truck_position:// 地点
                MobclickAgent.onEvent(getActivity(), "GarageLoc");
                intent.setClass(mContext, SelectActivity.class);
                intent.putExtra("type", SelectActivity.TYPE_CITY);
                intent.putExtra("mode", true);
                // Earlier picks are passed as "select" so the picker opens with them marked.
                intent.putParcelableArrayListExtra("select", (ArrayList) cityList);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getParentFragment().startActivityForResult(intent, 11);
                break;
            case R.id.layout_truck_length:// 车长
                MobclickAgent.onEvent(getActivity(), "GarageLength");
                intent.setClass(mContext, SelectActivity.class);
                intent.putExtra("type", SelectActivity.TYPE_LIST);
                // The dictionary is reloaded each time this picker opens. The indexes in the
                // picker's result point into this list.
                lengthList = DictSyncHelper.getDictByType("hyr_truck.length");
                intent.putParcelableArrayListExtra("list", (ArrayList) getTruckTypeList(lengthList));
                intent.putExtra("mode", 1);
                intent.putExtra("title", mContext.getResources().getString(R.string.choose_truck_length));
                intent.putParcelableArrayListExtra("select", (ArrayList) lengthResult);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getParentFragment().startActivityForResult(intent, 12);
                break;
            case R.id.layout_truck_type:// 车型
                MobclickAgent.onEvent(getActivity(), "GarageCarriageType");
                intent.setClass(mContext, SelectActivity.class);
                intent.putExtra("type", SelectActivity.TYPE_LIST);
                // Loaded here for the same reason as lengthList: the type picker's result indexes
                // refer to this list.
                typeList = DictSyncHelper.getDictByType("hyr_truck.carriagetype");
                intent.putParcelableArrayListExtra("list", (ArrayList) getTruckTypeList(typeList));
                intent.putExtra("mode", 1);
                intent.putExtra("title", "选择箱型");
                intent.putParcelableArrayListExtra("select", (ArrayList) carriageTypeResult);
                intent.putExtra("column", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getParentFragment().startActivityForResult(intent, 13);
                break;
            case R.id.layout_often_city:// 常跑城市
                MobclickAgent.onEvent(getActivity(), "GarageCity");
                intent.setClass(mContext, SelectActivity.class);
                intent.putExtra("type", SelectActivity.TYPE_CITY);
                intent.putExtra("mode", true);
                intent.putParcelableArrayListExtra("select", (ArrayList) oftenCityList);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getParentFragment().startActivityForResult(intent, 14);
                break;
            case R.id.layout_online_status: // 在线状态
                MobclickAgent.onEvent(getActivity(), "GarageOnline");
                intent.setClass(mContext, SelectActivity.class);
                intent.putExtra("type", SelectActivity.TYPE_LIST);
                // The online-status options are fixed in code, and their ids are inverted in
                // onActivityResult.
                intent.putParcelableArrayListExtra("list", (ArrayList) getOnlineStatusList());
                intent.putExtra("mode", 0);
                intent.putExtra("title", mContext.getResources().getString(R.string.choose_truck_online_status));
                intent.putParcelableArrayListExtra("select", (ArrayList) onlineStatusResult);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getParentFragment().startActivityForResult(intent, 15);
                break;

            case R.id.layout_create_type:
                MobclickAgent.onEvent(getActivity(), "GarageType");
                intent.setClass(mContext, SelectActivity.class);
                intent.putExtra("type", SelectActivity.TYPE_LIST);
                intent.putParcelableArrayListExtra("list", (ArrayList) getCreateTypeList());
                intent.putExtra("mode", 0);
                intent.putExtra("title", mContext.getResources().getString(R.string.choose_truck_create_type));
                intent.putParcelableArrayListExtra("select", (ArrayList) fromTypeResult);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getParentFragment().startActivityForResult(intent, 16);
                break;

            case R.id.tv_advanced_search:// 高级搜索
                MobclickAgent.onEvent(mContext, "GarageAdvSearch");
                intent.setClass(mContext, AdvancedSearchActivity.class);
                intent.putExtra("origin", "truck");
                // Advanced search is started with request 17. Its result is matched on the result
                // code, not on this request code.
                getParentFragment().startActivityForResult(intent, 17);
                break;
        }
    }

    /**
     * Each SelectInfo gets its position i as its index. onActivityResult relies on that to look
     * the entry up in the same dictionary list.
     */
    private List<SelectInfo> getTruckTypeList(List<DictModel> typeList) {
        List<SelectInfo> list = new ArrayList<SelectInfo>();
        for (int i = 0; i < typeList.size(); i++) {
            DictModel dict = typeList.get(i);
            list.add(new SelectInfo(i, dict.getId(), dict.getValue(), 0));
        }
        return list;
    }

    private List<Map<String, String>> getList() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // multipleSelectParams is the params map itself, not a copy, so the database-form keys
        // added below stay in params afterwards.
        Map<String, String> multipleSelectParams = params;
        if (!TextUtils.isEmpty(strlengthCode)) {
            multipleSelectParams.put("length_code", strlengthCode);
        }
        if (!TextUtils.isEmpty(strType)) {
            multipleSelectParams.put("carriagetype_code", strType);
        }
        if (!TextUtils.isEmpty(strOftencityName)) {
            multipleSelectParams.put("oftencityname", strOftencityName);
        }
        // Fixed order: filter map, advanced server map, advanced database map.
        list.add(multipleSelectParams);
        list.add(advancedSearchParams);
        list.add(advancedDatabaseParams);
        return list;
    }

    /**
     * Ids "0" and "1" are inverted when turned into the status filter, so "0" sends status 1.
     */
    private List<SelectInfo> getOnlineStatusList() {
        List<SelectInfo> list = new ArrayList<SelectInfo>();
        list.add(new SelectInfo(0, "0", "在线", 0));
        list.add(new SelectInfo(1, "1", "不在线", 0));
        return list;
    }

    /**
     * The ids of these three options are sent as the fromtype value.
     */
    private List<SelectInfo> getCreateTypeList() {
        List<SelectInfo> list = new ArrayList<SelectInfo>();
        list.add(new SelectInfo(0, "0", "自建", 0));
        list.add(new SelectInfo(1, "1", "关注", 0));
        list.add(new SelectInfo(2, "2", "车队", 0));
        return list;
    }

    /**
     * 进入高级搜索前清除普通筛选条件
     */
    private void clearParams() {
        // Empties the server filter map, the SQL fragments and every tab colour, so the advanced
        // maps alone decide the next query.
        params.clear();
        builder.expr("favourite");
        builder.expr("city");
        builder.expr("length");
        builder.expr("carriagetype_code");
        builder.expr("oftencity");

        builder.expr("fromtype");
        builder.expr("status");

        // Empty fragments make getBuilder add no conditions for these filters.
        strFavourite = "";
        strFromCity = "";
        strlengthCode = "";
        strType = "";
        strOftencityName = "";
        strFromTypeCode = "";
        strOnLineStatus = "";

        tvMyCollect.setTextColor(getResources().getColor(R.color.text_color));
        tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color));
        tvCreateType.setTextColor(getResources().getColor(R.color.text_color));
        tvOftenCity.setTextColor(getResources().getColor(R.color.text_color));
        tvOnlineStatus.setTextColor(getResources().getColor(R.color.text_color));
        tvTruckLength.setTextColor(getResources().getColor(R.color.text_color));
        tvTruckPosition.setTextColor(getResources().getColor(R.color.text_color));
        tvTruckType.setTextColor(getResources().getColor(R.color.text_color));
    }

    /**
     * 设置导航栏颜色
     */
    @SuppressLint("ResourceAsColor")
    private void setTabColor(int id) {
        // Highlights the tab given by id. A normal filter tab also un-highlights "all" and
        // advanced search, while "all" and advanced search reset every other tab.
        switch (id) {
            case R.id.layout_truck_position:
                tvTruckPosition.setTextColor(getResources().getColor(R.color.text_color_pressed));
                tvAll.setTextColor(getResources().getColor(R.color.text_color));
                tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color));
                break;

            case R.id.layout_truck_length:
                tvTruckLength.setTextColor(getResources().getColor(R.color.text_color_pressed));
                tvAll.setTextColor(getResources().getColor(R.color.text_color));
                tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color));
                break;

            case R.id.layout_truck_type:
                tvTruckType.setTextColor(getResources().getColor(R.color.text_color_pressed));
                tvAll.setTextColor(getResources().getColor(R.color.text_color));
                tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color));
                break;

            case R.id.layout_often_city:
                tvOftenCity.setTextColor(getResources().getColor(R.color.text_color_pressed));
                tvAll.setTextColor(getResources().getColor(R.color.text_color));
                tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color));
                break;

            case R.id.layout_online_status:
                tvOnlineStatus.setTextColor(getResources().getColor(R.color.text_color_pressed));
                tvAll.setTextColor(getResources().getColor(R.color.text_color));
                tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color));
                break;

            case R.id.layout_create_type:
                tvCreateType.setTextColor(getResources().getColor(R.color.text_color_pressed));
                tvAll.setTextColor(getResources().getColor(R.color.text_color));
                tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color));
                break;

            // "All" resets every filter label along with the favourite and advanced tabs.
            case R.id.tv_truck_lib:
                tvAll.setTextColor(getResources().getColor(R.color.text_color_pressed));
                tvMyCollect.setTextColor(getResources().getColor(R.color.text_color));
                tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color));
                tvCreateType.setTextColor(getResources().getColor(R.color.text_color));
                tvOftenCity.setTextColor(getResources().getColor(R.color.text_color));
                tvOnlineStatus.setTextColor(getResources().getColor(R.color.text_color));
                tvTruckLength.setTextColor(getResources().getColor(R.color.text_color));
                tvTruckPosition.setTextColor(getResources().getColor(R.color.text_color));
                tvTruckType.setTextColor(getResources().getColor(R.color.text_color));
                break;

            case R.id.tv_truck_my_collect:
                tvAll.setTextColor(getResources().getColor(R.color.text_color));
                tvMyCollect.setTextColor(getResources().getColor(R.color.text_color_pressed));
                tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color));
                break;
            // Advanced search resets every tab, including itself, and then highlights only itself.
            case R.id.tv_advanced_search:
                tvAll.setTextColor(getResources().getColor(R.color.text_color));
                tvMyCollect.setTextColor(getResources().getColor(R.color.text_color));
                tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color));

                tvCreateType.setTextColor(getResources().getColor(R.color.text_color));
                tvOftenCity.setTextColor(getResources().getColor(R.color.text_color));
                tvOnlineStatus.setTextColor(getResources().getColor(R.color.text_color));
                tvTruckLength.setTextColor(getResources().getColor(R.color.text_color));
                tvTruckPosition.setTextColor(getResources().getColor(R.color.text_color));
                tvTruckType.setTextColor(getResources().getColor(R.color.text_color));
                tvAdvancedSearch.setTextColor(getResources().getColor(R.color.text_color_pressed));
                break;
        }
    }

    /**
     * 每次刷新获取车辆列表
     */
    public void refreshTruckList() {
        // Falls back to the application object when mContext is not set yet, for example if this
        // runs before onCreate.
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext == null ? HyrApplication.hyrApplication : mContext)) {
            isClick = false;
            // A pull-down resets to page 1. A pull-up moves on a page and marks load-more, so a
            // failed request can roll the page back.
            if (PullToRefreshBase.Mode.PULL_FROM_START.equals(truckListView.getCurrentMode())) {
                page = 1;
            } else if (PullToRefreshBase.Mode.PULL_FROM_END.equals(truckListView.getCurrentMode())) {
                page++;
                isMore = true;
            }
            // The mode flag picks the map: advanced search sends the static advancedSearchParams,
            // and otherwise the params map is sent.
            if (isAdvancedSearch) {
                getDataFromNetwork(getAdvancedSearchParams());
            } else {
                getDataFromNetwork(getParams());
            }
        } else {
            // Offline, a pull-down reloads from the table only after a filter change. A plain
            // pull-down just ends the refresh with a toast.
            if (PullToRefreshBase.Mode.PULL_FROM_START.equals(truckListView.getCurrentMode())) {
                if (isClick) {
                    page = 1;
                    isClick = false;
                    if (isAdvancedSearch) {
                        getDataFromDatabase(getAdvancedSearchBuilder());
                    } else {
                        getDataFromDatabase(getBuilder());
                    }
                } else {
                    // Ends the spinner with no reload, since an offline plain pull-down has
                    // nothing new to show.
                    refreshComplete();
                    ToastUtils.show(mContext, R.string.tip_no_net);
                }
            } else if (PullToRefreshBase.Mode.PULL_FROM_END.equals(truckListView.getCurrentMode())) {
                // Offline, a pull-up reads the next page from the local table with the same
                // filters.
                page++;
                isMore = true;
                if (isAdvancedSearch) {
                    getDataFromDatabase(getAdvancedSearchBuilder());
                } else {
                    getDataFromDatabase(getBuilder());
                }
            }
        }
    }

    /**
     * Both pull directions call refreshTruckList, which reads the list mode to pick the page.
     */
    class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            refreshTruckList();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            refreshTruckList();
        }

    }

    /**
     * 设置高级搜索参数
     */
    public void setAdvancedSearchParams(Map<String, String> advancedSearchParams) {
        // Replaces the static map for every instance. The next advanced request adds paging keys
        // to the new map.
        TruckFragment.advancedSearchParams = advancedSearchParams;
    }

    /**
     * 获取高级搜索参数
     */
    public Map<String, String> getAdvancedSearchParams() {
        // Writes paging into the shared static map, so the paging keys stay in it between
        // requests.
        advancedSearchParams.put("pageNo", "" + page);
        advancedSearchParams.put("pageSize", "" + PAGE_SIZE);
        return advancedSearchParams;
    }

    /**
     * Created with the looper of the thread that builds the fragment. It turns MSG_TRUCK_REFRESH
     * into a pull-down, and other codes do nothing here.
     */
    public Handler truckHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e("msg", msg.toString());
            switch (msg.what) {
                case MSG_TRUCK_REFRESH:
                    // The mode is set first so refreshTruckList reads PULL_FROM_START and reloads
                    // page 1.
                    truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    truckListView.setRefreshing(true);
                    break;
            }
        }
    };

    /**
     * 数据刷新结束
     */
    private void refreshComplete() {
        // Posted through a new Handler, so onRefreshComplete runs on a later pass of the message
        // loop, after the current refresh callback has returned.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                truckListView.onRefreshComplete();
            }
        });

    }

    /**
     * 外部触发的刷新
     */
    @Override
    public void onRefresh(int index) {
        // Ends any refresh in progress, then reloads page 1 100 ms later as a pull-down.
        truckHandler.post(new Runnable() {

            @Override
            public void run() {
                truckListView.onRefreshComplete();
                // 下拉刷新
                truckHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Setting the mode before setRefreshing makes refreshTruckList take the
                        // page-1 branch, whatever mode the list was in before.
                        truckListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        truckListView.setRefreshing(true);
                    }
                }, 100);
            }
        });
    }

}
