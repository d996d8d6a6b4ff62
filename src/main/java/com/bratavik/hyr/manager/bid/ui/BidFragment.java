/*
 * Shows a paged list of Exchange records with pull-to-refresh at both ends, filtered by three tab
 * buttons and four picker screens. Every filter lives in the shared params map, which is sent as
 * the query for network requests and is also turned by getBuilder into a SQL condition for the
 * local database. A refresh started by a pull, by setRefreshing, or by bidHandler goes through
 * BidListOnRefreshListener to refreshBidList. That method loads from the network when one is
 * available, saving the rows it gets into the database, and falls back to the database when
 * offline. The fields page and isMore track load-more: a failed or empty page-up steps page back.
 * The first time the fragment becomes visible it fills the list from the database, then posts
 * MSG_BID_REFRESH after one second to fetch from the network.
 */
package com.bratavik.hyr.manager.bid.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response.ErrorListener;
import com.bratavik.framework.swordfish.network.http.Response.Listener;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.bid.adapter.BidListAdapter;
import com.bratavik.hyr.manager.bid.entity.Exchange;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BidFragment extends Fragment implements OnClickListener, OnRefreshListener {
    
    private static final String SEARCH_MODE = "1";
    private View mRootView;
    private Activity mActivity;
    private PullToRefreshListView mListView;
    private TextView tvSearchAll, tvSearchSendByMe, tvSearchParticipate;
    /**
     * Backing list shared with mBidListAdapter. Result handlers clear it or append to it in place,
     * then hand it back to the adapter.
     */
    private List<Exchange> mExchangeList = new LinkedList<Exchange>();
    private BidListAdapter mBidListAdapter;
    private TextView tvSearchFrom, tvSearchTo, tvSearchLength, tvSearchCarrType;
    /**
     * Current picker selections, also passed back to the picker as its preset. Null or empty means
     * no filter; the "All" tab resets them to null.
     */
    private List<SelectInfo> selectedLength, selectedCarrType;
    private ArrayList<City> selectedFromCities, selectedToCities;
    /**
     * Filter keys set by onClick and onActivityResult. getParams also adds mode, pageNo and
     * pageSize, and those keys stay in the map afterwards.
     */
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * One-based page number. getDataFromDatabase turns it into offset (page - 1) * PAGE_SIZE; page
     * 3 gives offset 20.
     */
    private int page = 1;
    private final static int PAGE_SIZE = 10;
    /**
     * Message codes handled by bidHandler.
     */
    public final static int MSG_BID_REFRESH = 0x002c;
    public final static int MSG_BID_SWITCH_REFRESH = 0x002d;
    public final static int MSG_BID_CREATE_REFRESH = 0x002e;
    /**
     * 0 until first visible, 1 while the first local load runs, then -1 once the delayed network
     * refresh has been posted.
     */
    private int isInit = 0;
    /**
     * Same value as the platform's Activity.RESULT_OK (-1), compared against resultCode.
     */
    private static final int RESULT_OK = -1;
    /**
     * True while a pull-up load is in flight. It makes result handlers append instead of replace,
     * and tells them to undo the page increment when nothing arrives.
     */
    private boolean isMore = false;
    private boolean isRefresh = true; // 是否调用refresh
    /**
     * Set whenever a filter changes. An offline pull-down only queries the database while this is
     * true, then clears it.
     */
    private boolean isSelected = false;
    /**
     * Placeholder shown while the list is empty; visible from initView until rows arrive.
     */
    private LinearLayout llDefault;
    private OnGuideListener mListener;
    
    /**
     * Returns a new fragment with no arguments on every call.
     */
    public static BidFragment getInstance() {
        return new BidFragment();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v("BidFragment", "onAttach");
        mActivity = activity;
        try {
            mListener = (OnGuideListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGuideListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = View.inflate(getActivity(), R.layout.fragment_bid, null);
        return mRootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.v("TaskFragment", "onResume");
        if (getUserVisibleHint() && isRefresh) {
            isRefresh = false;
            mListView.setMode(Mode.PULL_FROM_START);
            mListView.setRefreshing(true);
        }
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.v("TaskFragment", "setUserVisibleHint");
        
        if (isVisibleToUser && isInit == 0) {
            mListener.setGuideLayout(getClass().getName(), 0);
            isInit = 1;
            isRefresh = false;
            page = 1;
            getDataFromDatabase(getBuilder());
            
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bid_search_all: {// 全部
                tvSearchAll.setTextColor(getResources().getColor(R.color.text_color_pressed));
                tvSearchSendByMe.setTextColor(getResources().getColor(R.color.text_color));
                tvSearchParticipate.setTextColor(getResources().getColor(R.color.text_color));
                tvSearchFrom.setTextColor(getResources().getColor(R.color.text_color));
                tvSearchTo.setTextColor(getResources().getColor(R.color.text_color));
                tvSearchLength.setTextColor(getResources().getColor(R.color.text_color));
                tvSearchCarrType.setTextColor(getResources().getColor(R.color.text_color));
                // "All" also drops every picker selection and resets their highlight colours, so
                // the next picker opens with no preset.
                selectedFromCities = null;
                selectedToCities = null;
                selectedLength = null;
                selectedCarrType = null;

                isSelected = true;
                params.clear();
                // Leaves only the in-progress key, which getBuilder turns into "remaining_seconds
                // > 0".
                params.put("search_inprogress", "1");
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);

            }
                break;
            case R.id.tv_bid_search_send_by_me: {// 我发布的
                tvSearchSendByMe.setTextColor(getResources().getColor(R.color.text_color_pressed));
                tvSearchAll.setTextColor(getResources().getColor(R.color.text_color));
                tvSearchParticipate.setTextColor(getResources().getColor(R.color.text_color));
                isSelected = true;
                // Both tabs write the same key, so choosing one replaces the other. Picker filters
                // already in params are kept.
                params.remove("search_inprogress");
                params.put("search_type", "1");

                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
               
            }
                break;
            case R.id.tv_bid_search_participation: {// 我参与的
                tvSearchParticipate.setTextColor(getResources().getColor(R.color.text_color_pressed));
                tvSearchAll.setTextColor(getResources().getColor(R.color.text_color));
                tvSearchSendByMe.setTextColor(getResources().getColor(R.color.text_color));
                isSelected = true;
                params.remove("search_inprogress");
                params.put("search_type", "2");

                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
               
            }
                break;
            case R.id.tv_bid_search_from_city: {// 始发地
                Intent intent = new Intent(mActivity, SelectActivity.class);
                intent.putExtra("type", SelectActivity.TYPE_CITY);
                intent.putExtra("mode", true);
                // Passes the current selection, null when none, so the picker can show it.
                intent.putParcelableArrayListExtra("select", selectedFromCities);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getParentFragment().startActivityForResult(intent, 41);
            }
                break;
            case R.id.tv_bid_search_to_city: {// 目的地
                Intent intent = new Intent(mActivity, SelectActivity.class);
                intent.putExtra("type", SelectActivity.TYPE_CITY);
                intent.putExtra("mode", true);
                intent.putParcelableArrayListExtra("select", selectedToCities);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getParentFragment().startActivityForResult(intent, 42);
            }
                break;
            case R.id.tv_bid_search_truck_length: {// 车长
                Intent intent = new Intent(mActivity, SelectActivity.class);
                intent.putExtra("title", "选择车长");
                intent.putExtra("type", SelectActivity.TYPE_LIST);
                intent.putExtra("mode", 1);
                intent.putParcelableArrayListExtra("select", (ArrayList<? extends Parcelable>) selectedLength);
                // Builds one option per dictionary entry, indexed from 0, and adds one extra
                // option with id "0" at the next index. Three dictionary entries give indices 0,
                // 1, 2 plus the extra one at 3.
                List<DictModel> dicttypes = DictSyncHelper.getDictByType("hyr_truck.length");
                ArrayList<SelectInfo> trucklengths = new ArrayList<SelectInfo>();
                for (int i = 0; i < dicttypes.size(); i++) {
                    DictModel dictModel = dicttypes.get(i);
                    trucklengths.add(new SelectInfo(i, dictModel.getId(), dictModel.getValue(), 0));
                }
                trucklengths.add(new SelectInfo(dicttypes.size(), "0", "多车", 0));
                intent.putParcelableArrayListExtra("list", trucklengths);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getParentFragment().startActivityForResult(intent, 43);
            }
                break;
            case R.id.tv_bid_search_carriage_type: {// 箱型
                Intent intent = new Intent(mActivity, SelectActivity.class);
                intent.putExtra("title", "选择箱型");
                intent.putExtra("type", SelectActivity.TYPE_LIST);
                intent.putExtra("mode", 1);
                intent.putParcelableArrayListExtra("select", (ArrayList<? extends Parcelable>) selectedCarrType);
                // Same construction as truck length but without the extra option; "column" is set
                // to 2 for this list only.
                List<DictModel> dicttypes = DictSyncHelper.getDictByType("hyr_truck.carriagetype");
                ArrayList<SelectInfo> carrtype = new ArrayList<SelectInfo>();
                for (int i = 0; i < dicttypes.size(); i++) {
                    DictModel dictModel = dicttypes.get(i);
                    carrtype.add(new SelectInfo(i, dictModel.getId(), dictModel.getValue(), 0));
                }
                intent.putExtra("column", 2);
                intent.putParcelableArrayListExtra("list", carrtype);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getParentFragment().startActivityForResult(intent, 44);
            }
                break;
            
            default:
                break;
        }
        
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 41:// 始发地
                    selectedFromCities = (ArrayList<City>) data.getSerializableExtra("result");
                    if (selectedFromCities == null || selectedFromCities.size() == 0) {
                        tvSearchFrom.setTextColor(getResources().getColor(R.color.text_color));
                        params.remove("search_fromcity");
                        
                    } else {
                        tvSearchFrom.setTextColor(getResources().getColor(R.color.text_color_pressed));
                        tvSearchAll.setTextColor(getResources().getColor(R.color.text_color));
                        isSelected = true;
                        // Joins ids with trailing commas and then cuts the last one; cities with
                        // ids 12 and 15 give "12,15". The list is known to be non-empty here, so
                        // the substring length is at least 1.
                        StringBuilder sb = new StringBuilder();
                        for (City city : selectedFromCities) {
                            sb.append(city.getId()).append(",");
                        }
                        params.put("search_fromcity", sb.substring(0, sb.length() - 1));
                    }

                    mListView.setMode(Mode.PULL_FROM_START);
                    mListView.setRefreshing(true);

                    break;
                case 42: // 目的地
                    selectedToCities = (ArrayList<City>) data.getSerializableExtra("result");
                    if (selectedToCities == null || selectedToCities.size() == 0) {
                        tvSearchTo.setTextColor(getResources().getColor(R.color.text_color));
                        params.remove("search_tocity");
                    } else {
                        tvSearchTo.setTextColor(getResources().getColor(R.color.text_color_pressed));
                        tvSearchAll.setTextColor(getResources().getColor(R.color.text_color));
                        isSelected = true;
                        StringBuilder sb = new StringBuilder();
                        for (City city : selectedToCities) {
                            sb.append(city.getId()).append(",");
                        }
                        params.put("search_tocity", sb.substring(0, sb.length() - 1));
                    }

                    mListView.setMode(Mode.PULL_FROM_START);
                    mListView.setRefreshing(true);
                   
                    break;
                case 43: // 车长
                    selectedLength = (List<SelectInfo>) data.getSerializableExtra("result");
                    if (selectedLength == null || selectedLength.size() == 0) {
                        tvSearchLength.setTextColor(getResources().getColor(R.color.text_color));
                        params.remove("search_length");
                        // Both length keys are added and removed together. search_length carries
                        // ids for the server, while length carries names for getBuilder's local
                        // query.
                        params.remove("length");
                    } else {
                        tvSearchLength.setTextColor(getResources().getColor(R.color.text_color_pressed));
                        tvSearchAll.setTextColor(getResources().getColor(R.color.text_color));
                        isSelected = true;
                        StringBuilder sb = new StringBuilder(), sbName = new StringBuilder();
                        for (SelectInfo len : selectedLength) {
                            sb.append(len.getId()).append(",");
                            sbName.append(len.getName()).append(",");
                        }
                        params.put("search_length", sb.substring(0, sb.length() - 1));
                        params.put("length", sbName.substring(0, sbName.length() - 1));
                    }
                    
                    mListView.setMode(Mode.PULL_FROM_START);
                    mListView.setRefreshing(true);
                    
                    break;
                case 44: // 箱型
                    // Carriage type ids go into params for the server, but getBuilder reads
                    // selectedCarrType directly and quotes each id.
                    selectedCarrType = (List<SelectInfo>) data.getSerializableExtra("result");
                    if (selectedCarrType == null || selectedCarrType.size() == 0) {
                        tvSearchCarrType.setTextColor(getResources().getColor(R.color.text_color));
                        params.remove("search_carriagetype");
                    } else {
                        tvSearchCarrType.setTextColor(getResources().getColor(R.color.text_color_pressed));
                        tvSearchAll.setTextColor(getResources().getColor(R.color.text_color));
                        isSelected = true;
                        StringBuilder sb = new StringBuilder();
                        for (SelectInfo carr : selectedCarrType) {
                            sb.append(carr.getId()).append(",");
                        }
                        params.put("search_carriagetype", sb.substring(0, sb.length() - 1));
                    }

                    mListView.setMode(Mode.PULL_FROM_START);
                    mListView.setRefreshing(true);
                   
                    break;
                
                default:
                    break;
            }
        }
        
    }
    
    private void initView() {
        tvSearchAll = (TextView) mRootView.findViewById(R.id.tv_bid_search_all);
        tvSearchAll.setOnClickListener(this);
        tvSearchSendByMe = (TextView) mRootView.findViewById(R.id.tv_bid_search_send_by_me);
        tvSearchSendByMe.setOnClickListener(this);
        tvSearchParticipate = (TextView) mRootView.findViewById(R.id.tv_bid_search_participation);
        tvSearchParticipate.setOnClickListener(this);
        tvSearchFrom = (TextView) mRootView.findViewById(R.id.tv_bid_search_from_city);
        tvSearchFrom.setOnClickListener(this);
        tvSearchTo = (TextView) mRootView.findViewById(R.id.tv_bid_search_to_city);
        tvSearchTo.setOnClickListener(this);
        tvSearchLength = (TextView) mRootView.findViewById(R.id.tv_bid_search_truck_length);
        tvSearchLength.setOnClickListener(this);
        tvSearchCarrType = (TextView) mRootView.findViewById(R.id.tv_bid_search_carriage_type);
        tvSearchCarrType.setOnClickListener(this);
        llDefault = (LinearLayout) mRootView.findViewById(R.id.ll_default);
        // Visible until a load returns at least one row.
        llDefault.setVisibility(View.VISIBLE);
        mListView = (PullToRefreshListView) mRootView.findViewById(R.id.listview);
        // BOTH allows pull-down (reload page 1) and pull-up (next page). Handlers switch to
        // PULL_FROM_START before setRefreshing and back to BOTH when a load ends.
        mListView.setMode(Mode.BOTH);
        mBidListAdapter = new BidListAdapter(mActivity, mExchangeList);
        mListView.setAdapter(mBidListAdapter);
        mListView.setOnRefreshListener(new BidListOnRefreshListener());
        mListView.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the tapped Exchange from the list's own adapter and opens the detail
                // screen with its id.
                Exchange exchange = (Exchange) parent.getAdapter().getItem(position);
                Intent intent = new Intent(mActivity, BidDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("bid_id", exchange.getId());
                startActivity(intent);
                
            }
        });
        
    }
    
    private WhereBuilder getBuilder() {
        // Builds a raw SQL condition from params. It starts with "1 = 1 " so every clause can
        // begin with "and". With search_type 2 and search_inprogress it yields "1 = 1 and type in
        // (2)and remaining_seconds > 0 ".
        WhereBuilder builder = WhereBuilder.b();
        StringBuilder sb = new StringBuilder("1 = 1 ");
        if (params.isEmpty()) {
            // On empty params this also stores search_inprogress, so later network requests send
            // it as well.
            params.put("search_inprogress", "1");
            sb.append("and remaining_seconds > 0 ");
        } else {
            if (params.containsKey("search_type")) {
                sb.append("and type in (" + params.get("search_type") + ")");
            }
            if (params.containsKey("search_inprogress")) {
                sb.append("and remaining_seconds > 0 ");
            }
            if (params.containsKey("search_fromcity")) {
                sb.append("and fromcity in (" + params.get("search_fromcity") + ")");
            }
            if (params.containsKey("search_tocity")) {
                sb.append("and tocity in (" + params.get("search_tocity") + ")");
            }
            if (params.containsKey("length")) {
                // Turns the comma-joined names into a quoted list; "A,B" becomes "length in
                // ('A','B')".
                sb.append("and length in ('" + params.get("length").replace(",", "','") + "')");
            }
            // Unlike the other filters, this one is read from the selection list. Each id is
            // quoted and followed by a comma, and deleteCharAt drops the final comma before ")"
            // closes the list.
            if (selectedCarrType != null && selectedCarrType.size() > 0) {
                sb.append("and carriagetype in (");
                for (Iterator<SelectInfo> iterator = selectedCarrType.iterator(); iterator.hasNext();) {
                    SelectInfo selectInfo = iterator.next();
                    sb.append("'" + selectInfo.getId() + "',");
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append(")");
            }
        }
        builder.expr(sb.toString());
        return builder;
    }
    
    private Map<String, String> getParams() {
        // Writes paging into the shared map and returns that same map, so the keys stay there for
        // later getBuilder and getParams calls.
        params.put("mode", "1");
        params.put("pageNo", "" + page);
        params.put("pageSize", "" + PAGE_SIZE);
        return params;
    }
    
    private void getDataFromDatabase(WhereBuilder builder) {
        // Computed on the main thread before the task starts; page 2 reads rows 11 to 20 of the
        // ordered result.
        int offset = (page - 1) * PAGE_SIZE;
        new AsyncTask<Void, Void, List<Exchange>>() {
            
            @Override
            protected List<Exchange> doInBackground(Void... params) {
                // Runs off the main thread and orders by createtime, then seconds. A DbException
                // is printed and yields null.
                Selector selector = Selector.from(Exchange.class).where(builder).limit(PAGE_SIZE).offset(offset).orderBy("createtime,seconds");
                List<Exchange> list = null;
                try {
                    list = DbHelper.getDbUtils((short) 1).findAll(selector);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                return list;
            }
            
            @Override
            protected void onPostExecute(List<Exchange> result) {
                // A null result on a normal refresh leaves the list as it was. During load-more it
                // undoes the page increment made by refreshBidList.
                if (result != null) {
                    if (!isMore) {
                        mExchangeList.clear();
                    } else {
                        isMore = false;
                    }
                    mExchangeList.addAll(result);
                    if (mExchangeList.size() == 0) {
                        llDefault.setVisibility(View.VISIBLE);
                    } else {
                        llDefault.setVisibility(View.GONE);
                    }

                    mBidListAdapter.refresh(mExchangeList);
                } else if (isMore) {
                    isMore = false;
                    page -- ;
                }
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
                // Only the first local load, started from setUserVisibleHint, posts
                // MSG_BID_REFRESH. That causes a network refresh one second later; isInit becomes
                // -1 so this happens once.
                if (isInit == 1) {
                    isInit = -1;
                    bidHandler.sendMessageDelayed(bidHandler.obtainMessage(MSG_BID_REFRESH), 1000);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }
    
    private void getDataFromNetwork(Map<String, String> params) {
        
        Listener<String> listener = new Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("BidFragment", response);
                // Stops the indicator and restores BOTH before parsing, so it happens whatever the
                // outcome below.
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String result = jsonObject.getJSONObject("data").getString("result");
                        List<Exchange> list = null;
                        // A literal "[]" skips Gson and is handled as an empty page in the else
                        // branch.
                        if (!"[]".equals(result)) {
                            list = new Gson().fromJson(result, new TypeToken<List<Exchange>>() {
                            }.getType());
                        }
                        // A normal refresh replaces the list, while a load-more appends to it.
                        // isMore is reset once the append is handled; an empty page keeps it
                        // for the step back below.
                        if (!isMore) {
                            mExchangeList.clear();
                        } else if (list != null) {
                            isMore = false;
                        }
                        if (list != null) {
                            mExchangeList.addAll(list);
                            mBidListAdapter.refresh(mExchangeList);
                            
                            if (mExchangeList.size() == 0) {
                                llDefault.setVisibility(View.VISIBLE);
                            } else {
                                llDefault.setVisibility(View.GONE);
                            }
                            
                            // Saved rows are what getDataFromDatabase later reads when there is no
                            // network.
                            DbHelper.getDbUtils((short) 1).saveOrUpdateAll(list);
                        } else {// 刷新为空了
                            mBidListAdapter.refresh(mExchangeList);
                            
                            if (mExchangeList.size() == 0) {
                                llDefault.setVisibility(View.VISIBLE);
                            } else {
                                llDefault.setVisibility(View.GONE);
                            }
                            
                            if (isMore) {
                                isMore = false;
                                page -- ;
                            }
                        }
                        
                    } else {
                        // Shows the server's message; the list is left unchanged.
                        ToastUtils.show(mActivity, jsonObject.getString("message"));
                        if (isMore) {
                            isMore = false;
                            page -- ;
                        }
                        
                    }
                } catch (Exception e) {
                    // Any exception inside the try, such as a JSON or Gson failure, lands here and
                    // leaves the current rows shown.
                    mBidListAdapter.refresh(mExchangeList);
                    if (isMore) {
                        isMore = false;
                        page -- ;
                    }
                    e.printStackTrace();
                }
            }
        };
        
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request stops the indicator, shows a network error toast, and steps
                // page back if a load-more was pending.
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
                mBidListAdapter.refresh(mExchangeList);
                ToastUtils.show(mActivity, R.string.error_net_failed);
                if (isMore) {
                    isMore = false;
                    page -- ;
                }
                error.printStackTrace();
            }
        };
        new DataSync(mActivity).bidList(params, listener, errorListener);
        
    }

    private void refreshComplete() {
        // Posts to a Handler on the calling thread's looper, so the indicator is reset after the
        // current refresh callback has returned rather than inside it.
        new Handler().post(new Runnable() {

            @Override
            public void run() {

                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
            }
        });
    }
    
    public void refreshBidList() { // isRefresh暂时用不到
        // Tells a pull-down from a pull-up with getCurrentMode: pull-down resets page to 1,
        // pull-up increments page and sets isMore. Online, both go to the network with the full
        // filter map. Offline, a pull-down only re-reads the database after a filter change and
        // otherwise just stops the indicator with a toast, while a pull-up reads the next local
        // page.
        if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
            if (Mode.PULL_FROM_START.equals(mListView.getCurrentMode())) {
                page = 1;
            } else if (Mode.PULL_FROM_END.equals(mListView.getCurrentMode())) {
                page ++ ;
                isMore = true;
            }
            getDataFromNetwork(getParams());
            
        } else {
            if (Mode.PULL_FROM_START.equals(mListView.getCurrentMode())) {
                // Offline filtered queries restart from page 1 and clear isSelected, so a second
                // pull-down with the same filters reaches the toast branch.
                if (isSelected) { // 帅选查库暂不考虑分页
                    page = 1;
                    isSelected = false;
                    getDataFromDatabase(getBuilder());
                } else {
                    refreshComplete();
                    ToastUtils.show(mActivity, R.string.tip_no_net);
                }
            } else if (Mode.PULL_FROM_END.equals(mListView.getCurrentMode())) {
                page ++ ;
                isMore = true;
                getDataFromDatabase(getBuilder());
            }
        }
        
    }

    /**
     * Created when the fragment is constructed, so it runs on that thread's looper.
     * MSG_BID_REFRESH and MSG_BID_CREATE_REFRESH both start a pull-down refresh;
     * MSG_BID_SWITCH_REFRESH is accepted and does nothing.
     */
    public Handler bidHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_BID_REFRESH:
                    mListView.setMode(Mode.PULL_FROM_START);
                    mListView.setRefreshing(true);
                    break;
                case MSG_BID_SWITCH_REFRESH:
                    break;
                case MSG_BID_CREATE_REFRESH:
                    mListView.setMode(Mode.PULL_FROM_START);
                    mListView.setRefreshing(true);
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    public void onRefresh(int index) {
        refreshBidList();

    }
    
    class BidListOnRefreshListener implements OnRefreshListener2<ListView> {
        
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            refreshBidList();
            
        }
        
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            refreshBidList();
        }
    }
}
