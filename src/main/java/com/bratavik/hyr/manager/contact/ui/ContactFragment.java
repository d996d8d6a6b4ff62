/*
 * Shows the contact list as pages of UserInfo rows, loading them from the server when a network is
 * available and from the local contact database otherwise, with a filter bar and an advanced
 * search that narrow both kinds of query. Picker and search screens return their choices through
 * onActivityResult. Simple filters are kept in comparams and the advanced search in adparams, with
 * the advance flag choosing between them. Each filter change cancels the pending request, resets
 * page, empties mUserInfoList and reloads. A network reload is started through reRefreshing, which
 * makes the pull-to-refresh widget run onPullDownToRefresh. Network pages are cached with
 * saveOrUpdateAll, and each network response also fetches recommendations for the header view.
 */
package com.bratavik.hyr.manager.contact.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.db.table.DbModel;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.network.http.toolbox.StringRequest;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.Constants;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.entity.Province;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.contact.adapter.CityListAdapter;
import com.bratavik.hyr.manager.contact.adapter.ContactAdapter;
import com.bratavik.hyr.manager.contact.adapter.ProviceListAdapter;
import com.bratavik.hyr.manager.contact.entity.UserInfo;
import com.bratavik.hyr.manager.main.entity.Org;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.main.listener.OnGuideListener;
import com.bratavik.hyr.manager.main.listener.OnRefreshListener;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.task.entity.SelectInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every filter-bar button and the search label, and as an
 * OnRefreshListener whose onRefresh just restarts the pull-down refresh.
 */
public class ContactFragment extends Fragment implements View.OnClickListener, OnRefreshListener {

    /**
     * Message codes for contHandler, which acts only on MSG_CONTACT_REFRESH and
     * MSG_CONTACT_REFRESH_NET; any other what value reaches its default case and does nothing.
     */
    public static final int MSG_CONTACT_REFRESH = 33;
    public static final int MSG_CONTACT_SWITCH_REFRESH = 34;
    public static final int MSG_CONTACT_CREATE_REFRESH = 35;
    public static final int MSG_CONTACT_REFRESH_NET = 36;
    public static final int VISIBLE_GONE = 37;
    /**
     * Returns a new fragment on every call and sets no arguments bundle, so all state starts from
     * the field initialisers.
     */
    public static ContactFragment getInstance() {
        return new ContactFragment();
    }

    /**
     * When true, pull-to-refresh, detail reloads and offline queries read adparams instead of
     * comparams; only resultCode 90 sets it, and every simple filter result or the All button sets
     * it back to false.
     */
    private boolean advance = false; // 是否通过高级搜索的结果查询，默认不是
    private static final String TAG = "ContactFragment";
    /**
     * Request codes tell onActivityResult which screen answered; REQUST_CODE_CHAT has no
     * requestCode branch, so a chat result is acted on only if it carries resultCode 90 or 3102.
     */
    private static final int REQUEST_CODE_CITY = 10;
    private static final int REQUEST_CODE_COMPANY_TYPE = 11;
    private static final int REQUEST_CODE_FAVORITE = 12;
    private static final int REQUEST_CODE_STATUS = 13;
    private static final int REQUEST_CODE_SEARCH = 14;
    private static final int REQUEST_CODE_DETAIL = 15;
    private static final int REQUST_CODE_CHAT = 16;
    /**
     * Used both as the server pageSize and as the database page length, so the offline offset is
     * page * 10, e.g. page 2 reads rows 20 to 29.
     */
    private static final int PAGE_SIZE = 10;//返回的数据条数

    private Activity mActivity;
    private LinearLayout llDefault;
    /**
     * Public so code outside the fragment can reach the list widget; inside, its mode is switched
     * between BOTH and PULL_FROM_START to allow or block pull-up paging.
     */
    public PullToRefreshListView mPullToRefreshListView;
    private ContactAdapter mContactAdapter;
    /**
     * Shown and labelled only when a recommendation response reports a non-zero total; clicking it
     * opens ContactRecommendActivity.
     */
    private ContactListHeaderView headerView;
    /**
     * True from onActivityCreated until the first time setUserVisibleHint sees the page visible,
     * so that first cache load runs only once and only after the views exist.
     */
    private boolean mIsInit;

    /**
     * Replaced with a new list on every recommendation response and stays null until the first one
     * arrives.
     */
    private List<UserInfo> mRecommendUserInfoList;
    /**
     * The single list behind mContactAdapter; the code changes it in place and follows each change
     * with notifyDataSetChanged, and never assigns a new list to the field.
     */
    private List<UserInfo> mUserInfoList;
    private LinearLayout mLlSelectAll,mLlSelectMyContact, mLlSelectCity, mLlSelectType, mLlSelectStatus,mLlSelectFavourite;
    private TextView mTvAll,mTvMyContact, mTvCity, mTvType, mTvStatus, mTvSearch,mTvFavourite;

    /**
     * Rebuilt from scratch by each getRecommendParams call and used only for the recommendation
     * request.
     */
    private Map<String, String> params;
    /**
     * Advanced search fields returned by SearchActivity; pageNo and pageSize are added before each
     * network call and stripped again before the map is sent back to SearchActivity.
     */
    private Map<String, String> adparams;
    /**
     * The last contact list request; filter changes cancel it before reloading so a reply for the
     * old filter is not added to the freshly cleared list.
     */
    private StringRequest mStringRequest;
    /**
     * Both filled from the recommendation response and forwarded to ContactRecommendActivity when
     * the header is clicked.
     */
    private String reason = "";
    private String reasonCode = "";
    /**
     * Compared with UserInfo.getStatus(); getStatusList offers "3" as the value for the cooperated
     * state.
     */
    private String COORPERATION_YES = "3";
    /**
     * Set from each row click as position - 2.
     */
    private int mCheckedPosition = -1;
    /**
     * Lets the first non-empty network page wipe the cached UserInfo table exactly once per
     * fragment instance before saving.
     */
    private boolean mFirstEnter = true;
    /**
     * 0 means no network page has been loaded since the last reset, so pull-up is refused;
     * pull-down sets 1 and each pull-up adds 1, e.g. 1 then 2 then 3.
     */
    private int page = 0;//分页查询
    private OnGuideListener mListener;

    /**
     * Simple filter state sent to the server and turned into a local where clause; its keys are
     * search_org_city, company_type, status, is_favourite and search_type, plus pageNo and
     * pageSize written by getParams.
     */
    private Map<String, String> comparams = new HashMap<String, String>();//下拉刷新查询
    /**
     * Database handle number 1 holds the cached contacts; the province and city tables are read
     * through handle 0 in showPopupWindow.
     */
    private DbUtils mDbUtils;
    /**
     * Assigned by getAdvancedBuilder and read inside getDataFromDatabase's background task, so the
     * builder must be rebuilt before each offline query.
     */
    private WhereBuilder builder;
    private View mRootView;
    /**
     * Created when the fragment is constructed, so posted runnables run on that thread's looper;
     * refreshComplete and reRefreshing use it to defer widget calls.
     */
    private Handler mHandler = new Handler();
    //获取公司类型
    private ArrayList<SelectInfo> complist;
    //收藏状态
    private ArrayList<SelectInfo> mylist;
    // 合作状态
    private ArrayList<SelectInfo> list;

    // 城市数据
    private ArrayList<City> cityList;

    //城市
    private ArrayList<Province> provincesList = new ArrayList<Province>();
    /**
     * Cities of the province picked in the city popup; cleared when the popup opens and replaced
     * by a query on each province click.
     */
    private List<City> mCityList = new ArrayList<City>();
    /**
     * Holds one areacode group at a time while showPopupWindow fills provincesList.
     */
    private List<Province> mProvinceList;
    private PopupWindow mPopWin;
    private ProviceListAdapter proviceListAdapter;
    private LinearLayout layout;
    private ListView rootList;
    private FrameLayout flChild;
    private LinearLayout ly_fill;
    private ListView childList;
    /**
     * Created on each province click.
     */
    private ArrayList<HashMap<String, Object>> childitemList;
    private CityListAdapter cityListAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The guide callback is required; any activity that does not implement OnGuideListener
            // fails here with a message naming that activity.
            mListener = (OnGuideListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnGuideListener");
        }
    }

    // 通过该方法可以知道对Fragment可见还是不可见了
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Runs only when the page becomes visible while mIsInit is still true, which needs
        // onActivityCreated to have built the list and adapter first; clearing mIsInit stops it
        // from repeating on later visibility changes.
        if (isVisibleToUser && mIsInit) {
            mListener.setGuideLayout(ContactFragment.this.getClass().getName(), 1);
            mIsInit = false;
            // Starting from page 0 with an empty list makes the cache read begin at offset 0, and
            // PULL_FROM_START blocks paging until data arrives.
            page = 0;
            mUserInfoList.clear();
            mContactAdapter.notifyDataSetChanged();
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            if (mStringRequest != null) {
                mStringRequest.cancel();
            }

            // The cache is shown first; when a network is available, onPostExecute then schedules
            // a network refresh one second later.
            getDataFromDatabase(getAdvancedBuilder());
        }
        // The base class records the hint only after the reload has started.
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Connects the widget's pull gestures to paging; both directions pick adparams or comparams by
     * the advance flag, and offline pull-down only shows a toast.
     */
    class ContactListOnRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
                // Page 1 makes the response handler replace mUserInfoList rather than append to
                // it.
                page = 1;
                if(advance){
                    // Paging keys are written into adparams itself, which is why the search button
                    // strips them before reopening SearchActivity.
                    adparams.put("pageNo", String.valueOf(page));
                    adparams.put("pageSize", String.valueOf(PAGE_SIZE));
                    getDataFromNetwork(adparams);
                }else {
                    getDataFromNetwork(getParams());
                }
            } else {
                ToastUtils.show(mActivity, R.string.tip_no_net);
                // Without this call the spinner would keep turning, because no request is started.
                refreshComplete();
            }

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
                // Page 0 means no network page has been loaded since the last reset, so there is
                // nothing to continue from and the gesture is simply closed.
                if(page == 0)
                {
                    refreshComplete();
                    return;
                }
                page += 1;
                if(advance){
                    adparams.put("pageNo", String.valueOf(page));
                    adparams.put("pageSize", String.valueOf(PAGE_SIZE));
                    getDataFromNetwork(adparams);
                }else {
                    getDataFromNetwork(getParams());
                }
            } else {

                // Offline paging goes to the cache: page 0 moves to 1 and reads rows 10 to 19, and
                // onPostExecute appends them to the list.
                page += 1;

                getDataFromDatabase(getAdvancedBuilder());

            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = getActivity();
        // The layout is inflated without the container, so it gets no layout params from the
        // parent.
        mRootView = View.inflate(getActivity(),
                R.layout.fragment_contact, null);
        initTitleBar();
        return mRootView;
    }

    private void initTitleBar() {
        TextView title = (TextView) mRootView.findViewById(R.id.title);
        title.setText(R.string.contacts);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before any views are bound so setUserVisibleHint can tell that the list and adapter
        // exist.
        mIsInit = true;
        llDefault = (LinearLayout) mRootView.findViewById(R.id.ll_default);
        mPullToRefreshListView = (PullToRefreshListView) mRootView
                .findViewById(R.id.listview);
        mLlSelectAll = (LinearLayout) mRootView.findViewById(R.id.ll_select_all);
        mLlSelectMyContact = (LinearLayout) mRootView.findViewById(R.id.ll_select_my_contact);
        mLlSelectCity = (LinearLayout) mRootView.findViewById(R.id.ll_select_city);
        mLlSelectType = (LinearLayout) mRootView.findViewById(R.id.ll_select_type);
        mLlSelectStatus = (LinearLayout) mRootView.findViewById(R.id.ll_select_status);
        mLlSelectFavourite = (LinearLayout) mRootView.findViewById(R.id.ll_select_favourite);
        mTvAll = (TextView) mRootView.findViewById(R.id.tv_all);
        mTvMyContact = (TextView) mRootView.findViewById(R.id.tv_my_contact);
        mTvCity = (TextView) mRootView.findViewById(R.id.tv_city);
        mTvType = (TextView) mRootView.findViewById(R.id.tv_type);
        mTvStatus = (TextView) mRootView.findViewById(R.id.tv_status);
        mTvFavourite = (TextView) mRootView.findViewById(R.id.tv_favourite);
        mTvSearch = (TextView) mRootView.findViewById(R.id.tv_search_ad);
        ly_fill = (LinearLayout) mRootView.findViewById(R.id.ly_fill);
        mTvSearch.setOnClickListener(this);
        mLlSelectAll.setOnClickListener(this);
        mLlSelectMyContact.setOnClickListener(this);
        mLlSelectCity.setOnClickListener(this);
        mLlSelectType.setOnClickListener(this);
        mLlSelectStatus.setOnClickListener(this);
        mLlSelectFavourite.setOnClickListener(this);

        // BOTH allows pull-down reloads and pull-up paging; later code narrows it to
        // PULL_FROM_START whenever the list is reset.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        mUserInfoList = new LinkedList<>();
        // The adapter is built on mUserInfoList, so every later add or clear must be followed by
        // notifyDataSetChanged.
        mContactAdapter = new ContactAdapter(mActivity, mUserInfoList);

        headerView = new ContactListHeaderView(mActivity);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps the whole recommendation list as the single element of a new list; that
                // element is null if no recommendation response has arrived yet.
                ArrayList arrayList = new ArrayList();
                arrayList.add(mRecommendUserInfoList);
                Intent intent = new Intent(mActivity, ContactRecommendActivity.class);
                // City and type filters are passed as empty strings when the simple filter does
                // not hold them.
                if(comparams.containsKey("search_org_city"))
                {
                    intent.putExtra("city",comparams.get("search_org_city"));
                }else{
                    intent.putExtra("city","");
                }
                if(comparams.containsKey("company_type") )
                {
                    intent.putExtra("type",comparams.get("company_type"));
                }else{
                    intent.putExtra("type", "");
                }
                intent.putExtra("reason",reason);
                intent.putExtra("reasonCode", reasonCode);
                intent.putParcelableArrayListExtra("recommendContactList", arrayList);
                startActivity(intent);
            }
        });
        // The header is added before setAdapter because older ListView versions accept header
        // views only before an adapter is set.
        mPullToRefreshListView.getRefreshableView().addHeaderView(headerView);
        mPullToRefreshListView.setAdapter(mContactAdapter);
        mPullToRefreshListView.setOnRefreshListener(new ContactListOnRefreshListener());

        mPullToRefreshListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // List positions are two ahead of mUserInfoList indexes (the refresh
                        // header and the recommendation header); a position past the last entry is
                        // ignored.
                        mCheckedPosition = position - 2;
                        if (mCheckedPosition >= mUserInfoList.size())
                            return;
                        UserInfo userInfo = (UserInfo) parent
                                .getItemAtPosition(position);
                        String orgcode = userInfo.getOrgcode();

                        Org mOrg = HyrApplication.hyrApplication.getLoginUser().getOrgan();
                        // For an authenticated organisation, a contact opens chat when its status
                        // equals COORPERATION_YES or its isauth is "1"; without authentication
                        // only the cooperated status opens chat, and every other contact opens the
                        // detail screen.
                        if (mOrg != null && mOrg.isAuthor() == 1) {
                            // 已认证
                            if (COORPERATION_YES.equals(userInfo.getStatus())
                                    || "1".equals(userInfo.getIsauth())) {
                                startChatActivity(orgcode, position);
                            } else {
                                startDetailActivity(orgcode);
                            }
                        } else {
                            // 未认证
                            if (COORPERATION_YES.equals(userInfo.getStatus())) {
                                startChatActivity(orgcode, position);
                            } else {
                                startDetailActivity(orgcode);
                            }
                        }

                    }
                });
        // Contacts are read from and cached in database handle 1.
        mDbUtils = DbHelper.getDbUtils((short) 1);

        // 仅当本页可见时才自动刷新
        if (getUserVisibleHint() && !advance && mIsInit) {

            // With PULL_FROM_START, starting the refresh runs onPullDownToRefresh, which loads
            // page 1 from the network when a network is available.
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            mPullToRefreshListView.setRefreshing(true);
        }
    }

    /**
     * position is the list position, so the contact is mUserInfoList at position - 2.
     */
    private void startChatActivity(String orgcode, int position) {
        //点击列表进入聊天，更新列表记录，将未读条数置0
        try {
            // Only the first matching row is reset; no matching row leaves the database as it is.
            List<UserInfo> ui = mDbUtils.findAll(Selector.from(UserInfo.class).where("orgcode", "=", mUserInfoList.get(position - 2).getOrgcode()));
            if(ui!=null&&ui.size()>0){
                if(ui.get(0)!=null){
                    ui.get(0).setUnreadmsgnum("0");
                    mDbUtils.saveOrUpdate(ui.get(0));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        mUserInfoList.get(position - 2).setUnreadmsgnum("0");
        mContactAdapter.notifyDataSetChanged();
        Intent intent = new Intent(mActivity, ChatActivity.class);
        intent.putExtra("orgcode", orgcode);
        intent.putExtra("source", "101");
        // The chat is started for a result, but onActivityResult has no REQUST_CODE_CHAT branch.
        startActivityForResult(intent, REQUST_CODE_CHAT);
    }

    /**
     * A RESULT_OK from the detail screen reruns the current list query from page 1.
     */
    private void startDetailActivity(String orgcode) {
        Intent intent = new Intent(mActivity, ContactDetailActivity.class);
        intent.putExtra("orgcode", orgcode);
        intent.putExtra("source", "101");
        startActivityForResult(intent, REQUEST_CODE_DETAIL);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_select_all) {
            MobclickAgent.onEvent(getActivity(), "ContactAll");
            advance = false;
            // Clearing comparams also drops pageNo and pageSize; getParams writes them back on the
            // next network call.
            comparams.clear();
            mTvAll.setTextColor(getResources().getColor(R.color.text_color_pressed));
            mTvMyContact.setTextColor(getResources().getColor(R.color.text_color));
            mTvCity.setTextColor(getResources().getColor(R.color.text_color));
            mTvType.setTextColor(getResources().getColor(R.color.text_color));
            mTvStatus.setTextColor(getResources().getColor(R.color.text_color));
            mTvFavourite.setTextColor(getResources().getColor(R.color.text_color));
            mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
            if (mStringRequest != null) {
                mStringRequest.cancel();
            }
            // Emptying the saved selections makes the pickers open next time with nothing
            // preselected.
            if(complist != null&&complist.size()>0){
                complist.clear();
            }
            if(mylist != null&&mylist.size()>0){
                mylist.clear();
            }
            if(list != null&&list.size()>0){
                list.clear();
            }
            if(cityList != null&&cityList.size()>0){
                cityList.clear();
            }
            page = 0;
            mUserInfoList.clear();
            mContactAdapter.notifyDataSetChanged();
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            // Online, this restarts the pull-down refresh; offline, it reads page 0 of the cache
            // with an empty where clause.
            getDataFromNetOrSqlite();
        } else if (v.getId() == R.id.ll_select_my_contact) {
            MobclickAgent.onEvent(getActivity(), "ContactMy");
            advance = false;
            // Added to whatever filters are already in comparams, so My contacts combines with the
            // city, type, status and favourite filters.
            comparams.put("search_type", "1");
            mTvAll.setTextColor(getResources().getColor(R.color.text_color));
            mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
            mTvMyContact.setTextColor(getResources().getColor(R.color.text_color_pressed));
            page = 0;
            mUserInfoList.clear();
            mContactAdapter.notifyDataSetChanged();
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            if (mStringRequest != null) {
                mStringRequest.cancel();
            }
            getDataFromNetOrSqlite();

        } else if (v.getId() == R.id.ll_select_city) {
            MobclickAgent.onEvent(getActivity(), "ContactCity");
            // The city picker gets the previous cityList as its preselection; the chosen cities
            // return under "result".
            Intent intent = new Intent(mActivity, SelectActivity.class);
            intent.putExtra("type", SelectActivity.TYPE_CITY);
            intent.putExtra("mode", true);
            intent.putParcelableArrayListExtra("select", cityList);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_CITY);
        } else if (v.getId() == R.id.ll_select_type) {
            MobclickAgent.onEvent(getActivity(), "ContactCompanyType");
            Intent intent = new Intent(mActivity, SelectActivity.class);
            intent.putExtra("title", "选择类型");
            intent.putExtra("type", SelectActivity.TYPE_LIST);
            // The picker options come from CompanyTypeHelper and the previous complist is
            // preselected.
            intent.putParcelableArrayListExtra("list", (ArrayList) CompanyTypeHelper.getCompanyTypeList());
            intent.putParcelableArrayListExtra("select", complist);
            intent.putExtra("mode", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_COMPANY_TYPE);
        }else if (v.getId() == R.id.ll_select_favourite) {
            MobclickAgent.onEvent(getActivity(), "ContactFilterFav");
            Intent intent = new Intent(mActivity, SelectActivity.class);
            intent.putExtra("title", "收藏");
            intent.putExtra("type", SelectActivity.TYPE_LIST);
            // The picker is opened with mode 0 and the favourite options from
            // getFavouriteTypeList; onActivityResult uses only the first returned item.
            intent.putParcelableArrayListExtra("list", (ArrayList) getFavouriteTypeList());
            intent.putParcelableArrayListExtra("select", mylist);
            intent.putExtra("mode", 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_FAVORITE);
        } else if (v.getId() == R.id.ll_select_status) {
            MobclickAgent.onEvent(getActivity(), "ContactType");
            Intent intent = new Intent(mActivity, SelectActivity.class);
            intent.putExtra("title", "选择合作状态");
            intent.putExtra("type", SelectActivity.TYPE_LIST);
            // The status picker is opened with mode 1; onActivityResult joins every returned id
            // into the status filter.
            intent.putParcelableArrayListExtra("list", (ArrayList) getStatusList());
            intent.putParcelableArrayListExtra("select", list);
            intent.putExtra("mode", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_STATUS);
        } else if (v.getId() == R.id.tv_search_ad) {
            MobclickAgent.onEvent(getActivity(), "ContactAdvancedSearch");

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Removes the paging keys so SearchActivity gets back only the search fields; before
            // the first search adparams is still null and is put into the bundle as null.
            if(adparams != null&&adparams.containsKey("pageNo")){
                adparams.remove("pageNo");
            }
            if(adparams != null&&adparams.containsKey("pageSize")){
                adparams.remove("pageSize");
            }
            bundle.putSerializable("adparams", (Serializable) adparams);
            intent.putExtras(bundle);
            intent.setClass(mActivity, SearchActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SEARCH);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // After the detail screen, advanced mode reruns the same search from page 1;
            // otherwise the simple list is reloaded.
            if(requestCode == REQUEST_CODE_DETAIL){
                if(advance){
                    page = 1;
                    adparams.put("pageNo", String.valueOf(page));
                    getDataFromNetwork(adparams);
                }else {
                    refreshContactList();
                }
            } else if (requestCode == REQUEST_CODE_CITY) {
                // A picker result always ends advanced mode, because the picked value is written
                // into comparams.
                advance = false;
                StringBuilder sb = new StringBuilder();
                // Chosen city ids are joined with commas, e.g. ids 12 and 34 give "12,34," and
                // deleteCharAt drops the trailing comma to make "12,34".
                cityList = (ArrayList<City>) data.getSerializableExtra("result");
                if(cityList != null&&cityList.size()!=0){
                    for(City city : cityList){
                        sb.append(city.getId() + ",");
                    }
                }
                if (sb.length() != 0) {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvCity.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    comparams.put("search_org_city", sb.deleteCharAt(sb.length() - 1).toString());
                    page = 0;
                    mUserInfoList.clear();
                    mContactAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    if (mStringRequest != null) {
                        mStringRequest.cancel();
                    }
                    getDataFromNetOrSqlite();
                } else {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvCity.setTextColor(getResources().getColor(R.color.text_color));
                    if (comparams.containsKey("search_org_city")) {
                        comparams.remove("search_org_city");
                        page = 0;
                        mUserInfoList.clear();
                        mContactAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (mStringRequest != null) {
                            mStringRequest.cancel();
                        }
                        getDataFromNetOrSqlite();
                    }
                }
            } else if (requestCode == REQUEST_CODE_COMPANY_TYPE) {
                advance = false;
                // Same join as the city branch, e.g. ids a and b give "a,b", which
                // getAdvancedBuilder turns into company_type in ('a','b').
                complist = (ArrayList<SelectInfo>) data.getSerializableExtra("result");
                StringBuilder sb = new StringBuilder();
                if(complist != null&&complist.size()!=0){
                    for(SelectInfo info : complist){
                        sb.append(info.getId() + ",");
                    }
                }
                if (sb.length() != 0) {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvType.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    comparams.put("company_type", sb.deleteCharAt(sb.length() - 1).toString());
                    page = 0;
                    mUserInfoList.clear();
                    mContactAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    if (mStringRequest != null) {
                        mStringRequest.cancel();
                    }
                    getDataFromNetOrSqlite();
                } else {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvType.setTextColor(getResources().getColor(R.color.text_color));
                    if (comparams.containsKey("company_type")) {
                        comparams.remove("company_type");
                        page = 0;
                        mUserInfoList.clear();
                        mContactAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (mStringRequest != null) {
                            mStringRequest.cancel();
                        }
                        getDataFromNetOrSqlite();
                    }
                }
            }else if (requestCode == REQUEST_CODE_FAVORITE) {
                advance = false;
                mylist = (ArrayList<SelectInfo>) data.getSerializableExtra("result");
                // The favourite filter takes only the first returned item's id.
                if(mylist != null&&mylist.size()!=0 && mylist.get(0) != null){
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvFavourite.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    comparams.put("is_favourite", mylist.get(0).getId());
                    page = 0;
                    mUserInfoList.clear();
                    mContactAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    if (mStringRequest != null) {
                        mStringRequest.cancel();
                    }

                    getDataFromNetOrSqlite();
                } else {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvFavourite.setTextColor(getResources().getColor(R.color.text_color));
                    if (comparams.containsKey("is_favourite")) {
                        comparams.remove("is_favourite");
                        page = 0;
                        mUserInfoList.clear();
                        mContactAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (mStringRequest != null) {
                            mStringRequest.cancel();
                        }
                        getDataFromNetOrSqlite();
                    }
                }
            }else if (requestCode == REQUEST_CODE_STATUS) {
                advance = false;
                list = (ArrayList<SelectInfo>) data.getSerializableExtra("result");
                if(list != null&&list.size()!=0 && list.get(0) != null){
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvStatus.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    // All returned status ids are joined, e.g. "1" and "3" give the filter "1,3".
                    StringBuilder sb = new StringBuilder();
                    if(list != null&&list.size()!=0){
                        for(SelectInfo info : list){
                            sb.append(info.getId() + ",");
                        }
                    }
                    if (sb.length() != 0) {
                        comparams.put("status", sb.deleteCharAt(sb.length() - 1).toString());
                        page = 0;
                        mUserInfoList.clear();
                        mContactAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (mStringRequest != null) {
                            mStringRequest.cancel();
                        }
                        getDataFromNetOrSqlite();
                    }
                } else {
                    mTvStatus.setTextColor(getResources().getColor(R.color.text_color));
                    if (comparams.containsKey("status")) {
                        comparams.remove("status");
                        page = 0;
                        mUserInfoList.clear();
                        mContactAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (mStringRequest != null) {
                            mStringRequest.cancel();
                        }
                        getDataFromNetOrSqlite();
                    }
                }
            }
        } else if (resultCode == 90) {
            // Starting an advanced search drops every simple filter selection and highlights only
            // the search label.
            if(complist != null&&complist.size()>0){
                complist.clear();
            }
            if(mylist != null&&mylist.size()>0){
                mylist.clear();
            }
            if(list != null&&list.size()>0){
                list.clear();
            }
            if(cityList != null&&cityList.size()>0){
                cityList.clear();
            }
            mTvAll.setTextColor(getResources().getColor(R.color.text_color));
            mTvMyContact.setTextColor(getResources().getColor(R.color.text_color));
            mTvCity.setTextColor(getResources().getColor(R.color.text_color));
            mTvType.setTextColor(getResources().getColor(R.color.text_color));
            mTvStatus.setTextColor(getResources().getColor(R.color.text_color));
            mTvFavourite.setTextColor(getResources().getColor(R.color.text_color));
            mTvSearch.setTextColor(getResources().getColor(R.color.text_color_pressed));
            advance = true;
            comparams.clear();
            // Replaces adparams with the map sent back by SearchActivity; the loop joins all its
            // values only to test whether every field was left empty.
            adparams = (HashMap<String, String>)data.getSerializableExtra("adparams");
            Iterator iterator = adparams.entrySet().iterator();
            StringBuilder strb = new StringBuilder();
            while (iterator.hasNext()){
                Map.Entry entry = (Map.Entry)iterator.next();
                strb.append(entry.getValue());
            }
            // If every field is empty the search label goes back to the normal colour, but advance
            // stays true.
            if("".equals(strb.toString())){
                mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
            }
            if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
                mUserInfoList.clear();
                mContactAdapter.notifyDataSetChanged();
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                // The pull-down refresh reads adparams because advance is already true at this
                // point.
                reRefreshing();

            }else{
                page = 0;
                mUserInfoList.clear();
                // The list is cleared without a notify here; onPostExecute notifies the adapter
                // after appending the cache rows.
                getDataFromDatabase(getAdvancedBuilder());
            }
        }else if (resultCode == 3102) {//更新合作状态
            // The orgcode arrives as "message" and the new status as the integer "indexmg", -1
            // when missing.
            String ms = data.getStringExtra("message");
            int index = data.getIntExtra("indexmg", -1);


            // Only the first row with a matching orgcode is updated and saved, and the loop stops
            // there.
            for (int i = 0; i< mUserInfoList.size(); i++){
                if(ms.equals(mUserInfoList.get(i).getOrgcode())){
                    // The status is changed only when indexmg equals one of the two relation
                    // constants; any other value leaves it as it is, but the row is still saved
                    // again.
                    if (index == Integer.valueOf(Constants.RELATION_STATUS_NO_COOPERATION)) {
                        mUserInfoList.get(i).setStatus(Constants.RELATION_STATUS_NO_COOPERATION);
                    }else if(index == Integer.valueOf(Constants.RELATION_STATUS_COOPERATED)){
                        mUserInfoList.get(i).setStatus(Constants.RELATION_STATUS_COOPERATED);
                    }
                    mContactAdapter.notifyDataSetChanged();
                    try {
                        DbHelper.getDbUtils((short) 1).saveOrUpdate(mUserInfoList.get(i));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sends the contact list request with the given map; the reply handler parses data.result into
     * UserInfo rows, caches them, and replaces or extends mUserInfoList depending on page.
     */
    private void getDataFromNetwork(Map<String, String> params) {
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.v("ContactFragment:first", response);
                // The recommendation request is sent for every reply, before the reply is parsed
                // and whatever its code.
                getRecommendFromNetwork(getRecommendParams());
                mPullToRefreshListView.onRefreshComplete();
                // Turning BOTH back on re-enables pull-up paging, which list resets had narrowed
                // to PULL_FROM_START.
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject dataObject = jsonObject
                                .getJSONObject("data");
                        String result = dataObject.getString("result");
                        Gson gson = new Gson();
                        List<UserInfo> list = gson
                                .fromJson(result,
                                        new TypeToken<List<UserInfo>>() {
                                        }.getType());
                        // An empty first page empties the list and shows the empty-state view.
                        if (list != null && list.size() != 0) {
                            // The cached table is emptied once, before the first non-empty page is
                            // saved; later pages are merged by saveOrUpdateAll.
                            if (mFirstEnter) {
                                mFirstEnter = false;
                                try {
                                    mDbUtils.deleteAll(UserInfo.class);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                            mDbUtils.saveOrUpdateAll(list);

                            // Page 1 replaces the shown rows and later pages append, e.g. after
                            // page 1 a pull-up loads page 2 and adds its rows at the end.
                            if(page == 1)
                            {
                                mUserInfoList.clear();
                            }
                            mUserInfoList.addAll(list);
                            if (0 == mUserInfoList.size()) {
                                llDefault.setVisibility(View.VISIBLE);
                            }else
                            {
                                llDefault.setVisibility(View.GONE);
                            }

                            mContactAdapter.notifyDataSetChanged();

                        } else if (list != null && page == 1) {
                            mUserInfoList.clear();
                            llDefault.setVisibility(View.VISIBLE);
                            mContactAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A non-zero code shows the server's message and changes nothing in the
                        // list.
                        ToastUtils.show(mActivity,
                                jsonObject.getString("message"));
                    }

                } catch (DbException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the spinner stops, paging is re-enabled and the same
                // no-network toast as the offline case is shown.
                mPullToRefreshListView.onRefreshComplete();
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                ToastUtils.show(mActivity, R.string.tip_no_net);
                error.printStackTrace();
            }
        };
        DataSync dataSync = new DataSync(mActivity);
        // The returned request is kept so the next filter change can cancel it.
        mStringRequest = dataSync.relationList(params, listener, errorListener);
    }

    /**
     * 获取参数
     */
    private Map<String, String> getParams() {
        // Writes the paging keys into comparams itself and returns that same map, so they stay in
        // it until the All button clears the map.
        comparams.put("pageNo", String.valueOf(page));
        comparams.put("pageSize", String.valueOf(PAGE_SIZE));
        return comparams;
    }

    /**
     * 转义单引号，供拼接到 like 条件中使用
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside the quoted like pattern, e.g. O'Neil
        // becomes O''Neil; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a raw SQL where expression from comparams, or from adparams in advanced mode, by
     * adding clauses that each end in " and ", then cutting off the last one.
     */
    private WhereBuilder getAdvancedBuilder() {
        builder = WhereBuilder.b();
        String str = "";
        StringBuilder sb = new StringBuilder();
        if(!advance)
        {
            // City and status ids are inserted without quotes, while company types are quoted one
            // by one.
            if (comparams.containsKey("search_org_city")) {
                sb.append(" city in (" + comparams.get("search_org_city") + ")" + " and ");
            }
            if (comparams.containsKey("company_type")) {
                String[] st = comparams.get("company_type").split(",");
                sb.append(" company_type in (");
                // The break on the last element keeps the list free of a trailing comma, e.g.
                // "a,b" gives ('a','b').
                for ( int i = 0; i < st.length; i ++){
                    if(i == st.length-1)
                    {
                        sb.append("'" + st[i] + "'");
                        break;
                    }
                    sb.append("'" + st[i] + "',");
                }
                sb.append(")" + " and ");
            }
            if (comparams.containsKey("status")) {
                sb.append(" status in (" + comparams.get("status") + ")" + " and ");
            }
            if (comparams.containsKey("is_favourite")) {
                sb.append(" is_favourite in(" + comparams.get("is_favourite") + ")" + " and ");
            }
            if (comparams.containsKey("search_type")) {
                // 我的联系人：已收藏，或合作状态为1、2、3
                if("1".equals(comparams.get("search_type"))){
                    sb.append(" ( is_favourite in (1) or ( status in (3) or status in (2) or status in (1) ) ) and ");
                }
            }
        }
        else{
            /**
             * 联系方式，名称，联系人模糊搜索
             */
            if (adparams.containsKey("search_orgname") && !"".equals(adparams.get("search_orgname"))) {
                sb.append(" orgname" + " like '%" + escapeSql(adparams.get("search_orgname")) + "%'" +" and ");
            }
            if (adparams.containsKey("company_type") && !"".equals(adparams.get("company_type"))) {
                String[] st = adparams.get("company_type").split(",");
                sb.append(" company_type in (");
                for ( int i = 0; i < st.length; i ++){
                    if(i == st.length-1)
                    {
                        sb.append("'" + st[i] + "'");
                        break;
                    }
                    sb.append("'" + st[i] + "',");
                }
                sb.append(")" + " and ");
            }
            if (adparams.containsKey("search_org_city") && !"".equals(adparams.get("search_org_city"))) {
                sb.append(" city in (" + adparams.get("search_org_city") + ")" + " and ");
            }
            if (adparams.containsKey("status") && !"".equals(adparams.get("status"))) {
                sb.append(" status in (" + adparams.get("status") + ")" + " and ");
            }
            if (adparams.containsKey("search_phone") && !"".equals(adparams.get("search_phone"))) {
                sb.append(" phone like '%" + escapeSql(adparams.get("search_phone")) + "%'" + " and ");
            }
        }
        if (!"".equals(sb.toString())) {
            // Cuts from the last "and" back to one character before it, e.g. " status in (3) and "
            // becomes " status in (3)".
            str = sb.substring(0, sb.lastIndexOf("and") - 1);
        }
        // With no filters the expression is the empty string.
        builder.expr(str);
        return builder;
    }

    private boolean isfirst;

    /**
     * Reads one page of cached contacts in the background and appends it; the query uses the
     * builder field that getAdvancedBuilder just assigned.
     */
    private void getDataFromDatabase(WhereBuilder builer) {
        // The offset is computed before the task starts, so a later change to page does not move
        // this query.
        final int offset = page * PAGE_SIZE;
        new AsyncTask<Void, Void, List<UserInfo>>() {
            @Override
            protected List<UserInfo> doInBackground(Void... voids) {
                Selector selector;
                List<UserInfo> userInfos = null;
                if (builder == null || " ".equals(builder.toString())) {
                    selector = Selector.from(UserInfo.class)
                            .limit(PAGE_SIZE)
                            .offset(offset)
                            .orderBy("activetime", true);
                } else {
                    selector = Selector.from(UserInfo.class).where(builder)
                            .limit(PAGE_SIZE)
                            .offset(offset)
                            .orderBy("activetime", true);
                }
                try {
                    userInfos = mDbUtils.findAll(selector);
                    // isfirst is set in the background and read in onPostExecute; it is true only
                    // when page 0 returned null.
                    isfirst = false;
                    if(userInfos == null && page == 0)
                    {
                        isfirst = true;
                    }

                } catch (DbException e) {
                    e.printStackTrace();
                }
                return userInfos;
            }

            @Override
            protected void onPostExecute(List<UserInfo> userInfos) {
                // Rows are only appended here; callers that want a fresh list clear mUserInfoList
                // before calling.
                if (null != userInfos && userInfos.size() > 0) {
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    mUserInfoList.addAll(userInfos);
                    if (0 == mUserInfoList.size()) {
                        llDefault.setVisibility(View.VISIBLE);
                    }else
                    {
                        llDefault.setVisibility(View.GONE);
                    }

                } else {
                    if(!isfirst)
                    {

                    }


                }
                mContactAdapter.notifyDataSetChanged();
                mPullToRefreshListView.onRefreshComplete();
                // Each cache load schedules MSG_CONTACT_REFRESH_NET one second later when a
                // network is available, so the cached rows are followed by a network refresh.
                if(NetWorkDetectionUtils.checkNetworkAvailable(mActivity))
                {
                    contHandler.sendMessageDelayed(contHandler.obtainMessage(MSG_CONTACT_REFRESH_NET), 1000);
                }
                // The no-network toast appears only offline when page 0 returned null.
                if(!NetWorkDetectionUtils.checkNetworkAvailable(mActivity) && isfirst)
                {
                    ToastUtils.show(mActivity, R.string.tip_no_net);
                }
                super.onPostExecute(userInfos);
            }
        }.execute();
    }

    /**
     * 获取参数
     */
    private Map<String, String> getRecommendParams() {
        User user = HyrApplication.hyrApplication.getLoginUser();
        params = new HashMap<String, String>();
        if (user != null) {
            params.put("org_code", user.getOrgcode());
            params.put("pageNo", "" + page);
            params.put("pageSize", "10");
            params.put("type_of_enterprise", "0");
            params.put("city_id", "0");
        }
        return params;
    }

    /**
     * 获取推荐联系人
     */
    private void getRecommendFromNetwork(Map<String, String> params) {

        DataSync dataSync = new DataSync(mActivity);
        dataSync.getContactRecommend(params, new DataSync.DataSyncListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }

            @Override
            public void onResponse(Object response) {
                Log.v("ContactRecommend",(String)response);
                // A new empty list is made before parsing, so a failed or empty response leaves no
                // old recommendations behind.
                mRecommendUserInfoList = new ArrayList<UserInfo>();
                try {
                    JSONObject jsonObject = new JSONObject((String)response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String data = jsonObject.getString("data");
                        if (!"".equals(data)) {
                            JSONObject dataObject = new JSONObject(data);
                            String result = dataObject.getString("data");

                            int total = dataObject.getInt("total");
                            reason = dataObject.getString("reason");
                            reasonCode = dataObject.getString("reasonCode");
                            // A total of 0 leaves the header as it was and the list empty;
                            // otherwise the header is shown with the total and reason, e.g. total
                            // 5 gives "有5个" followed by the reason.
                            if(total!=0){

                                headerView.show();
                                headerView.setTextView("有"+total+"个"+reason);
                                Gson gson = new Gson();
                                List<UserInfo> list = gson
                                        .fromJson(result,
                                                new TypeToken<List<UserInfo>>() {
                                                }.getType());
                                if (list != null && list.size() != 0) {
                                    mRecommendUserInfoList.addAll(list);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示popupwindow
     */
    private void showPopupWindow(int width,int height) {

        // Emptying provincesList first stops repeated calls from adding the same provinces twice.
        if(provincesList != null && provincesList.size()>0)
        {
            provincesList.clear();
        }

        try {
            DbUtils dbUtils = DbHelper.getDbUtils((short) 0);

            List<DbModel> mAllAreacode = dbUtils.findDbModelAll(Selector.from(Province.class).select("DISTINCT(areacode) as areacode").orderBy("areacode"));
            for (DbModel model : mAllAreacode) {

                int areacode = model.getInt("areacode");

                mProvinceList = new ArrayList<Province>();
                mProvinceList = dbUtils.findAll(Selector.from(Province.class).where("areacode", "=", areacode).orderBy("xnum"));

                for(int i = 0; i < mProvinceList.size(); i++)
                {
                    provincesList.add(mProvinceList.get(i));
                    System.out.println("你没："+areacode+":"+mProvinceList.get(i).getName()+":"+mProvinceList.get(i).getAreacode());
                }
            }

        } catch (DbException e) {
            e.printStackTrace();
        }

        layout = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.popup_category,null);
        rootList = (ListView)layout.findViewById(R.id.rootcategory);
        proviceListAdapter = new ProviceListAdapter(mActivity, provincesList);
        rootList.setAdapter(proviceListAdapter);
        proviceListAdapter.notifyDataSetChanged();
        flChild = ((FrameLayout)layout.findViewById(R.id.child_lay));
        childList = (ListView)layout.findViewById(R.id.childcategory);
        flChild.setVisibility(View.INVISIBLE);

        // The popup takes the given width and three quarters of the given height, e.g. 800 gives
        // 600, and is focusable.
        mPopWin = new PopupWindow(layout,width,height*3/4,true);
        // A background is set so the focusable popup closes on outside touches on older platform
        // versions.
        mPopWin.setBackgroundDrawable(new BitmapDrawable());
        mPopWin.showAsDropDown(mLlSelectCity, 5, 1);
        mPopWin.update();

        if(mCityList != null && mCityList.size() > 0)
        {
            mCityList.clear();
        }

        rootList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 closes the popup; any other position highlights that province and
                // lists its cities by pid.
                if(position != 0)
                {
                    proviceListAdapter.setSelectedPosition(position);
                    proviceListAdapter.notifyDataSetChanged();
                    childitemList = new ArrayList<HashMap<String,Object>>();
                    flChild.setVisibility(View.VISIBLE);
                    String pid = provincesList.get(position).getId();
                    try {
                        DbUtils dbUtils = DbHelper.getDbUtils((short) 0);
                        // On a database error mCityList keeps its previous contents and the
                        // adapter is built from them.
                        mCityList = dbUtils.findAll(Selector.from(City.class).where("pid", "=", pid).orderBy("xnum"));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }

                    cityListAdapter = new CityListAdapter(mActivity,mCityList);
                    childList.setAdapter(cityListAdapter);
                    cityListAdapter.notifyDataSetChanged();
                }
                else
                {
                    if(mPopWin != null)
                        mPopWin.dismiss();
                }

            }
        });

        childList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A city click only highlights the row and shows its id, name and type in a toast;
                // nothing is written to the filters.
                cityListAdapter.setSelectedPosition(position);
                cityListAdapter.notifyDataSetChanged();
                ToastUtils.show(mActivity,mCityList.get(position).getId()+":"+mCityList.get(position).getName()+":"+mCityList.get(position).getType());

            }
        });

    }
    /**
     * 有网络时触发下拉刷新，否则读取本地数据库
     */

    private void getDataFromNetOrSqlite() {
        if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
            reRefreshing();
        } else {
            getDataFromDatabase(getAdvancedBuilder());
        }
    }
    /**
     * Created at construction like mHandler; MSG_CONTACT_REFRESH reloads through
     * getDataFromNetOrSqlite, and MSG_CONTACT_REFRESH_NET restarts the pull-down refresh.
     */
    private Handler contHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONTACT_REFRESH:
                      mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    getDataFromNetOrSqlite();
                    break;
                case MSG_CONTACT_REFRESH_NET:
                        reRefreshing();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Public reload entry point: online, it always uses comparams, even in advanced mode; offline,
     * it clears the list and reads the first cached page.
     */
    public void refreshContactList() {
        if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
            // Reloads from page 1, which replaces the list instead of appending to it.
            page = 1;
            getDataFromNetwork(getParams());
        } else {
            page = 0;
            mUserInfoList.clear();
            getDataFromDatabase(getAdvancedBuilder());
        }

    }

    /**
     * 刷新完成
     */
    private void refreshComplete() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }

    /**
     * Stops any refresh in progress, then 100 ms later starts a new one; with mode PULL_FROM_START
     * that runs onPullDownToRefresh and loads page 1.
     */
    private void reRefreshing() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.onRefreshComplete();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshListView.setRefreshing(true);
                    }
                },100);

            }
        });

    }

    /**
     * Options for the favourite picker: all, not favourite and favourite.
     */
    private List<SelectInfo> getFavouriteTypeList() {
        List<SelectInfo> list = new ArrayList<SelectInfo>();
        list.add(new SelectInfo(0, "", "全部", 0));
        list.add(new SelectInfo(1, "0", "未收藏", 0));
        list.add(new SelectInfo(2, "1", "已收藏", 0));
        return list;
    }
    /**
     * Options for the status picker; the cooperated entry uses "3", the same value as
     * COORPERATION_YES.
     */
    private List<SelectInfo> getStatusList() {
        List<SelectInfo> list = new ArrayList<SelectInfo>();
        list.add(new SelectInfo(0, "", "全部", 0));
        list.add(new SelectInfo(1, "0", "未合作", 0));
        list.add(new SelectInfo(2, "1", "申请中", 0));
        list.add(new SelectInfo(3, "2", "待我同意", 0));
        list.add(new SelectInfo(4, "3", "已合作", 0));
        return list;
    }

    @Override
    public void onRefresh(int index) {
        reRefreshing();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause record the time spent on the "Contact" page
        // for analytics.
        MobclickAgent.onPageStart("Contact");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Contact");
    }

}
