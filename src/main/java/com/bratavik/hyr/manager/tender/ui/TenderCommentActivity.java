/*
 * Shows one tender, cooperation or capacity record as a list header above its comments and lets
 * the user post a comment or a reply. The first pull-down loads the record and its cached comments
 * from the local database, then fetches page one from the server, which replaces the cache; later
 * pull-downs restart at page one and pull-ups fetch the next page. Tapping the header starts a
 * top-level comment, and tapping a comment starts a reply, with mRelyPosition carrying that choice
 * into the submit parameters. A successful post prepends the comment, bumps the record's count,
 * saves both locally and makes the activity return RESULT_OK.
 */
package com.bratavik.hyr.manager.tender.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.DisplayUtil;
import com.bratavik.hyr.manager.common.utils.RequestUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.util.common.LogUtils;
import com.bratavik.hyr.manager.tender.adapter.CapacityViewHolder;
import com.bratavik.hyr.manager.tender.adapter.TenderAdapter;
import com.bratavik.hyr.manager.tender.adapter.TenderViewHolder;
import com.bratavik.hyr.manager.tender.entity.BaseInfo;
import com.bratavik.hyr.manager.tender.entity.CapacityInfo;
import com.bratavik.hyr.manager.tender.entity.CommentInfo;
import com.bratavik.hyr.manager.tender.entity.CooperateInfo;
import com.bratavik.hyr.manager.tender.entity.TenderInfo;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TenderCommentActivity extends FragmentActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		CommentInputView.OnConfirmClickListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	
	/**
	 * Request keys for the paged comment query built in getListParams.
	 */
	private static final String PAGE_NUM = "pageNo";

	private static final String PAGE_SIZE = "pageSize";
	
	private static final String CONTENT = "content";

	private static final String PID = "parentid";
	
    private static final int CERTIFIED = 1;
	
    private TenderAdapter<CommentInfo> mAdapter;
    
	private String mForeignId;
	
    private PullToRefreshListView mCommentsListView;
	
    private CommentInputView mEmotionInput;
    
    /**
     * True until the first pull-down, which then reads the local database instead of going
     * straight to the server.
     */
    private boolean mFirstRefresh;
    
    private View mTenderLayout;
    
    private int mTenderType;
    
    /**
     * One map reused by every request; each builder clears it first, so building one request's
     * parameters discards the previous ones.
     */
    private Map<String, String> mParams;
    
    private List<CommentInfo> mComments;
    
    /**
     * Next server page to request, starting at 1; it advances only when a page returns at least
     * one comment.
     */
    private int mPageIndex = 1;
    
    private DisplayImageOptions mOptions;
    
    private DbUtils mDbUtils;
    
    private ProDialog mProDialog;
    
    /**
     * Filled on the AsyncTask's background thread; stays null if the record is not cached, and the
     * submit path uses it with mHolder.
     */
    private BaseInfo mTender;
    
    /**
     * Set after a successful post so that leaving the screen returns RESULT_OK.
     */
    private boolean mHasNewComments;
    
    /**
     * Index into mComments of the comment being answered; -1 means the next post is a top-level
     * comment.
     */
    private int mRelyPosition = -1;
    
    private TenderAdapter.ViewHolder mHolder;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tender_comment);
		
		// Must run before initView, because it sets mTenderType, which getViewResource uses to
		// choose the header layout.
		initTitleBar();
		
	    initView();
	    
	    // Runs last because it needs the list view from initView and starts the first refresh.
	    initData();
	}

	private void initTitleBar() {
		mTenderType = getIntent().getIntExtra("tender_type",
				BaseInfo.TENDER);
		
		final TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getTitleResource());
		
		final ImageView back = (ImageView) findViewById(R.id.left);
		back.setVisibility(View.VISIBLE);
		
		back.setOnClickListener(this);
	}
	
	private void initView() {
	    mCommentsListView = (PullToRefreshListView) findViewById(R.id.comments);
	    // The header is inflated without a parent and added before initData sets the adapter.
	    mTenderLayout = View.inflate(this, getViewResource(), null);
	    mCommentsListView.getRefreshableView().addHeaderView(mTenderLayout);
		
		mEmotionInput = (CommentInputView) findViewById(R.id.emotion_input);
		mEmotionInput.setOnConfirmClickListener(this);
		
		setStartLabel();
		setEndLabel();
	}
	
	private void initData() {
	    mFirstRefresh = true;
	    mHasNewComments = false;
		mDbUtils = DbHelper.getDbUtils((short) 1);
	    mOptions = DisplayUtil.builderDisplayImageOptions();
		// This id is both the record's gid and the fgid of its comments.
		mForeignId = getIntent().getStringExtra(CommentInfo.FOREIGN_ID);
		mParams = new HashMap<String, String>();
		mComments = new ArrayList<CommentInfo>();
		mAdapter = new TenderAdapter<CommentInfo>(this, BaseInfo.COMMENT);
		mCommentsListView.setAdapter(mAdapter);
		// The listener is registered before setRefreshing, so the refresh started next reaches
		// onPullDownToRefresh.
		mCommentsListView.setOnRefreshListener(this);
		mCommentsListView.setRefreshing();
		mCommentsListView.setOnItemClickListener(this);
		mCommentsListView.getRefreshableView().setOnScrollListener(this);
	}
	
	public void loadDataFromDb() {
		// mTender is written in doInBackground and read in onPostExecute, which runs on the main
		// thread after the background work finishes.
		new AsyncTask<Void, Void, List<CommentInfo>>() {

			@Override
			protected List<CommentInfo> doInBackground(Void... params) {
				List<CommentInfo> comments = null;
				
				try {
					// Looks up the record whose id equals mForeignId in the table for the current
					// type; with an empty id getBuilder adds no condition.
					Selector selector = Selector.from(getClassType()).
							where(getBuilder(BaseInfo.ID));
					
					mTender = mDbUtils.findFirst(selector);
					
					// Comments are read only when the record itself is cached.
					if (mTender != null) {
						selector = Selector.from(CommentInfo.class).
								where(getBuilder(CommentInfo.FOREIGN_ID)).
								orderBy(CommentInfo.ORDER, true);
						
						comments = mDbUtils.findAll(selector);
					}
				} catch (DbException e) {
					LogUtils.e(e.getMessage());
				}
				
				return comments;
			}

			@Override
			protected void onPostExecute(List<CommentInfo> result) {
				// Without a cached record no server fetch is made: the refresh simply ends with an
				// error toast.
				if (mTender != null) {
					initHeaderView(mTender);
					
					if (result != null) {
						mComments.clear();
						mComments.addAll(result);
						// false keeps the refresh indicator running, because the server fetch
						// started below is still pending.
						notifyListView(false);
					}
					
					loadDataFromService();
				} else {
					mCommentsListView.onRefreshComplete();
					ToastUtils.show(getApplication(), R.string.error_net_failed);
				}
			}
			
		}.execute();
	}
	
	private void loadDataFromService() {
        Response.Listener<String> listener = new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				// Ends the refresh indicator before parsing, so it stops whatever the response
				// holds.
				mCommentsListView.onRefreshComplete();
				
				try {
					final JSONObject object = new JSONObject(response);
					final int code = object.getInt("code");
					
					if (code == 0) {
		                // Expects code 0 and the comment list as JSON text under data.result.
		                final String result = object.getJSONObject("data").getString("result");
						final List<CommentInfo> comments = new Gson().fromJson(result,
								new TypeToken<List<CommentInfo>>() {
								}.getType());
						
						if (comments != null) {
							// Page one replaces both the in-memory list and the cache; deleteAll
							// clears the whole comment table, not only this record's rows, and
							// only page one is written back.
							if (mPageIndex == 1) {
								mComments.clear();
								mDbUtils.deleteAll(CommentInfo.class);
								mDbUtils.saveOrUpdateAll(comments);
							}
							
							// An empty page leaves mPageIndex unchanged; e.g. after pages 1 and 2
							// it is 3, and an empty reply keeps it at 3 for the next pull-up.
							if (comments.size() > 0) {
								mComments.addAll(comments);
								mPageIndex++;
							}
							
							notifyListView(true);
						}
					} else {
						ToastUtils.show(getApplication(), object.getString("message"));
					}
				} catch (Exception e) {
					LogUtils.e(e.getMessage());
				}
			}
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				mCommentsListView.onRefreshComplete();
				ToastUtils.show(getApplication(), R.string.error_net_failed);
			}
        	
        };
		
        RequestUtils.createRequest(this, getListParams(),
				"hyr.mobile.getComments", listener, errorListener);
	}
	
	public void notifyListView(boolean refresh) {
		// true also ends the pull-to-refresh indicator; the database path passes false.
		if (refresh) {
			mCommentsListView.onRefreshComplete();
		}
		
		mAdapter.notifyDataSetChanged(mComments);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.left:
        	// The title-bar back button sets the same result as onBackPressed.
        	if (mHasNewComments) {
        		setResult(RESULT_OK);
        	}
        	
    		finish();
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the refresh header, 1 the tender header, comments start at 2
		if (position > 0) {
			// Header tap: clear any reply target and prompt for a top-level comment.
			if (position == 1) {
				mRelyPosition = -1;
				mEmotionInput.showSoftInput();
				mEmotionInput.resetInput(R.string.comment);
			} else {
				// Converts the list position to a comment index, e.g. position 5 gives mComments
				// index 3.
				mRelyPosition = position - 2;
				String userName = mComments.get(mRelyPosition).getCreateUserName();
				mEmotionInput.resetInput(getString(R.string.reply) + userName);
				mEmotionInput.showSoftInput();
				scrollToItem(position);
			}
		}
	}

	@Override
	public void onConfirm(String content) {
		// Checks the network first; empty text is dropped with no message.
		if (NetWorkDetectionUtils.checkNetworkAvailable(this)) {
			if (!TextUtils.isEmpty(content)) {
				mEmotionInput.hideSoftInput();
				
				// The progress dialog is created on first use and reused for later posts.
				if (mProDialog == null) {
					mProDialog = new ProDialog(this, getString(R.string.committing));
				}
				
				mProDialog.show();
				
				submitComment(content);
			}
		} else {
			ToastUtils.show(this, R.string.tip_no_net);
		}
	}
	
	private void submitComment(String content) {
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mProDialog.dismiss();
				// Also ends any refresh still shown, since a pull may have been started while
				// posting.
				mCommentsListView.onRefreshComplete();
				
				try {
					final JSONObject object = new JSONObject(response);
					final int code = object.getInt("code");
					
					if (code == 0) {
						mHasNewComments = true;
						mEmotionInput.resetInput(R.string.comment);
						// Clears the reply target so the next post is top-level unless another
						// comment is tapped.
						mRelyPosition = -1;
						
						final String result = object.getString("data");
						final CommentInfo commentInfo = new Gson().fromJson(
								result, new TypeToken<CommentInfo>() {
								}.getType());
						
						// Inserted at index 0 so the new comment appears first.
						mComments.add(0, commentInfo);
						notifyListView(true);
						
						// The header is redrawn through the holder built in initHeaderView, using
						// the same -1 argument.
						mTender.setCommentsCount(mTender.getCommentsCount() + 1);
						mHolder.initData(mTender, -1);
						
						// Both are saved so the next database load shows the new count and
						// comment.
						mDbUtils.saveOrUpdate(mTender);
						mDbUtils.saveOrUpdate(commentInfo);
						
						MobclickAgent.onEvent(TenderCommentActivity.this, "TenderComment");
					} else {
						ToastUtils.show(getApplication(), object.getString("message"));
					}
				} catch (Exception e) {
					LogUtils.e(e.getMessage());
				}
			}
			
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mProDialog.dismiss();
				mCommentsListView.onRefreshComplete();
				error.printStackTrace();
				ToastUtils.show(getApplication(), R.string.error_net_failed);
			}
			
		};
		
		RequestUtils.createRequest(this, getParams(content),
				"hyr.mobile.createComment", listener, errorListener);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The first pull-down goes to the database, which then chains to the server; later ones
        // restart at page one.
        if (mFirstRefresh) {
        	mFirstRefresh = false;
        	loadDataFromDb();
        } else {
    		mPageIndex = 1;
        	loadDataFromService();
        }
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up keeps the current mPageIndex, so it asks for the page after the last non-empty
		// one.
		loadDataFromService();
	}
	
	@Override
	public void onBackPressed() {
    	if (mHasNewComments) {
    		setResult(RESULT_OK);
    	}
		
		super.onBackPressed();
	}
	
	private void initHeaderView(BaseInfo data) {
		// CAPACITY uses CapacityViewHolder; every other type uses TenderViewHolder with the image
		// options from initData.
		if (BaseInfo.CAPACITY == mTenderType) {
			mHolder = new CapacityViewHolder(mTenderLayout);
		} else {
			mHolder = new TenderViewHolder(mTenderLayout, mOptions);
		}
		
		mTenderLayout.setVisibility(View.VISIBLE);
		mHolder.initData(data, -1);
	}
	
	private int getTitleResource() {
		// Capacity is the fallback: only TENDER and COOPERATE change it, so CAPACITY and any other
		// value give the capacity title.
		int resId = R.string.capacity;
		
		if (mTenderType == BaseInfo.TENDER) {
			resId = R.string.tender;
		} else if (BaseInfo.COOPERATE == mTenderType) {
			resId = R.string.cooperation;
		} else if (BaseInfo.CAPACITY == mTenderType) {
			
		}
		
		return resId;
	}
	
	private int getViewResource() {
		return (BaseInfo.CAPACITY == mTenderType) ?
				R.layout.header_capacity_layout : R.layout.header_tender_layout;
	}
	
	private Class<?> getClassType() {
		// TENDER maps to TenderInfo, COOPERATE to CooperateInfo, and any other value to
		// CapacityInfo.
		return (mTenderType == BaseInfo.TENDER) ? TenderInfo.class
				: ((BaseInfo.COOPERATE == mTenderType) ? CooperateInfo.class
						: CapacityInfo.class);
	}
	
	private WhereBuilder getBuilder(String column) {
		WhereBuilder builder = WhereBuilder.b();
		
		// With no id the builder stays empty and no condition is added. E.g. id a'b becomes
		// fgid='a''b'.
		if (!TextUtils.isEmpty(mForeignId)) {
			// Double single quotes so the id stays inside the SQL string literal
			builder.expr(column + "=" + '\'' + mForeignId.replace("'", "''") + '\'');
		}
		
		return builder;
	}
	
	private Map<String, String> getListParams() {
		mParams.clear();
		mParams.put(CommentInfo.FOREIGN_ID, mForeignId);
		mParams.put(PAGE_NUM, Integer.toString(mPageIndex));
		// Fixed page size of 10; pageNo comes from mPageIndex.
		mParams.put(PAGE_SIZE, "10");
		return mParams;
	}
	
	private Map<String, String> getParams(String content) {
		mParams.clear();
		mParams.put(CommentInfo.FOREIGN_ID, mForeignId);
		mParams.put(CONTENT, content);
		
		// The reply index is read at submit time, so it points into mComments as it stands then.
		if (mRelyPosition >= 0) {
			mParams.put(PID, mComments.get(mRelyPosition).getGId());
		}
		
		return mParams;
	}
	
	private void setStartLabel() {
		// (true, false) addresses the pull-down labels; setEndLabel uses (false, true) for the
		// pull-up labels.
		ILoadingLayout startLabels = mCommentsListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.pull_to_refresh));
		startLabels.setReleaseLabel(getString(R.string.release_to_refresh));
		startLabels.setRefreshingLabel(getString(R.string.is_refreshing));
	}

	private void setEndLabel() {
		ILoadingLayout endLabels = mCommentsListView.getLoadingLayoutProxy(
				false, true);
		endLabels.setPullLabel(getString(R.string.pull_to_load_more));
		endLabels.setReleaseLabel(getString(R.string.release_to_load_more));
		endLabels.setRefreshingLabel(getString(R.string.is_loading_more));
	}
	
	private void scrollToItem(final int position) {
		// After a 200 ms delay, selects the row one position before the tapped one.
		mCommentsListView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mCommentsListView.getRefreshableView().setSelection(position - 1);
			}
			
		}, 200);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Analytics page tracking; onPause ends the same page name.
	    MobclickAgent.onPageStart("TenderComment");
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	    MobclickAgent.onPageEnd("TenderComment");
	    MobclickAgent.onPause(this);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Hides the keyboard as soon as the user starts dragging the list.
		if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
			mEmotionInput.hideSoftInput();
		}
	}
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
}
