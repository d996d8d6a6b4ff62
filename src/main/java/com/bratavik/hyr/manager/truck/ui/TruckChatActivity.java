/*
 * Shows one conversation between the logged-in organization and the one passed in the "orgcode"
 * extra. It reads paged history from the local database, then syncs from the server. Each database
 * load ends, when the network is up, with a handler message that fetches the server list, stores
 * it under the same conversation key and, on page 1, replaces the shown rows. Pulling down raises
 * page to load older rows, and a broadcast receiver resets page to 1 and reloads. Sent messages
 * are appended locally at once and posted as a personal or a group message depending on the length
 * of orgcode.
 */
package com.bratavik.hyr.manager.truck.ui;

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
import com.bratavik.hyr.manager.contact.entity.ChatMessage;
import com.bratavik.hyr.manager.contact.ui.ChatActivity;
import com.bratavik.hyr.manager.contact.ui.ContactDetailActivity;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.main.selector.SelectMainActivity;
import com.bratavik.hyr.manager.main.util.common.LogUtils;
import com.bratavik.hyr.manager.truck.adapter.ChatAdapter;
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

public class TruckChatActivity extends Activity implements View.OnClickListener {
	private TextView tvBack;// 返回查询
	private ImageButton ivOptional;// 添加车和车队
	private ImageButton ivContactDetail;// 联系人详情
	private PullToRefreshListView pullListView;// 聊天列表
	private EditText etChatContent;// 输入聊天内容
	private Button btSend;// 发送按钮
	/**
	 * The list given to ChatAdapter. Local sends are appended at the end, while older database
	 * pages are put in front by the double reverse in onPostExecute.
	 */
	private List<ChatMessage> messageList;// 聊天数据
	private Context mContext;
	private ChatAdapter adapter;
	private TextView tvShareCar;// 分享车辆信息
	private RelativeLayout rvMore;// 搜索模式——显示历史搜索记录、分享

	/**
	 * Reused for every send: each call overwrites the same keys in this one map before it is
	 * handed to DataSync.
	 */
	private Map<String, String> sendParams;
	private Map<String, String> sendMultipleParams;
	private Map<String, String> messageListParams;
	private DbUtils mDbUtils;
	/**
	 * Assigned by getBuilder before each load; the background query reads this field rather than
	 * the parameter passed to getDataFromDatabase.
	 */
	private WhereBuilder builder;// 查询条件

	private static final int REQUEST_CODE_DETAIL = 15;// 联系人详情
	private static final int RESULT_CODE_DELETE_RELATION = 1001;// 解除联系人
	private String orgcode;

	private String source;

	private final String ACTION_NAME = "com.bratavik.hyr.manager.main.ui.SMS_MESSAGE_NOTIFICATION";
	private final String ACTION_NOTICE_MESSAGE_COMING = "com.bratavik.hyr.manager.main.ui.SMS_MESSAGE_COMING";
	private final String ACTION_NOTICE_SHOW = "com.bratavik.hyr.manager.main.ui.SMS_MESSAGE_SHOW";

	/**
	 * 1-based page shared by the database query and the server request; pull-down raises it, and
	 * an incoming-message broadcast resets it to 1.
	 */
	private int page = 1;
	/**
	 * Rows per database page. The server request asks for pageSize + 10, so 20 rows with the
	 * default of 10.
	 */
	private int pageSize = 10;
	/**
	 * Read when the activity is constructed. Together with orgcode it forms the conversation key
	 * orgcode + myOrgCode, so "A1" and "B2" give "A1B2".
	 */
	private String myOrgCode = HyrApplication.getApplication().getLoginUser().getOrgcode();
	private InputMethodManager imm;// 软键盘管理器
	/**
	 * Set true in onCreate; onResume reloads orgcode and the database rows only while it is false.
	 */
	private boolean flag = false;

	/**
	 * The only message value truckchatHandler acts on; any other value is ignored.
	 */
	private static final int MSG_GET_NEW_MESSAGE = 0x000C;

	private String strContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		getWindow().setBackgroundDrawable(null);
		mContext = this;
		flag = true;
		// 获取上个界面传递的机构编码
		Intent intent = getIntent();
		orgcode = intent.getStringExtra("orgcode");
		source = intent.getStringExtra("source");
		messageList = new LinkedList<ChatMessage>();
		sendParams = new HashMap<String, String>();
		sendMultipleParams = new HashMap<String, String>();
		messageListParams = new HashMap<String, String>();
		// One database instance serves both the saving of server messages and the paged reads of
		// this conversation.
		mDbUtils = DbHelper.getDbUtils((short) 1);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Views must be found before initView wires the listeners and builds the adapter over
		// messageList.
		getView();
		initView();
		setView();

		// First load at page 1. Its completion also starts the server fetch when the device is
		// online.
		getDataFromDatabase(getBuilder());
		// 注册接收聊天信息的广播接收器
		IntentFilter messageFilter = new IntentFilter(ACTION_NOTICE_MESSAGE_COMING);
		registerReceiver(messageReceiver, messageFilter);

		Intent mIntent = new Intent(ACTION_NOTICE_SHOW);
		mIntent.putExtra("chat", "true");
		// Listeners of ACTION_NOTICE_SHOW learn through the "chat" extra that this screen is now
		// in front.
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
		MobclickAgent.onPageStart("TruckChat"); // 统计页面
		MobclickAgent.onResume(this);// 统计时长
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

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

		ivContactDetail.setVisibility(View.GONE);
		ivContactDetail.setOnClickListener(this);
		ivContactDetail.setBackgroundResource(R.drawable.chat_contact_detail);

		btSend.setOnClickListener(this);
		tvShareCar.setOnClickListener(this);
		rvMore.setVisibility(View.GONE);
		etChatContent.setOnClickListener(this);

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
				// Enables the send button only while the field holds at least one character, so
				// clearing it after a send disables it again.
				if (s.length() > 0) {
					btSend.setBackgroundResource(R.drawable.btn_style_one_normal);
					btSend.setEnabled(true);
				} else {
					btSend.setBackgroundResource(R.drawable.btn_pressed);
					btSend.setEnabled(false);
				}
			}
		});

		String adapterOrgcode = HyrApplication.getApplication().getLoginUser().getOrgcode();
		pullListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		adapter = new ChatAdapter(mContext, messageList, adapterOrgcode);
		pullListView.setAdapter(adapter);

		pullListView.setOnRefreshListener(new MyOnRefreshListener2());
		// NORMAL transcript mode scrolls to new rows only when the last row is already visible;
		// dispatchTouchEvent switches the mode on later touches.
		pullListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
	}

	private void setView() {
		ivOptional.setVisibility(View.GONE);
	}

	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

		public MyOnRefreshListener2() {
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Loads the next older page. With pageSize kept at 10, page 2 reads from offset 10 and
			// page 3 from offset 20.
			page++;
			pageSize = 10;
			getDataFromDatabase(getBuilder());
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.iv_more:
			// 进入联系人详情页面
			Intent intent = new Intent(mContext, ContactDetailActivity.class);
			if (orgcode != null) {
				intent.putExtra("orgcode", orgcode);
			}
			if (source != null) {
				intent.putExtra("source", source);
			}
				startActivityForResult(intent, REQUEST_CODE_DETAIL);
			break;
		case R.id.SearchListView:
			InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imManager.isActive()) {
				imManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			rvMore.setVisibility(View.GONE);
			break;
		case R.id.bt_chat_send:
			MobclickAgent.onEvent(mContext, "GarageMsgSend"); // 发消息
			String msg = etChatContent.getText().toString();
			if (!TextUtils.isEmpty(msg)) {
				boolean isConnected = NetWorkDetectionUtils
						.checkNetworkAvailable(mContext);
				if (isConnected) {
					// Clearing the field first also disables the send button through the
					// TextWatcher, which blocks a repeat tap on the same text.
					etChatContent.setText("");

					ChatMessage chatMessage = new ChatMessage();
					User user = HyrApplication.getApplication().getLoginUser();
					// Any exception while filling the fields is printed, and the partly filled
					// message is still added to the list below.
					try {
						if (DateFormat.is24HourFormat(HyrApplication
								.getApplication())) {
							SimpleDateFormat sDateFormat = new SimpleDateFormat(
									"yyyy-MM-dd  HH:mm:ss");
							String createTime = sDateFormat
									.format(new Date());
							chatMessage.setCreatetime(createTime);
						} else {
							SimpleDateFormat sDateFormat = new SimpleDateFormat(
									"yyyy-MM-dd  hh:mm:ss");
							String createTime = sDateFormat
									.format(new Date());
							chatMessage.setCreatetime(createTime
									+ getPeroidText());
						}
						chatMessage.setOrgcode(HyrApplication.getApplication()
								.getLoginUser().getOrgcode());
						chatMessage.setContents(msg);
						chatMessage.setCompany_type_name(CompanyTypeHelper
								.getCompanyType(user.getOrgan()
										.getCompany_type()));
						chatMessage.setName(user.getOrgan().getName());
						chatMessage.setCompany_type(user.getOrgan()
								.getCompany_type());
						chatMessage.setCreateuser_name(user.getRealname());
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The local copy appears and is scrolled to before the server answers. It is
					// not written to the database here.
					messageList.add(chatMessage);
					adapter.notifyDataSetChanged();
					pullListView.getRefreshableView().setSelection(
							messageList.size() - 1);
					// Codes shorter than 7 characters go out as a personal message with
					// follow_orgcode; longer ones go out as a group send with sendlist and
					// sendmode "0".
					if (orgcode.length() < 7) {
						// 个人消息
						sendMessage(getSendMessageParams(msg));
					} else {
						// 群消息
						sendMessageS(getSendMultipleMessageParams(msg));
					}
				} else {
					ToastUtils.show(mContext, R.string.tip_no_net);
				}
			} else {
				ToastUtils.show(mContext, "请输入信息");
			}
			break;
		case R.id.et_chat_content:
			// Moves the list to its end so the latest messages stay visible while typing.
			pullListView.getRefreshableView().setSelection(
					messageList.size());
			break;
		case R.id.tv_share_car:// 分享车辆资料
			// The static mode and title on SelectMainActivity are set before launching it for a
			// multi-truck pick; the chosen trucks come back in onActivityResult.
			SelectMainActivity.currMode = SelectMainActivity.MODE_MULTI_TRUCK;
			SelectMainActivity.currTitle = "选择车辆";
			Intent intentTruck = new Intent(mContext, SelectMainActivity.class);
			intentTruck.putExtra("follow_orgcode", HyrApplication
					.getApplication().getLoginUser().getOrgcode());
			startActivityForResult(intentTruck, ChatActivity.REQUEST_CODE_SHARE_TRUCK);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 获取输入框的位置
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {// 判断手势按下
			// Only the vertical band of the input field matters here; the x coordinate is never
			// compared.
			int[] xy = { 0, 0 };
			etChatContent.getLocationInWindow(xy);
			int top = xy[1];// 窗体控件距离Y轴的距离
			int bottom = top + etChatContent.getHeight();

			// A touch above or below the field hides the keyboard and stops auto-scroll, so the
			// list stays where the user is reading. A touch on the field makes the list follow the
			// bottom while the keyboard opens.
			if (ev.getY() < top || ev.getY() > bottom) {
				imm.hideSoftInputFromWindow(etChatContent.getWindowToken(), 0);
				pullListView.getRefreshableView().setTranscriptMode(
						ListView.TRANSCRIPT_MODE_DISABLED);
			} else {
				pullListView.getRefreshableView().setTranscriptMode(
						ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				adapter.notifyDataSetChanged();
			}
		}
		// The event is always passed on, so views still receive the touch after the keyboard
		// handling.
		return super.dispatchTouchEvent(ev);
	}

	private void sendMessage(Map<String, String> params) {
		new DataSync(mContext).sendMessage(params,
				new DataSync.DataSyncListener() {
					@Override
					public void onResponse(Object response) {
						// The response is cast to String. A body that is not JSON ends in the
						// catch and only prints the stack trace.
						Log.v("ChatActivity", (String) response);
						try {
							JSONObject jsonObject = new JSONObject(
									(String) response);
							// A refused send shows the server's reason.
							if (jsonObject.getInt("code") != 0) {
								ToastUtils.show(mContext, jsonObject.getString("message"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network failure the locally appended message stays in the list;
						// only a toast reports the error.
						ToastUtils.show(mContext, R.string.error_net_failed);
						error.printStackTrace();
					}
				});
	}

	private void sendMessageS(Map<String, String> params) {
		new DataSync(mContext).sendMessageS(params,
				new DataSync.DataSyncListener() {
					@Override
					public void onResponse(Object response) {
						Log.v("ChatActivity", (String) response);
						try {
							JSONObject jsonObject = new JSONObject(
									(String) response);
							// Same handling as sendMessage: code 0 means accepted and shows
							// nothing, and any other code toasts the server's message.
							if (jsonObject.getInt("code") != 0) {
								ToastUtils.show(mContext, jsonObject.getString("message"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.show(mContext, R.string.error_net_failed);
						error.printStackTrace();
					}
				});
	}

	private void getMessageList(Map<String, String> params) {

		new DataSync(mContext).getMessageList(params,
				new DataSync.DataSyncListener() {
					@Override
					public void onResponse(Object response) {
						Log.v("ChatActivity", (String) response);
						try {
							JSONObject jsonObject = new JSONObject(
									(String) response);
							// Only code 0 is processed. Any other code, or an error response,
							// leaves the list as the database load left it.
							int code = jsonObject.getInt("code");

							if (code == 0) {// 服务器返回json code[错误码=0]
								String result = jsonObject.getString("data");
								// An empty JSON array string skips both parsing and saving.
								if (!result.equals("[]")) {
									List<ChatMessage> list = new Gson()
											.fromJson(
													result,
													new TypeToken<List<ChatMessage>>() {
													}.getType());
									if (null != list && list.size() > 0) {
										for (ChatMessage messageItem : list) {
											// Stamping the conversation key makes these rows match
											// getBuilder's query, so later database pages include
											// them.
											messageItem.setConversation(orgcode
													+ myOrgCode);
										}
										try {
											// A save failure is printed, but the display update
											// below still runs.
											mDbUtils.saveOrUpdateAll(list);
										} catch (DbException e) {
											e.printStackTrace();
										}

										// Only page 1 replaces the shown rows; on deeper pages the
										// server rows are just saved. With the default request of
										// 20 rows, the first 10 are kept and then reversed before
										// display.
										if (list.size() > 0 && page == 1) {
											if (messageList.size() > 0) {
												messageList.clear();
											}
											if (list.size() >= 10) {
												messageList.addAll(list
														.subList(0, 10));
											} else {
												messageList.addAll(list
														.subList(0,
																list.size()));
											}
											Collections.reverse(messageList);
											adapter.notifyDataSetChanged();
										}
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

	private Map<String, String> getSendMessageParams(String msg) {
		sendParams.put("type", "1");
		sendParams.put("contents", msg);
		sendParams.put("follow_orgcode", orgcode);
		return sendParams;
	}

	private Map<String, String> getSendMultipleMessageParams(String msg) {
		sendMultipleParams.put("type", "1");
		sendMultipleParams.put("contents", msg);
		sendMultipleParams.put("sendlist", orgcode);
		sendMultipleParams.put("sendmode", "0");
		return sendMultipleParams;
	}

	private WhereBuilder getBuilder() {
		builder = WhereBuilder.b();
		builder.expr("conversation", "=", orgcode + myOrgCode);
		return builder;
	}

	private Map<String, String> getMessageListParams() {
		messageListParams.put("from_orgcode", orgcode);
		messageListParams.put("pageNo", String.valueOf(page));
		// With pageSize 10 this asks the server for 20 rows, twice the database page.
		int pageSizeInternet = pageSize + 10;
		messageListParams.put("pageSize", String.valueOf(pageSizeInternet));
		return messageListParams;
	}

	@Override
	public void finish() {
		// A second call has already released the receiver.
		if (isFinishing()) {
			return;
		}
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		super.finish();

		// Tells listeners that the chat is no longer showing, pairing the "true" broadcast in
		// onCreate. The receiver registered in onCreate is released here, or in onDestroy when
		// the activity goes without finish().
		Intent mIntent = new Intent(ACTION_NOTICE_SHOW);
		mIntent.putExtra("chat", "false");
		sendBroadcast(mIntent);
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!isFinishing()) {
			unregisterReceiver(messageReceiver);
		}
	}

	private void getDataFromDatabase(final WhereBuilder builer) {
		new AsyncTask<Void, Void, List<ChatMessage>>() {
			@Override
			protected List<ChatMessage> doInBackground(Void... params) {
				List<ChatMessage> list = null;

				// Skips the rows of earlier pages: page 1 starts at 0, and page 3 starts at 20
				// with pageSize 10.
				int offset = (page - 1) * (pageSize);
				Selector selector = null;
				// An unset or empty builder falls back to an unfiltered query over every stored
				// message.
				if (builder == null || TextUtils.isEmpty(builder.toString())) {
					selector = Selector.from(ChatMessage.class)
							.limit(pageSize).offset(offset)
							.orderBy("createtime", true);
				} else {
					selector = Selector.from(ChatMessage.class)
							.where(builder).limit(pageSize).offset(offset)
							.orderBy("createtime", true);
				}

				try {
					// A database error leaves list null, which onPostExecute treats the same as no
					// rows.
					list = mDbUtils.findAll(selector);
					LogUtils.e("getDataFromDatabase" + list);
				} catch (DbException e) {
					e.printStackTrace();
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<ChatMessage> result) {
				// The pull-to-refresh indicator stops even when nothing was found.
				pullListView.onRefreshComplete();
				if (result != null && result.size() > 0) {
					if (page == 1) {
						messageList.clear();
					}
					// Worked through with shown [a,b,c] and result [x,y]: reversing gives [c,b,a],
					// appending gives [c,b,a,x,y], and reversing again gives [y,x,a,b,c]. The new
					// page ends up in front in flipped order.
					Collections.reverse(messageList);
					messageList.addAll(result);
					Collections.reverse(messageList);

					adapter.notifyDataSetChanged();
					// Selects the last of the newly added front rows: with 10 new rows it selects
					// index 9, near the join with the rows already shown.
					pullListView.getRefreshableView().setSelection(
							result.size() - 1);
				}
				// The server fetch follows every database load while online, pull-down pages and
				// broadcast reloads included.
				if(NetWorkDetectionUtils.checkNetworkAvailable(mContext)){
					truckchatHandler.sendEmptyMessage(MSG_GET_NEW_MESSAGE);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Created with the activity on the main thread, so getMessageList is started from there.
	 */
	Handler truckchatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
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

	BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 有新消息时从第一页重新加载数据库里的聊天记录
			page = 1;
			getDataFromDatabase(getBuilder());
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ChatActivity.REQUEST_CODE_SHARE_TRUCK:
			if (resultCode == RESULT_OK) {
				// The picked trucks are sent into this same conversation through ChatActivity's
				// shared helper.
				ChatActivity.shareTrucks(mContext, orgcode, data);
			}
			break;
		case REQUEST_CODE_DETAIL:
			switch (resultCode) {
			case RESULT_CODE_DELETE_RELATION:
				// 删除关系，页面直接finish
				finish();
				break;
			}
			break;
		}
	}

	private CharSequence getPeroidText() {
		Calendar time = Calendar.getInstance();
		Date date = time.getTime();
		// Date.getHours gives the local hour from 0 to 23; hour 12 and later count as PM.
		return (date.getHours() >= 12) ? "PM" : "AM";
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TruckChat"); // 统计页面
		MobclickAgent.onPause(this);// 统计时长
	}
}
