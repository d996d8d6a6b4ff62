/*
 * Shows a paged, pull-to-refresh list of one of three posting kinds, chosen by the tender type: 0,
 * 1, or any other value. The manager type picks the filter: rows the logged-in user created, rows
 * the user commented on, or no user filter. onCreateView builds the views and then calls
 * setRefreshing, which leads into onPullDownToRefresh. For the ALL manager type, the first pull
 * shows cached rows from the local database before asking the server; every other pull restarts at
 * page 1. Pull-up asks for the next page, and each page's rows are cached and appended to
 * mTenders, which the adapter renders. Tapping a row opens TenderCommentActivity, and an OK result
 * forces a reload.
 */
package com.bratavik.hyr.manager.tender.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.RequestUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.listener.OnRefreshListener;
import com.bratavik.hyr.manager.main.util.common.LogUtils;
import com.bratavik.hyr.manager.tender.adapter.TenderAdapter;
import com.bratavik.hyr.manager.tender.entity.BaseInfo;
import com.bratavik.hyr.manager.tender.entity.CapacityInfo;
import com.bratavik.hyr.manager.tender.entity.CooperateInfo;
import com.bratavik.hyr.manager.tender.entity.TenderInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TenderFragment extends Fragment implements
		PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener, OnRefreshListener {

	/**
	 * Manager types: PUBLISH filters by createuser and COMMENT by commentuser in getParams; ALL
	 * adds no user filter and also enables the cache-first load and the cache wipe on page 1.
	 */
	public static final int ALL = 0x00;
	public static final int PUBLISH = 0x01;
	public static final int COMMENT = 0x02;

	private static final String PAGE_NUM = "pageNo";
	private static final String PAGE_SIZE = "pageSize";
	private static final String CREATE_USER = "createuser";
	private static final String COMMENT_USER = "commentuser";

	/**
	 * Sent as the server page size and used as the row limit when reading the cache.
	 */
	private static final int PAGE_SIZE_VALUE = 10;

	/**
	 * Keys for the fragment arguments; TENDER_TYPE is also the Intent extra key passed to
	 * TenderCommentActivity.
	 */
	public static final String TENDER_TYPE = "tender_type";
	public static final String MANAGER_TYPE = "manager_type";

	private Activity mActivity;
	/**
	 * True only until the first pull-down has been handled, so the cache-first path runs at most
	 * once per view creation.
	 */
	private boolean mFirstRefresh;
	private PullToRefreshListView mRefreshListView;

	/**
	 * Backing list for the adapter; list position p maps to index p - 1 here, as onItemClick
	 * shows.
	 */
	private List<BaseInfo> mTenders;
	private TenderAdapter mAdapter;
	private View mEmptyLayout;
	private Map<String, String> mParams;
	/**
	 * 1-based next page to request. It resets to 1 on pull-down and rises only after a non-empty
	 * page: after pages 1 and 2 return rows it is 3, and an empty page 3 leaves it at 3, so the
	 * next pull-up asks for page 3 again.
	 */
	private int mPageIndex = 1;

	private String mUserId;
	private int mManagerType;
	/**
	 * 0 selects TenderInfo, 1 selects CooperateInfo, and any other value selects CapacityInfo, for
	 * parsing, caching and the server method alike.
	 */
	private int mTenderType;

	private View mRootView;

	/**
	 * 获取该fragment的实例
	 * 
	 * @param managerType
	 *            根据查询的条件是否是自己的发布的
	 * @param tenderType
	 *            任务类型
	 */
	public static TenderFragment getInstance(int managerType, int tenderType) {
		// The types travel as fragment arguments so they are still available to initData when
		// Android re-creates the fragment.
		TenderFragment fragment = new TenderFragment();
		Bundle args = new Bundle();
		args.putInt(MANAGER_TYPE, managerType);
		args.putInt(TENDER_TYPE, tenderType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		mRootView = View.inflate(mActivity, R.layout.fragment_tender, null);
		// initView must run first because initData attaches the adapter and listener to
		// mRefreshListView.
		initView();
		initData();
		return mRootView;
	}

	/**
	 * 初始化相关控件
	 */
	private void initView() {
		mEmptyLayout = findViewById(R.id.empty_layout);
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
		mRefreshListView.setOnItemClickListener(this);
		setStartLabel();
		setEndLabel();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		mFirstRefresh = true;
		// Read once per view creation; getParams sends it only for the PUBLISH and COMMENT manager
		// types.
		mUserId = HyrApplication.hyrApplication.getLoginUser().getId();

		mManagerType = getArguments().getInt(MANAGER_TYPE);
		mTenderType = getArguments().getInt(TENDER_TYPE);

		mParams = new HashMap<String, String>();
		mTenders = new ArrayList<BaseInfo>();
		mAdapter = new TenderAdapter(mActivity, mTenderType);
		mRefreshListView.setAdapter(mAdapter);
		mRefreshListView.setOnRefreshListener(this);
		// Starts the first load: the list enters its refreshing state and calls back into
		// onPullDownToRefresh.
		mRefreshListView.setRefreshing();
	}

	/**
	 * 下拉时显示内容
	 */
	private void setStartLabel() {
		// The flags select only the start (pull-down) loading layouts; setEndLabel passes the
		// opposite flags for the end layouts.
		ILoadingLayout startLabel = mRefreshListView.getLoadingLayoutProxy(
				true, false);
		startLabel.setPullLabel(getString(R.string.pull_to_refresh));
		startLabel.setReleaseLabel(getString(R.string.release_to_refresh));
		startLabel.setRefreshingLabel(getString(R.string.is_refreshing));
	}

	/**
	 * 上拉时显示内容
	 */
	private void setEndLabel() {
		ILoadingLayout endLabel = mRefreshListView.getLoadingLayoutProxy(false,
				true);
		endLabel.setPullLabel(getString(R.string.pull_to_load_more));
		endLabel.setReleaseLabel(getString(R.string.release_to_load_more));
		endLabel.setRefreshingLabel(getString(R.string.is_loading_more));
	}

	/**
	 * 刷新列表数据
	 * 
	 * @param isComplete
	 *            是否结束下拉刷新状态
	 */
	public void notifyListView(boolean isComplete) {
		// The cache path passes false so the spinner stays until the server reply arrives.
		if (isComplete) {
			mRefreshListView.onRefreshComplete();
		}
		mAdapter.notifyDataSetChanged(mTenders);
		mEmptyLayout.setVisibility((mTenders.size() > 0) ? View.GONE
				: View.VISIBLE);
	}

	/**
	 * 设置查询参数
	 */
	private Map<String, String> getParams() {
		// The shared map is rebuilt on every request, so the page number always reflects
		// mPageIndex at send time.
		mParams.clear();
		mParams.put(PAGE_NUM, mPageIndex + "");
		mParams.put(PAGE_SIZE, PAGE_SIZE_VALUE + "");
		if (PUBLISH == mManagerType) {
			mParams.put(CREATE_USER, mUserId);
		} else if (COMMENT == mManagerType) {
			mParams.put(COMMENT_USER, mUserId);
		}
		return mParams;
	}

	/**
	 * 访问服务器获取数据
	 */
	private void loadDataFromService() {
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Ends the refreshing state before parsing, so the spinner stops even if parsing
				// throws.
				mRefreshListView.onRefreshComplete();
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					// Code 0 is success; any other code shows the server's message and leaves the
					// list as it was.
					if (code == 0) {
						String result = jsonObject.getJSONObject(
								"data").getString(
								"result");
						List<BaseInfo> list = new Gson().fromJson(result,
								getTokenType());

						if (list != null) {
							// Page 1 replaces the list. For ALL it also empties the cache table.
							// Every list's rows are cached, so any row shown opens from the cache.
							if (mPageIndex == 1) {
								mTenders.clear();
								if (mManagerType == ALL) {
									DbHelper.getDbUtils(
											(short) 1)
											.deleteAll(getClassType());
								}
							}
							// An empty page changes nothing more, but if it was page 1 the list
							// was just cleared, so notifyListView shows the empty layout.
							if (list.size() > 0) {
								DbHelper.getDbUtils(
										(short) 1)
										.saveOrUpdateAll(list);
								mTenders.addAll(list);
								mPageIndex++;
							}
							notifyListView(true);
						}
					} else {
						ToastUtils.show(mActivity,
								jsonObject.getString("message"));
					}

				} catch (Exception e) {
					// A parse or database failure is only logged; in that case neither the list
					// nor the page index changes.
					LogUtils.e(e.getMessage());
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				mRefreshListView.onRefreshComplete();
				ToastUtils.show(mActivity, R.string.error_net_failed);
			}
		};
		RequestUtils.createRequest(mActivity, getParams(), getRequestMethod(),
				listener, errorListener);
	}

	/**
	 * 从本地数据库获取该类型的数据并显示在界面上，然后再访问服务器
	 */
	public void loadDataFromDb() {
		new AsyncTask<Void, Void, List<BaseInfo>>() {
			protected List<BaseInfo> doInBackground(Void... params) {
				List<BaseInfo> data = null;
				try {
					// Reads at most PAGE_SIZE_VALUE cached rows of the current type with no
					// filter, ordered on createtime.
					Selector selector = Selector.from(getClassType())
							.where(WhereBuilder.b()).limit(PAGE_SIZE_VALUE)
							.orderBy("createtime", true);
					data = DbHelper.getDbUtils((short) 1)
							.findAll(selector);
				} catch (DbException e) {
					LogUtils.e(e.getMessage());
				}
				return data;
			}

			protected void onPostExecute(List<BaseInfo> data) {
				// data is null when the database read failed; the screen then keeps its current
				// rows.
				if (data != null) {
					mTenders.clear();
					mTenders.addAll(data);
					notifyListView(false);
				}
				// The server request follows in every case, so cached rows are only a first view
				// until fresh data arrives.
				loadDataFromService();
			};
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the pull-to-refresh header, so position 1 maps to mTenders index 0.
		if (position > 0) {
			Intent intent = new Intent(mActivity, TenderCommentActivity.class);
			intent.putExtra(TENDER_TYPE, mTenderType);
			intent.putExtra("fgid", mTenders.get(position - 1).getGId());
			// In ALL mode the parent fragment starts the activity and receives the result;
			// otherwise this fragment's onActivityResult handles it.
			if (mManagerType == ALL) {
				getParentFragment().startActivityForResult(intent, mTenderType);
			} else {
				startActivityForResult(intent, mTenderType);
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (mManagerType == ALL && mFirstRefresh) {
			loadDataFromDb();
		} else {
			// A manual pull-down reloads from the first page; the reply then replaces the list.
			mPageIndex = 1;
			loadDataFromService();
		}
		mFirstRefresh = false;
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up reuses mPageIndex as it stands, which already points past the last non-empty
		// page.
		loadDataFromService();
	}

	private View findViewById(int id) {
		return mRootView.findViewById(id);
	}

	/**
	 * 获取相应类型的Type
	 */
	private Type getTokenType() {
		return (mTenderType == 0) ? new TypeToken<List<TenderInfo>>() {
		}.getType() : (1 == mTenderType) ? new TypeToken<List<CooperateInfo>>() {
		}.getType() : new TypeToken<List<CapacityInfo>>() {
		}.getType();
	}

	/**
	 * 获取相应类型的类名
	 */
	private Class<?> getClassType() {
		return (mTenderType == 0) ? TenderInfo.class
				: (1 == mTenderType) ? CooperateInfo.class : CapacityInfo.class;
	}

	/**
	 * 获取相应类型的方法名
	 */
	private String getRequestMethod() {
		return (mTenderType == 0) ? "hyr.mobile.getTenderPosts"
				: (1 == mTenderType) ? "hyr.mobile.getProjectCooperations"
						: "hyr.mobile.getBackCapacities";
	}

	@Override
	public void onRefresh(int action) {
		// Ends any refresh in progress, then re-enters the refreshing state 100 ms later as a
		// pull-down, which reloads page 1 even after a pull-up. The action value is not used.
		mRefreshListView.post(new Runnable() {
			@Override
			public void run() {
				mRefreshListView.onRefreshComplete();
				mRefreshListView.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Mode BOTH is restored right after the call so that pull-up paging keeps
						// working.
						mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						mRefreshListView.setRefreshing();
						mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				}, 100);
			}
		});
	}

	/**
	 * 回调监听接口
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code counts; only RESULT_OK triggers the reload.
		if (resultCode == Activity.RESULT_OK) {
			onRefresh(ALL);
		}
	};
}
