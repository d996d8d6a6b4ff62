/*
 * Shows a chat with one other organization: messages are read page by page from the local
 * database, refreshed from the server, and a sent message is shown at once before the server
 * replies. Every database load posts a handler message that fetches the newest page over the
 * network and saves it under the same conversation key. Pulling down loads older pages, and an
 * incoming-message broadcast resets to the first page. The application's static isCop flag gates
 * sending: it is set on create and cleared when a send reply has code 2. Finish announces that the
 * chat is closed and releases the receiver.
 */
package com.bratavik.hyr.manager.contact.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.contact.adapter.ChatAdapter;
import com.bratavik.hyr.manager.contact.entity.ChatMessage;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.main.selector.SelectMainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatActivity extends Activity implements View.OnClickListener {

	private TextView tvBack, tvShareCar;
	private ImageButton ivOptional, ivContactDetail;
	private EditText etChatContent;
	private Button btSend;
	private RelativeLayout rvMore;
	private ChatAdapter adapter;
	/**
	 * Kept with the newest message at the end, which is where a sent message is appended and where
	 * the list scrolls after a send.
	 */
	private List<ChatMessage> messageList;
	private Map<String, String> sendParams;
	private DbUtils mDbUtils;
	private static final int MSG_GET_NEW_MESSAGE = 11;
	private Map<String, String> messageListParams;
	private String orgcode;
	private InputMethodManager imm;

	private static final int RESULT_CODE_DELETE_RELATION = 1001;
	private final String ACTION_NAME = "com.bratavik.hyr.manager.main.ui.SMS_MESSAGE_NOTIFICATION";
	private final String ACTION_NOTICE_SHOW = "com.bratavik.hyr.manager.main.ui.SMS_MESSAGE_SHOW";
	private final String ACTION_NOTICE_MESSAGE_COMING = "com.bratavik.hyr.manager.main.ui.SMS_MESSAGE_COMING";
	/**
	 * page is the 1-based database page, so the offset is (page - 1) * pageSize: page 3 with
	 * pageSize 10 reads rows from offset 20.
	 */
	private int page = 1, pageSize = 10;
	private String source, strContent;
	private WhereBuilder builder;
	private Context mContext;
	/**
	 * Read from the logged-in user when the activity is constructed; joined after orgcode to form
	 * the conversation key that tags stored messages and filters database reads.
	 */
	private String myOrgCode = HyrApplication.getApplication()
			.getLoginUser().getOrgcode();
	private PullToRefreshListView pullListView;
	private boolean flag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// 去掉窗口背景
		getWindow().setBackgroundDrawable(null);
		mContext = this;
		flag = true;
		Intent intent = getIntent();
		orgcode = intent.getStringExtra("orgcode");
		source = intent.getStringExtra("source");
		messageList = new LinkedList<ChatMessage>();
		sendParams = new HashMap<String, String>();
		messageListParams = new HashMap<String, String>();
		mDbUtils = DbHelper.getDbUtils((short) 1);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		getView();
		initView();
		setView();
        //从数据库拿到数据
        getDataFromDatabase(getBuilder());

		// Registered here and unregistered in finish(), or in onDestroy() when the activity
		// goes without finish().
		IntentFilter messageFilter = new IntentFilter(ACTION_NOTICE_MESSAGE_COMING);
		registerReceiver(messageReceiver, messageFilter);
		// Tells listeners that the chat screen is showing; finish() sends the same action with
		// "false".
		Intent mIntent = new Intent(ACTION_NOTICE_SHOW);
		mIntent.putExtra("chat", "true");
		// Sending stays allowed from here until a send reply with code 2 clears this flag.
		HyrApplication.isCop = true;
		sendBroadcast(mIntent);
	}

	@Override
	protected void onResume() {
		if (!flag) {
			orgcode = getIntent().getStringExtra("orgcode");
			myOrgCode = HyrApplication.getApplication().getLoginUser().getOrgcode();
			getDataFromDatabase(getBuilder());
		}
		super.onResume();
		MobclickAgent.onPageStart("Chat");
		MobclickAgent.onResume(this);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	};

	@SuppressLint("WrongViewCast")
	private void getView() {
		tvBack = (TextView) findViewById(R.id.tv_back);
		ivOptional = (ImageButton) findViewById(R.id.iv_optional);
		ivContactDetail = (ImageButton) findViewById(R.id.iv_more);
		etChatContent = (EditText) findViewById(R.id.et_chat_content);
		btSend = (Button) findViewById(R.id.bt_chat_send);
		tvShareCar = (TextView) findViewById(R.id.tv_share_car);
		rvMore = (RelativeLayout) findViewById(R.id.rv_more);
		pullListView = (PullToRefreshListView) findViewById(R.id.SearchListView);
	}

	private void initView() {
		tvBack.setOnClickListener(this);
		tvBack.setText(getResources().getString(R.string.chat_detail));
		ivContactDetail.setOnClickListener(this);
		ivContactDetail.setBackgroundResource(R.drawable.chat_contact_detail);
		btSend.setOnClickListener(this);
		tvShareCar.setOnClickListener(this);
		rvMore.setVisibility(View.GONE);

		// Keeps the send button disabled while the box is empty; the empty check in onClick is a
		// second guard.
		etChatContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					btSend.setBackgroundResource(R.drawable.btn_style_one_normal);
					btSend.setEnabled(true);
				} else {
					btSend.setBackgroundResource(R.drawable.btn_pressed);
					btSend.setEnabled(false);
				}
			}
		});
		// 只允许下拉加载更早的消息
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		adapter = new ChatAdapter(mContext, messageList,orgcode);
		pullListView.setAdapter(adapter);
		pullListView.setOnRefreshListener(new MyOnRefreshListener2());
		// In NORMAL transcript mode the list scrolls to the newest row on a data change only if it
		// is already at the bottom.
		pullListView
				.getRefreshableView().setTranscriptMode(
						ListView.TRANSCRIPT_MODE_NORMAL);
	}

	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

		public MyOnRefreshListener2() {
		}

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// Each pull advances one page and reads the next older block from the database;
			// onPostExecute puts it ahead of the rows already shown.
			page++;
			pageSize = 10;
			getDataFromDatabase(getBuilder());
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

		}
	}

	private void setView() {
		ivOptional.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.iv_more:
			Intent intent = new Intent(mContext, ContactDetailActivity.class);
			if (orgcode != null) {
				intent.putExtra("orgcode", orgcode);
			}
			if (source != null) {
				intent.putExtra("source", source);
			}
			startActivityForResult(intent, REQUEST_CODE_DETAIL);
			break;
		// When the list view is the clicked view, the keyboard and the more panel are hidden.
		case R.id.SearchListView:
			// 隐藏软键盘
			InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imManager.isActive()) {
				imManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			rvMore.setVisibility(View.GONE);
			break;
		case R.id.bt_chat_send:
			MobclickAgent.onEvent(mContext, "ContactSendMsg");
			// The message is added to the list and shown before the server answers; a failed send
			// only shows a toast and leaves the local copy in place.
			String msg = etChatContent.getText().toString();
			if (!TextUtils.isEmpty(msg)) {
				if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
					etChatContent.setText("");
					// Once a reply with code 2 has cleared isCop, sending is refused with a toast
					// and nothing is appended.
					if (HyrApplication.isCop) {
						ChatMessage chatMessage = new ChatMessage();
						User user = HyrApplication.getApplication()
								.getLoginUser();
						try {
							// The 24-hour branch uses HH; the 12-hour branch uses hh and
							// appends AM or PM from getPeroidText().
							chatMessage
									.setCreatetime(DateFormat
											.is24HourFormat(HyrApplication
													.getApplication()) ? new SimpleDateFormat(
											"yyyy-MM-dd  HH:mm:ss")
											.format(new Date())
											: new SimpleDateFormat(
													"yyyy-MM-dd  hh:mm:ss")
													.format(new Date())
													+ getPeroidText());
							chatMessage.setOrgcode(HyrApplication
									.getApplication().getLoginUser()
									.getOrgcode());
							chatMessage.setContents(msg);
							chatMessage.setCompany_type_name(CompanyTypeHelper.getCompanyType(user.getOrgan().getCompany_type()));
							chatMessage.setName(user.getOrgan().getName());
							chatMessage.setCompany_type(user.getOrgan().getCompany_type());
							chatMessage.setCreateuser_name(user.getRealname());
							
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// Any field that failed to fill in the try block stays unset; the message
						// is still appended.
						messageList.add(chatMessage);
						if (messageList.size() > 0) {
							adapter.notifyDataSetChanged();
						}
						// Scrolls to the message just added at the last index.
						pullListView.getRefreshableView().setSelection(messageList.size() - 1);
						sendMessage(getSendMessageParams(msg));
					} else {
						ToastUtils.show(mContext, "对方已取消合作");
					}
				} else {
					ToastUtils.show(mContext, R.string.tip_no_net);
				}
			} else {
				ToastUtils.show(mContext, "请输入信息");
			}
			break;
		case R.id.tv_share_car:
			SelectMainActivity.currMode = SelectMainActivity.MODE_MULTI_TRUCK;
			SelectMainActivity.currTitle = "选择车辆";
			Intent intentTruck = new Intent(mContext, SelectMainActivity.class);
			intentTruck.putExtra("follow_orgcode", HyrApplication
					.getApplication().getLoginUser().getOrgcode());
			startActivityForResult(intentTruck, REQUEST_CODE_SHARE_TRUCK);
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down, a touch above or below the input box hides the keyboard and stops
		// auto-scroll. A touch within its height turns on always-scroll, so the newest row stays
		// in view while the keyboard opens. Only y is compared, so a touch beside the box at the
		// same height counts as inside.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 获得文本编辑框的坐标
			int[] xy = new int[] { 0, 0 };
			etChatContent.getLocationInWindow(xy);
			int top = xy[1];
			int bottom = top + etChatContent.getHeight();
			if ((ev.getY() < top) || (ev.getY() > bottom)) {
				imm.hideSoftInputFromWindow(etChatContent.getWindowToken(), 0);
				pullListView
						.getRefreshableView().setTranscriptMode(
								ListView.TRANSCRIPT_MODE_DISABLED);
			} else {
				pullListView
				.getRefreshableView().setTranscriptMode(
						ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				if(messageList.size() > 0){
					adapter.notifyDataSetChanged();
				}
				
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The response is parsed as JSON text with an integer code. Code 2 shows the server's message
	 * and clears isCop, so later sends are refused locally.
	 */
	private void sendMessage(Map<String, String> params) {
		new DataSync(mContext).sendMessage(params,
				new DataSync.DataSyncListener() {
					@Override
					public void onResponse(Object response) {
						Log.v("ChatActivity", (String) response);
						try {
							JSONObject jsonObject = new JSONObject(
									(String) response);
							int code = jsonObject.getInt("code");
							if (code == 2) {
								String message = jsonObject.getString("message");
								ToastUtils.show(mContext, message);
								HyrApplication.isCop = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.show(mContext,
								R.string.error_net_failed);
						error.printStackTrace();
					}
				});
	}

	/**
	 * Fetches the server's latest page, tags each item with the conversation key and saves or
	 * updates it, so later database reads find it.
	 */
	private void getMessageList(final Map<String, String> params) {
		new DataSync(mContext).getMessageList(params,
				new DataSync.DataSyncListener() {
					@Override
					public void onResponse(Object response) {
						Log.v("ChatActivity", (String) response);
						try {
							JSONObject jsonObject = new JSONObject(
									(String) response);
							int code = jsonObject.getInt("code");
							// A non-zero code, or data that is exactly "[]", returns before
							// parsing and leaves both the database and the list unchanged.
							if (code != 0) {
								return;
							}

							String result = jsonObject.getString("data");

							if (result.equals("[]")) {
								return;
							}

							List<ChatMessage> list = new Gson()
									.fromJson(
											result,
											new TypeToken<List<ChatMessage>>() {
											}.getType());
							if (list != null && list.size() > 0) {
								for (ChatMessage messageItem : list) {
									messageItem.setConversation(orgcode+myOrgCode);
								}
								try {
									mDbUtils.saveOrUpdateAll(list);
								} catch (DbException e) {
									e.printStackTrace();
								}
								// The network result replaces the shown list only on page 1. With
								// 15 items, the first 10 are kept and then reversed, so the item
								// the server listed first ends up last. On later pages the rows
								// are only stored.
								if (list.size() > 0 && page == 1) {
									if (messageList.size() > 0) {
										messageList.clear();
									}
									if (list.size() >= 10) {
										messageList.addAll(list.subList(0, 10));
									} else {
										messageList.addAll(list.subList(0, list.size()));
									}
									Collections.reverse(messageList);
									adapter.notifyDataSetChanged();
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
	 * One map is reused for the whole activity; each call overwrites the same three keys.
	 */
	private Map<String, String> getSendMessageParams(String msg) {
		sendParams.put("type", "1");
		sendParams.put("contents", msg);
		sendParams.put("follow_orgcode", orgcode);
		return sendParams;
	}

	/**
	 * The server is asked for pageSize + 10 rows, so pageSize 10 sends "20", while page 1 keeps
	 * only 10 on screen.
	 */
	private Map<String, String> getMessageListParams() {
		messageListParams.put("from_orgcode", orgcode);
		messageListParams.put("pageNo", String.valueOf(page));
		messageListParams.put("pageSize", String.valueOf(pageSize+10));
		return messageListParams;
	}

	/**
	 * On an incoming-message broadcast, reloads the first page from the database, and that load
	 * then triggers the network fetch.
	 */
	BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			page = 1;
			getDataFromDatabase(getBuilder());
		}
	};

	@Override
	public void finish() {
		// A second call (a double tap, or back while a delete result also finishes) has
		// already unregistered the receiver.
		if (isFinishing()) {
			return;
		}
		super.finish();
		Intent mIntent = new Intent(ACTION_NOTICE_SHOW);
		mIntent.putExtra("chat", "false");
		sendBroadcast(mIntent);
		// This runs on every exit path, including back, the back label and the delete result.
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroyed without finish() (e.g. a rotation), the receiver is released here.
		if (!isFinishing()) {
			unregisterReceiver(messageReceiver);
		}
	}

	// 消息界面管理
	private Handler contchatHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_GET_NEW_MESSAGE:
				getMessageList(getMessageListParams());
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Rebuilds the shared builder field on each call. The key is the two org codes joined, so "A1"
	 * and "B2" give "A1B2".
	 */
	private WhereBuilder getBuilder() {
		builder = WhereBuilder.b();
		builder.expr("conversation", "=", orgcode + myOrgCode);
		return builder;
	}
	/**
	 * 从数据库中读取消息
	 */
	private void getDataFromDatabase(final WhereBuilder builer){
		// The query runs off the main thread; the list and adapter are changed only in
		// onPostExecute, on the main thread.
		new AsyncTask<Void, Void, List<ChatMessage>>() {

			 protected List<ChatMessage> doInBackground(Void... params) {
				 
				    Selector selector;
					int offset = (page -1)*pageSize;
					// Without a usable condition the query is not limited to this conversation.
					if(builder == null || TextUtils.isEmpty(builder.toString())) {
						selector = Selector.from(ChatMessage.class)
								.limit(pageSize).offset(offset)
								.orderBy("createtime", true);
					} else {
						selector = Selector.from(ChatMessage.class)
								.where(builder).limit(pageSize).offset(offset)
								.orderBy("createtime", true);
					}
					List<ChatMessage> list = null;
					try {
						//获取查询数据
						list = mDbUtils.findAll(selector);
					} catch (DbException e) {
						e.printStackTrace();
					}
				return list;
			};
			 
			 protected void onPostExecute(List<ChatMessage> result) {
				 // Ends the pull-to-refresh spinner even when nothing was read.
				 pullListView.onRefreshComplete();
					if(null !=result && result.size() >0) {
						if(page == 1) {
							messageList.clear();
						}
						// The reverse, append, reverse steps put the new page ahead of the shown
						// rows, in the reverse of query order. Shown [c, d] with result [b, a]
						// gives [d, c], then [d, c, b, a], then [a, b, c, d].
						Collections.reverse(messageList);
						messageList.addAll(result);
						Collections.reverse(messageList);
						adapter.notifyDataSetChanged();
						// Lands at the last row of the added block, just above the rows that were
						// already shown.
						pullListView.getRefreshableView().setSelection(result.size() -1);
					}
					
					// The server fetch follows every load, including an empty one, whenever the
					// network is up.
					if(NetWorkDetectionUtils.checkNetworkAvailable(mContext)){
						contchatHandler.sendEmptyMessage(MSG_GET_NEW_MESSAGE);
					}
				super.onPostExecute(result);
			};
		}.execute();
	}

	@Override
	public void onBackPressed() {
		finish();
	};

	private static final int REQUEST_CODE_DETAIL = 15;
	public static final int REQUEST_CODE_SHARE_TRUCK = 16;

	/** 共享车辆：选中的车辆（carsid）以选择共享发给该公司，同人脉详情的选择共享 */
	public static void shareTrucks(final Context context, String orgcode, Intent data) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("follow_orgcode", orgcode);
		map.put("teamShareType", "1");
		map.put("truckIds", TextUtils.join(",", data.getStringArrayListExtra("carsid")));
		new DataSync(context).toShareAllCar(map, new DataSync.DataSyncListener() {
			@Override
			public void onResponse(Object o) {
				try {
					JSONObject responseJson = new JSONObject((String) o);
					ToastUtils.show(context, responseJson.getInt("code") == 0
							? context.getString(R.string.share_select_sucess) : responseJson.getString("message"));
				} catch (Exception e) {
					ToastUtils.show(context, R.string.data_formatting_error);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.show(context, R.string.tip_no_net);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_SHARE_TRUCK:
			if (resultCode == RESULT_OK) {
				shareTrucks(mContext, orgcode, data);
			}
			break;
		case REQUEST_CODE_DETAIL:
			switch (resultCode) {
			case RESULT_OK:
				// When contact detail returns isdelete as true, this chat closes as well.
				if (data != null && data.getBooleanExtra("isdelete", false)) {
					finish();
				}
				break;
			}

			break;
		}
	}

	/**
	 * Uses the current hour: 12 through 23 give "PM" and 0 through 11 give "AM", so 13:05 gives
	 * "PM".
	 */
	private CharSequence getPeroidText() {
		Date currDate = Calendar.getInstance().getTime();
		return currDate.getHours() >= 12 ? "PM" : "AM";
	}
	
	@Override
	public void onPause() {
		// Ends the analytics page and session opened in onResume.
		super.onPause();  
		MobclickAgent.onPageEnd("Chat"); 
		MobclickAgent.onPause(this);  
	}
}
