/*
 * Shows one freight bid exchange, chosen by the "bid_id" extra, and lets the user act on it.
 * getExchange fetches the exchange through "hyr.mobile.exchangeShow" and parses it into mExchange,
 * plus an optional winning bid into bidInfo, then showPage builds the screen. An exchange of type
 * 1 gets the publisher layout, which shows the latest quote or the winner and can create a task.
 * Any other exchange gets the bidder layout, where an in-layout keypad fills the amount and
 * requestQuote submits it. initView must run before any load because the response callbacks write
 * to the views it binds, and mTimer holds the running countdown across reloads until onDestroy
 * cancels it.
 */
package com.bratavik.hyr.manager.bid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.view.BadgeView;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.bid.entity.BidInfo;
import com.bratavik.hyr.manager.bid.entity.Exchange;
import com.bratavik.hyr.manager.bid.entity.QuoteInfo;
import com.bratavik.hyr.manager.common.Urls;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.RequestUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.ui.MainActivity;
import com.bratavik.hyr.manager.task.ui.CreateTaskActivity;
import com.bratavik.hyr.manager.widget.CustomDialog;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for all its own buttons, so onClick dispatches on view id. The key
 * and history listeners are attached in initView. The others are attached only on the layout path
 * that uses them.
 */
public class BidDetailActivity extends Activity implements View.OnClickListener {

	private ImageView ivStatus;// 竞标订单状态
	private ImageView ivSponsorType;// 发起方性质Logo
	private TextView tvSponsorType;// 发起方性质
	private TextView tvSponsor;// 发起方
	private TextView tvFromCity;// 始发城市
	private TextView tvToCity;// 目的城市
	private TextView tvTrunk;// 车长要求
	private TextView tvCargo;// 货物信息
	private TextView tvCountdown;// 竞标倒计时
	private LinearLayout llDetailSendByThem;// 由他人发起的细览界面
	private LinearLayout llDetailSendByMe;// 由我发起的细览界面
	private LinearLayout llShowDetail;// 显示细览界面
	private LinearLayout llTempTange;// 温度范围
	private LinearLayout llBidKeyboard;// 竞价键盘界面
	private LinearLayout llBidWinner;// 中标信息界面
	private TextView tvStartCity;// 始发城市名称
	private TextView tvEndCity;// 到达城市名称
	private TextView tvLoadAddr;// 装货地点
	private TextView tvUnloadAddr;// 卸货地点
	private TextView tvTruckLengthTitle;// 车长要求标题
	private TextView tvTruckLength;// 车长
	private TextView tvCarriageType;// 车型
	private TextView tvTempRange;// 温度范围
	private TextView tvWeight;// 重量
	private TextView tvVolume;// 体积
	private TextView tvGoodsType;// 货物种类
	private TextView tvReceipt;// 回单要求
	private TextView tvContact;// 联系人
	private TextView tvDuring;// 预计时长
	private TextView tvRemark;// 备注
	private TextView tvLoadtime;// 装货时间

	private TextView tvNoQuote;// 无人出价
	private TextView tvLastPrice;// 最后一次出价
	private TextView tvPriceTime;// 最后一次出价的时间
	private TextView tvCarNo;// 车牌号
	private TextView tvCarAttrs;// 车辆属性
	private Button btnThumbnail;// 车辆类型缩略图

	private TextView tvBidder;// 中标人
	private TextView tvBidPrice;// 中标价
	private TextView tvBidTime;// 中标时间
	private TextView tvBidLogo;// 中标人标识
	private TextView tvShowTask;// 显示生成的任务链接

	private Button btnToBid;// 进入竞价界面按钮

	private Button btnKeyOne;// 键位1
	private Button btnKeyTwo;// 键位2
	private Button btnKeyThree;// 键位3
	private Button btnKeyFour;// 键位4
	private Button btnKeyFive;// 键位5
	private Button btnKeySix;// 键位6
	private Button btnKeySeven;// 键位7
	private Button btnKeyEight;// 键位8
	private Button btnKeyNine;// 键位9
	private Button btnKeyZero;// 键位0
	private Button btnKeyZeroZ;// 键位00
	private Button btnKeyDelete;// 键位删除
	private Button btnKeyBid;// 出价按钮

	private EditText etInputBid;// 输入竞价框

	private Context mContext;
	/**
	 * Null until the first successful exchangeShow response; each later successful load replaces
	 * it.
	 */
	private Exchange mExchange;
	/**
	 * Parsed from "winbidInfo" when the response carries it, then filled with route, area and
	 * timing fields copied from the exchange, so CreateTaskActivity gets them all in the one
	 * Parcelable.
	 */
	private BidInfo bidInfo = null;
	private Button btnTask;// 确认生成任务按钮

	/**
	 * Replaced by each getExchange or requestQuote call, and each request's callbacks dismiss it.
	 */
	private ProDialog mProDialog;
	private BadgeView bvCounter;

	private ImageView ivCall;// 创建界面拨打电话图标
	/**
	 * Holds whichever countdown is currently running, the minute-step one or the per-second one
	 * that replaces it, so a reload or onDestroy can cancel it.
	 */
	private CountDownTimer mTimer;// 正在走的倒计时

	/**
	 * Filled by getLastPrice from the latest quote and dialled by btnDial; it stays null when no
	 * quote has arrived.
	 */
	private String mPhone;// 报价人手机号
	private Button btnDial;// 拨打电话按钮

	private TextView tvShowHistory;// 出价历史记录按钮

	private TextView tvBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inverts input-method focusability so the soft keyboard does not attach to this window,
		// leaving the bid field to the keypad buttons in the layout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		setContentView(R.layout.activity_bid_detail);
		mContext = this;
		// 隐藏未取空图标
		MainActivity.imgShow_Bid = false;
		// 初始化控件
		initView();
		// Runs after initView because the response handlers and setupViews write into the views
		// bound there.
		getExchange();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 拨打电话
		case R.id.iv_bid_detail_call:
			// The mobile number wins, and tel is dialled only when phone is empty. For example,
			// phone "" and a non-empty tel dials tel, and both empty shows the toast instead.
			String phone = mExchange.getPhone();
			String tel = mExchange.getTel();
			if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(tel)) {
				ToastUtils.show(this, "竞价人未留下联系方式！");
			} else {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + (TextUtils.isEmpty(phone) ? tel : phone)));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		// 显示竞价界面按钮
		case R.id.btn_bid_detail_to_bid:
			// Hides the entry button and reveals the keypad, then scrolls the outer ScrollView to
			// its bottom so the keypad is in view.
			btnToBid.setVisibility(View.GONE);
			llBidKeyboard.setVisibility(View.VISIBLE);
			ScrollView sv = (ScrollView) findViewById(R.id.scroll_id);
			LinearLayout oi = (LinearLayout) findViewById(R.id.out_id);
			scrollToBottom(sv, oi);
			break;
		// Tapping the detail zone collapses the keypad. The entry button returns only under the
		// same condition setupReceiveViews used to show it: time left and status below 5.
		case R.id.ll_bid_detail_show_zone:
			llBidKeyboard.setVisibility(View.GONE);
			if (mExchange.getRemaining_seconds() > 0 && mExchange.getStatus() < 5) {
				btnToBid.setVisibility(View.VISIBLE);
			}
			break;
		// 键位0
		case R.id.btn_bid_detail_key_zero:
			// Zero is accepted only when the field already has text, so a fresh amount cannot
			// start with 0. The "00" key below follows the same rule.
			if (!TextUtils.isEmpty(etInputBid.getText().toString().trim())) {
				insertText(etInputBid, "0");
			}
			break;
		// 键位1
		case R.id.btn_bid_detail_key_one:
			insertText(etInputBid, "1");
			break;
		// 键位2
		case R.id.btn_bid_detail_key_two:
			insertText(etInputBid, "2");
			break;
		// 键位3
		case R.id.btn_bid_detail_key_three:
			insertText(etInputBid, "3");
			break;
		// 键位4
		case R.id.btn_bid_detail_key_four:
			insertText(etInputBid, "4");
			break;
		// 键位5
		case R.id.btn_bid_detail_key_five:
			insertText(etInputBid, "5");
			break;
		// 键位6
		case R.id.btn_bid_detail_key_six:
			insertText(etInputBid, "6");
			break;
		// 键位7
		case R.id.btn_bid_detail_key_seven:

			insertText(etInputBid, "7");

			break;
		// 键位8
		case R.id.btn_bid_detail_key_eight:
			insertText(etInputBid, "8");

			break;
		// 键位9
		case R.id.btn_bid_detail_key_nine:
			insertText(etInputBid, "9");
			break;
		// 键位00
		case R.id.btn_bid_detail_key_zero_zero:
			if (!TextUtils.isEmpty(etInputBid.getText().toString().trim())) {
				insertText(etInputBid, "00");
			}
			break;
		// 键位删除
		case R.id.btn_bid_detail_key_delete:
			// Skips empty text, and deleteText further skips a cursor at position 0.
			Editable editor = etInputBid.getText();
			if (editor.length() > 0) {
				deleteText(etInputBid);
			}
			break;
		// 显示出价历史按钮
		case R.id.tv_bid_detail_show_history:
			final Intent hisIntent = new Intent(this, BidHistoryActivity.class);
			hisIntent.putExtra("bid_id", mExchange.getId());
			hisIntent.putExtra("bid_status", mExchange.getIsCanWinBid());
			// Request code 0 marks the history screen; onActivityResult reloads the exchange when
			// that screen returns isRefresh true.
			startActivityForResult(hisIntent, 0);
			break;
		// 显示发起方生成的任务按钮
		case R.id.tv_bid_detail_show_task:
			final Intent tskIntent = new Intent(this, BidTaskActivity.class);
			tskIntent.putExtra("bid_id", mExchange.getId());
			tskIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(tskIntent);
			break;
		// 确认出价按钮
		case R.id.btn_bid_detail_key_ok:
			final String money = etInputBid.getText().toString();
			// Requires a non-empty, all-digit amount. The keypad only inserts digits, but the
			// check still guards any other way the field could change.
			if (!TextUtils.isEmpty(money) && TextUtils.isDigitsOnly(money)) {
				// 自定义弹出框
				final CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
				builder.setMessage("您的出价：" + money + "元，请确认！");
				builder.setPositiveButton("出价", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The dialog is dismissed before submitting, and money is final so the
						// anonymous listener can capture the exact amount that was confirmed.
						requestQuote(money);
					}
				});
				builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else {
				ToastUtils.show(mContext, "请输入出价金额！");
			}
			break;
		// 拨打电话的按钮
		case R.id.btn_bid_detail_dial:
			// mPhone comes from the latest quote, so before getLastPrice succeeds this path always
			// shows the toast.
			if (TextUtils.isEmpty(mPhone)) {
				Toast.makeText(this, "报价人未留下联系方式！", Toast.LENGTH_SHORT).show();
			} else {
				final Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + mPhone));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		// 生成任务按钮
		case R.id.btn_bid_detail_task:
			final Intent taskIntent = new Intent(this, CreateTaskActivity.class);
			final Bundle bundle = new Bundle();
			// Mode 1 marks an exchange this user published (type 1), and mode 2 marks one
			// published by someone else.
			if (1 == mExchange.getType()) {// 自己发布的广竞标
				bundle.putInt("mode", 1);
			} else {// 别人发布的广竞标
				bundle.putInt("mode", 2);
			}
			bundle.putParcelable("bidInfo", bidInfo);
			taskIntent.putExtras(bundle);
			// Request code 1; onActivityResult only acts on code 0, so this result triggers no
			// reload.
			startActivityForResult(taskIntent, 1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from request code 0, carrying isRefresh true, reloads; a missing
		// intent or false flag leaves the page as it is.
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {// 从竞价历史界面返回
				if (data != null) {
					boolean isRefresh = data.getBooleanExtra("isRefresh", false);
					if (isRefresh) {
						getExchange();
					}
				}
			}
		}
	}

	/**
	 * 获取竞价信息
	 */
	private void getExchange() {
		// Each call opens a fresh progress dialog that both callbacks dismiss, whether the request
		// succeeds or fails.
		mProDialog = new ProDialog(this, "正在获取竞价信息...");
		mProDialog.show();
		// Read from the launching intent on every call, so a reload always fetches the same
		// exchange.
		String bidId = getIntent().getStringExtra("bid_id");
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				mProDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(response);
					// The server envelope uses code 0 for success; any other code shows its
					// "message" field as a toast.
					int code = jsonObject.getInt("code");
					if (code == 0) {
						// "data" is read twice: as an object to test for "winbidInfo", and as raw
						// text for Gson to map onto Exchange.
						JSONObject object = jsonObject.getJSONObject("data");
						String data = jsonObject.getString("data");
						Exchange exchange = new Gson().fromJson(data, Exchange.class);
						if (object.has("winbidInfo")) {
							// bidInfo is assigned only when the key is present, so a response
							// without it leaves the current value in place.
							bidInfo = new Gson().fromJson(object.getString("winbidInfo"), BidInfo.class);
						}
						if (exchange != null) {
							mExchange = exchange;
							if (bidInfo != null) {
								// 为生成任务页面提供相关数据
								bidInfo.setId(exchange.getId());
								bidInfo.setFromcity(exchange.getFromcity());
								bidInfo.setFromcity_name(exchange.getFromcity_name());
								bidInfo.setTocity(exchange.getTocity());
								bidInfo.setTocity_name(exchange.getTocity_name());
								bidInfo.setShipper(exchange.getOrgname());
								bidInfo.setLoadtime(exchange.getLoadtime());
								bidInfo.setTransittime(exchange.getTransittime());
								bidInfo.setFromarea(exchange.getFromarea());
								bidInfo.setToarea(exchange.getToarea());
							}
							// The page is built only when Gson produced a non-null exchange.
							showPage();
						}
					} else {
						ToastUtils.show(mContext, jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mProDialog.dismiss();
				ToastUtils.show(mContext, R.string.error_net_failed);
				error.printStackTrace();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("search_id", bidId);
		RequestUtils.createRequest(this, Urls.getMopHostUrl(), "hyr.mobile.exchangeShow", false, params, true,
				listener, errListener);
	}

	/**
	 * 获取到竞拍信息后，显示界面的不同处理
	 */
	private void showPage() {
		// 设置基本控件
		setupViews();
		// 区分是否由自己发起，分别做处理
		if (mExchange.getType() == 1) {// 自己发起
			// setupSendViews binds the quote views that getLastPrice fills, so it has to run
			// before that request is made.
			setupSendViews();
			if (bidInfo == null) {
				getLastPrice();
			} else {// 设置中标信息
				// A winning user_type of "1" gives false and hides the task button; "0", any other
				// value or null gives true.
				setupBidViews(!"1".equals(bidInfo.getUser_type()) ? true : false);
			}
		} else {// 别人发起
			setupReceiveViews();
			if ("1".equals(mExchange.getIsWinBid())) {// 判断是不是自己中标
				// setupBidViews reads bidInfo, so this path expects the same response to have
				// carried "winbidInfo".
				setupBidViews(true);
			}
		}
	}

	/**
	 * 获取最后一次出价信息
	 */
	private void getLastPrice() {
		// Runs without a progress dialog, and its network errors are only logged.
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						String data = jsonObject.getString("data");
						// An empty body or the literal text "null" means nobody has quoted yet, so
						// the quote block is hidden and the no-quote label is shown instead.
						if (!TextUtils.isEmpty(data) && !"null".equals(data)) {
							tvNoQuote.setVisibility(View.GONE);
							tvShowHistory.setVisibility(View.VISIBLE);
							llDetailSendByMe.setVisibility(View.VISIBLE);
							btnDial.setVisibility(View.VISIBLE);

							QuoteInfo quote = new Gson().fromJson(data, new TypeToken<QuoteInfo>() {
							}.getType());
							tvLastPrice.setText(quote.getPrice() + "元");
							tvPriceTime.setText(quote.getDealtime());

							mPhone = quote.getPhone();

							// User type "0" is shown as a vehicle: plate, length with carriage
							// type, and a thumbnail made of the plate's first two characters,
							// which needs a plate of at least two characters. Any other type is
							// shown by organisation name with a company-type label and colour.
							if ("0".equals(quote.getUser_type())) {
								tvCarNo.setText(quote.getCarnum());
								tvCarAttrs.setText(quote.getLength() + "米，" + quote.getCarriagetype_name());
								btnThumbnail.setText(quote.getCarnum().subSequence(0, 2));
							} else {
								tvCarNo.setText(quote.getOrgname());
								tvCarAttrs.setVisibility(View.GONE);
								btnThumbnail.setText(CompanyTypeHelper.getCompanyType(quote.getCompany_type()));
								btnThumbnail
										.setBackgroundResource(CompanyTypeHelper.getCompanyTypeColor(quote
												.getCompany_type()));
							}
						} else {
							llDetailSendByMe.setVisibility(View.GONE);
							tvNoQuote.setVisibility(View.VISIBLE);
						}
					} else {
						ToastUtils.show(mContext, jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		// The same exchange id that exchangeShow returned, so mExchange must be set before this
		// call.
		params.put("exchange_id", mExchange.getId());
		RequestUtils.createRequest(this, Urls.getMopHostUrl(), "hyr.mobile.exchangeLastQuotePriceInfo", false,
				params, true, listener, errListener);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// Binds only the views both layouts share. Views specific to one side are bound later by
		// setupSendViews, setupReceiveViews or setupBidViews.
		ivStatus = (ImageView) findViewById(R.id.iv_status);
		ivSponsorType = (ImageView) findViewById(R.id.iv_bid_sponsor_type);
		tvSponsorType = (TextView) findViewById(R.id.tv_bid_sponsor_type);
		tvSponsor = (TextView) findViewById(R.id.tv_bid_sponsor);
		tvFromCity = (TextView) findViewById(R.id.tv_bid_from_city);
		tvToCity = (TextView) findViewById(R.id.tv_bid_to_city);
		tvTrunk = (TextView) findViewById(R.id.tv_bid_trunk_required);
		tvCargo = (TextView) findViewById(R.id.tv_bid_cargo);
		tvCountdown = (TextView) findViewById(R.id.tv_bid_countdown);
		llDetailSendByThem = (LinearLayout) findViewById(R.id.ll_bid_detail_sendbythem);
		llDetailSendByThem.setVisibility(View.VISIBLE);
		llDetailSendByMe = (LinearLayout) findViewById(R.id.ll_bid_detail_sendbyme);
		btnDial = (Button) findViewById(R.id.btn_bid_detail_dial);
		btnDial.setOnClickListener(this);
		tvShowHistory = (TextView) findViewById(R.id.tv_bid_detail_show_history);
		tvShowHistory.setOnClickListener(this);

		llBidKeyboard = (LinearLayout) findViewById(R.id.ll_bid_detail_keyboard);
		etInputBid = (EditText) findViewById(R.id.et_bid_detail_input);
		// Gives the field focus so it has a cursor for insertText and deleteText to work at.
		etInputBid.requestFocus();
		etInputBid.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enables and highlights the bid key whenever the field holds at least one
				// character. Clearing it back to "" greys the key out and disables it again.
				if (s.length() > 0) {
					btnKeyBid.setBackgroundColor(getResources().getColor(R.color.text_color_pressed));
					btnKeyBid.setTextColor(getResources().getColor(R.color.white));
					btnKeyBid.setEnabled(true);
				} else {
					btnKeyBid.setBackgroundColor(getResources().getColor(R.color.input_background_color));
					btnKeyBid.setTextColor(getResources().getColor(R.color.text_color_grey));
					btnKeyBid.setEnabled(false);
				}
			}
		});

		btnKeyOne = (Button) findViewById(R.id.btn_bid_detail_key_one);
		btnKeyOne.setOnClickListener(this);
		btnKeyTwo = (Button) findViewById(R.id.btn_bid_detail_key_two);
		btnKeyTwo.setOnClickListener(this);
		btnKeyThree = (Button) findViewById(R.id.btn_bid_detail_key_three);
		btnKeyThree.setOnClickListener(this);
		btnKeyFour = (Button) findViewById(R.id.btn_bid_detail_key_four);
		btnKeyFour.setOnClickListener(this);
		btnKeyFive = (Button) findViewById(R.id.btn_bid_detail_key_five);
		btnKeyFive.setOnClickListener(this);
		btnKeySix = (Button) findViewById(R.id.btn_bid_detail_key_six);
		btnKeySix.setOnClickListener(this);
		btnKeySeven = (Button) findViewById(R.id.btn_bid_detail_key_seven);
		btnKeySeven.setOnClickListener(this);
		btnKeyEight = (Button) findViewById(R.id.btn_bid_detail_key_eight);
		btnKeyEight.setOnClickListener(this);
		btnKeyNine = (Button) findViewById(R.id.btn_bid_detail_key_nine);
		btnKeyNine.setOnClickListener(this);
		btnKeyZero = (Button) findViewById(R.id.btn_bid_detail_key_zero);
		btnKeyZero.setOnClickListener(this);
		btnKeyZeroZ = (Button) findViewById(R.id.btn_bid_detail_key_zero_zero);
		btnKeyZeroZ.setOnClickListener(this);
		btnKeyDelete = (Button) findViewById(R.id.btn_bid_detail_key_delete);
		btnKeyDelete.setOnClickListener(this);
		btnKeyBid = (Button) findViewById(R.id.btn_bid_detail_key_ok);
		btnKeyBid.setOnClickListener(this);
	}

	/**
	 * 设置基本控件
	 */
	private void setupViews() {
		final Resources resource = getResources();
		// 设置竞标状态
		if ("0".equals(mExchange.getIsPublishBySelf())) {
			if (mExchange.getRemaining_seconds() > 0) {
				ivStatus.setBackgroundResource(R.drawable.jingxing);
			} else {
				if (mExchange.getStatus() == 5) {
					if ("1".equals(mExchange.getIsWinBid())) {// 中标
						ivStatus.setBackgroundResource(R.drawable.zhongbiao);
					} else if ("0".equals(mExchange.getIsWinBid())) {// 未中标
						ivStatus.setBackgroundResource(R.drawable.weizhong);
					}
				} else if (mExchange.getStatus() == 0) {
					ivStatus.setBackgroundResource(R.drawable.jieshu);
				} else if (mExchange.getStatus() == 6) {
					ivStatus.setBackgroundResource(R.drawable.jieshu);
				}
			}
		} else if ("1".equals(mExchange.getIsPublishBySelf())) {
			if (mExchange.getRemaining_seconds() > 0) {
				ivStatus.setBackgroundResource(R.drawable.jingxing);
			} else if (mExchange.getStatus() == 5) {
				if (mExchange.getOperatin_count() > 0) {
					if (TextUtils.isEmpty(mExchange.getWinBidOperatinId())) {
						ivStatus.setBackgroundResource(R.drawable.jieshu);
					} else {
						ivStatus.setBackgroundResource(R.drawable.zhongbiao);
					}
				} else {
					ivStatus.setBackgroundResource(R.drawable.liubiao);
				}
			} else if (mExchange.getStatus() == 6) {
				ivStatus.setBackgroundResource(R.drawable.liubiao);
			} else if (mExchange.getStatus() == 0) {
				ivStatus.setBackgroundResource(R.drawable.jieshu);
			}
		}

		ivSponsorType.setImageResource(CompanyTypeHelper.getCompanyTypeColor(mExchange.getCompany_type()));
		tvSponsorType.setText(mExchange.getCompany_type_name());

		// A new badge is attached to the sponsor-type label on every build. It shows the operation
		// count only for type 1 with a count above zero; otherwise it is hidden.
		bvCounter = new BadgeView(mContext, tvSponsorType);
		if (mExchange.getType() == 1) {
			int count = mExchange.getOperatin_count();
			if (count > 0) {
				bvCounter.setText(String.valueOf(count));
				bvCounter.setBackgroundResource(R.drawable.ic_counter);
				bvCounter.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
				bvCounter.setGravity(Gravity.CENTER);
				bvCounter.setBadgeMargin(0);
				bvCounter.show();
			} else {
				bvCounter.hide();
			}
		} else {
			bvCounter.hide();
		}
		tvSponsor.setText(mExchange.getOrgname());
		tvFromCity.setText(mExchange.getFromcity_name());
		tvToCity.setText(mExchange.getTocity_name());
		// Concatenates the length, the meter unit string, the separator string and the carriage
		// type name, and the cargo line below follows the same pattern for weight and volume.
		tvTrunk.setText(mExchange.getLength() + resource.getString(R.string.unit_meter)
				+ resource.getString(R.string.bid_separator_comma) + mExchange.getCarriagetype_name());
		tvCargo.setText(mExchange.getWeight() + resource.getString(R.string.unit_ton)
				+ resource.getString(R.string.bid_separator_comma) + mExchange.getVolume()
				+ resource.getString(R.string.unit_cube_symbol));

		long leftMillis = mExchange.getRemaining_seconds() * 1000;// API传回的剩余竞价时间（毫秒）
		// A reload stops the countdown of the earlier load before it starts its own.
		if (mTimer != null) {
			mTimer.cancel();
		}
		// 判断竞拍是否已结束
		if (leftMillis > 0 && mExchange.getStatus() != 5) {
			CountDownTimer timer = null;
			// Above ten minutes the timer ticks once a minute and shows whole minutes. For
			// example, 630000 ms shows 10 at the first tick; the next tick at about 570000 ms is
			// under 600000, so it switches to the per-second timer, which shows 9 minutes 30
			// seconds.
			if (leftMillis > (10 * 60 * 1000)) {
				tvCountdown.setText(getTickStr(leftMillis, 1));
				timer = new CountDownTimer(leftMillis, 60 * 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						tvCountdown.setText(getTickStr(millisUntilFinished, 1));
						if (millisUntilFinished < (10 * 60 * 1000)) {
							// Cancelling the minute timer inside its own tick stops its later
							// ticks and its onFinish, leaving only the per-second timer to run.
							this.cancel();
							tvCountdown.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
							tvCountdown.setText(getTickStr(millisUntilFinished, 2));
							// Stored in mTimer, replacing the minute timer, so onDestroy and a
							// reload cancel the timer that is actually running.
							mTimer = new CountDownTimer(millisUntilFinished, 1000) {
								@Override
								public void onTick(long millisUntilFinished) {
									tvCountdown.setText(getTickStr(millisUntilFinished, 2));
								}

								@Override
								public void onFinish() {
									// Looked up by id rather than through btnToBid, because that
									// field is assigned only on the bidder path.
									findViewById(R.id.btn_bid_detail_to_bid).setVisibility(View.GONE);
									tvCountdown.setText(resource.getString(R.string.bid_closed));
								}
							}.start();
						}
					}

					@Override
					public void onFinish() {
						tvCountdown.setText(resource.getString(R.string.bid_closed));
					}
				};
			} else {
				// Ten minutes or less from the start goes straight to the highlighted per-second
				// display.
				tvCountdown.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
				tvCountdown.setText(getTickStr(leftMillis, 2));
				timer = new CountDownTimer(leftMillis, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						tvCountdown.setText(getTickStr(millisUntilFinished, 2));
					}

					@Override
					public void onFinish() {
						findViewById(R.id.btn_bid_detail_to_bid).setVisibility(View.GONE);
						tvCountdown.setText(resource.getString(R.string.bid_closed));
					}
				};
			}
			// start() returns the same timer, which is kept so it can be cancelled later.
			mTimer = timer.start();
		} else {
			tvCountdown.setText(resource.getString(R.string.bid_closed));
		}
	}

	/**
	 * 设置由我发起的界面上的控件
	 */
	private void setupSendViews() {
		// The publisher does not call themselves, so the call icon is hidden on this path.
		findViewById(R.id.iv_bid_detail_call).setVisibility(View.GONE);
		tvLoadtime = (TextView) findViewById(R.id.tv_bid_detail_load_time);
		tvLoadtime.setText(mExchange.getLoadtime());
		tvLoadAddr = (TextView) findViewById(R.id.tv_bid_detail_load_addr);
		tvLoadAddr.setText(mExchange.getFromarea());
		tvUnloadAddr = (TextView) findViewById(R.id.tv_bid_detail_unload_addr);
		tvUnloadAddr.setText(mExchange.getToarea());

		llTempTange = (LinearLayout) findViewById(R.id.ll_bid_detail_temp_range);
		// The temperature row appears only when the carriage type name equals the literal 冷藏,
		// showing the sub-type name there.
		if ("冷藏".equals(mExchange.getCarriagetype_name())) {
			llTempTange.setVisibility(View.VISIBLE);
			tvTempRange = (TextView) findViewById(R.id.tv_bid_detail_temp_range);
			tvTempRange.setText(mExchange.getSubcarriagetype_name());
		} else {
			llTempTange.setVisibility(View.GONE);
		}

		tvCarriageType = (TextView) findViewById(R.id.tv_bid_detail_carriage_type);
		tvCarriageType.setText(mExchange.getCarriagetype_name());
		tvGoodsType = (TextView) findViewById(R.id.tv_bid_detail_goods_type);
		tvGoodsType.setText(mExchange.getGoodstype_name());
		tvReceipt = (TextView) findViewById(R.id.tv_bid_detail_need_receipt);
		// Only 1 reads as receipt needed; any other value reads as not needed.
		tvReceipt.setText(mExchange.getIsreceipt() == 1 ? "需要" : "不需要");
		tvContact = (TextView) findViewById(R.id.tv_bid_detail_contact);
		tvContact.setText(mExchange.getContact());
		tvDuring = (TextView) findViewById(R.id.tv_bid_detail_during);
		tvDuring.setText(mExchange.getTransittime() + "小时");
		tvRemark = (TextView) findViewById(R.id.tv_bid_detail_remark);
		tvRemark.setText("" + mExchange.getRemark());

		// These views are filled by getLastPrice, which runs right after this method when there is
		// no winner.
		tvNoQuote = (TextView) findViewById(R.id.tv_bid_detail_no_quote);

		tvLastPrice = (TextView) findViewById(R.id.tv_bid_detail_last_price);
		tvPriceTime = (TextView) findViewById(R.id.tv_bid_detail_price_time);
		tvCarNo = (TextView) findViewById(R.id.tv_bid_detail_carno);
		tvCarAttrs = (TextView) findViewById(R.id.tv_bid_detail_car_attrs);
		btnThumbnail = (Button) findViewById(R.id.btn_bid_detail_thumbnail);
	}

	/**
	 * 设置由别人发起的界面上的控件
	 */
	private void setupReceiveViews() {
		// Tapping the detail zone collapses the bid keypad; see the matching case in onClick.
		llShowDetail = (LinearLayout) findViewById(R.id.ll_bid_detail_show_zone);
		llShowDetail.setOnClickListener(this);
		ivCall = (ImageView) findViewById(R.id.iv_bid_detail_call);
		ivCall.setOnClickListener(this);
		tvLoadtime = (TextView) findViewById(R.id.tv_bid_detail_load_time);
		tvLoadtime.setText(mExchange.getLoadtime());
		tvStartCity = (TextView) findViewById(R.id.tv_bid_detail_start_city);
		tvStartCity.setText(mExchange.getFromcity_name());
		tvLoadAddr = (TextView) findViewById(R.id.tv_bid_detail_load_addr);
		tvLoadAddr.setText(mExchange.getFromarea());
		tvEndCity = (TextView) findViewById(R.id.tv_bid_detail_end_city);
		tvEndCity.setText(mExchange.getTocity_name());
		tvUnloadAddr = (TextView) findViewById(R.id.tv_bid_detail_unload_addr);
		tvUnloadAddr.setText(mExchange.getToarea());
		tvTruckLengthTitle = (TextView) findViewById(R.id.tv_bid_detail_truck_length_title);
		tvTruckLength = (TextView) findViewById(R.id.tv_bid_detail_truck_length);
		// A multi-vehicle exchange (ismulti 1) replaces the single length with a vehicle
		// requirement label.
		if (mExchange.getIsmulti() == 1) {
			tvTruckLengthTitle.setText("车辆要求：");
			tvTruckLength.setText("多车");
		} else {
			tvTruckLengthTitle.setText("车        长：");
			tvTruckLength.setText(mExchange.getLength() + "米");
		}
		tvCarriageType = (TextView) findViewById(R.id.tv_bid_detail_carriage_type);
		tvCarriageType.setText(mExchange.getCarriagetype_name());
		llTempTange = (LinearLayout) findViewById(R.id.ll_bid_detail_temp_range);
		if ("冷藏".equals(mExchange.getCarriagetype_name())) {
			llTempTange.setVisibility(View.VISIBLE);
			tvTempRange = (TextView) findViewById(R.id.tv_bid_detail_temp_range);
			tvTempRange.setText(mExchange.getSubcarriagetype_name());
		} else {
			llTempTange.setVisibility(View.GONE);
		}
		tvWeight = (TextView) findViewById(R.id.tv_bid_detail_weight);
		tvWeight.setText(mExchange.getWeight() + "吨");
		tvVolume = (TextView) findViewById(R.id.tv_bid_detail_volume);
		tvVolume.setText(mExchange.getVolume() + "米³");
		tvGoodsType = (TextView) findViewById(R.id.tv_bid_detail_goods_type);
		tvGoodsType.setText(mExchange.getGoodstype_name());
		tvReceipt = (TextView) findViewById(R.id.tv_bid_detail_need_receipt);
		tvReceipt.setText(mExchange.getIsreceipt() == 1 ? "需要" : "不需要");
		tvContact = (TextView) findViewById(R.id.tv_bid_detail_contact);
		tvContact.setText(mExchange.getContact());
		tvDuring = (TextView) findViewById(R.id.tv_bid_detail_during);
		tvDuring.setText("" + mExchange.getTransittime());
		tvRemark = (TextView) findViewById(R.id.tv_bid_detail_remark);
		tvRemark.setText(mExchange.getRemark());

		btnToBid = (Button) findViewById(R.id.btn_bid_detail_to_bid);
		// The entry button and its listener are set only while time remains and status is below 5.
		if (mExchange.getRemaining_seconds() > 0 && mExchange.getStatus() < 5) {
			btnToBid.setVisibility(View.VISIBLE);
			btnToBid.setOnClickListener(this);
		} else {
			btnToBid.setVisibility(View.GONE);
		}
	}

	/**
	 * 中标信息的显示
	 */
	private void setupBidViews(boolean isTask) {
		// Precondition: bidInfo is non-null. The latest-quote block is hidden because the winner
		// replaces it.
		findViewById(R.id.ll_bid_detail_sendbyme).setVisibility(View.GONE);
		llBidWinner = (LinearLayout) findViewById(R.id.ll_bid_detail_bid);
		llBidWinner.setVisibility(View.VISIBLE);
		tvBidder = (TextView) findViewById(R.id.tv_bid_bidder);
		tvBidPrice = (TextView) findViewById(R.id.tv_bid_price);
		tvBidPrice.setText(bidInfo.getPrice());
		tvBidTime = (TextView) findViewById(R.id.tv_bid_time);
		tvBidTime.setText(bidInfo.getDealtime());
		tvBidLogo = (TextView) findViewById(R.id.tv_bid_logo);

		tvShowTask = (TextView) findViewById(R.id.tv_bid_detail_show_task);
		tvShowTask.setOnClickListener(this);
		tvShowTask.setVisibility(View.VISIBLE);

		if ("0".equals(bidInfo.getUser_type())) {
			tvBidder.setText(bidInfo.getCarnum() + "\n" + bidInfo.getLength() + "米，"
					+ bidInfo.getCarriagetype_name());

			// The logo uses the first two characters of the plate, so it needs a plate of at least
			// two characters.
			tvBidLogo.setText(bidInfo.getCarnum().substring(0, 2));

			tvShowTask.setText("关联任务");
		} else {
			tvBidder.setText(bidInfo.getOrgname());

			tvBidLogo.setText(CompanyTypeHelper.getCompanyType(bidInfo.getCompany_type()));
			tvBidLogo.setBackgroundResource(CompanyTypeHelper.getCompanyTypeColor(bidInfo.getCompany_type()));
		}

		// Even when isTask is true, the task button appears only if the server sets IsCanSendTask
		// to "1".
		if (isTask) {// 处理只有中标佳运人的显示
			btnTask = (Button) findViewById(R.id.btn_bid_detail_task);
			btnTask.setOnClickListener(this);
			if ("1".equals(mExchange.getIsCanSendTask())) {
				btnTask.setVisibility(View.VISIBLE);
			}
		}

		// Shows the history link for the winner layout as well; the null check only guards the
		// field bound in initView.
		if (tvShowHistory != null) {
			tvShowHistory.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 确认出价
	 * 
	 * @param price
	 */
	private void requestQuote(final String price) {
		// A fresh dialog is created here; both callbacks dismiss it.
		mProDialog = new ProDialog(this, "正在出价...");
		mProDialog.show();

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					mProDialog.dismiss();
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						ToastUtils.show(mContext, "出价成功！");
						// On success the screen closes rather than reloading, returning the user
						// to the previous screen.
						finish();
					} else {
						ToastUtils.show(mContext, jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// A network failure only dismisses the dialog and logs the error; no toast is shown.
		Response.ErrorListener errListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				mProDialog.dismiss();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("exchange_id", mExchange.getId());
		params.put("price", price);
		RequestUtils.createRequest(this, Urls.getMopHostUrl(), "hyr.mobile.exchangeQuoteCreate", false,
				params, true, listener, errListener);
	}

	/**
	 * Has the public (View) signature that a layout onClick attribute handler requires.
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * Type 1 gives whole minutes only; any other type adds the leftover seconds. For example,
	 * 125000 ms gives 2 minutes for type 1, and 2 minutes 5 seconds otherwise. Integer division
	 * truncates, so 59999 ms shows 0 minutes.
	 */
	private String getTickStr(long millis, int type) {
		String leftStr = "";
		if (type == 1) {
			leftStr = millis / (1000 * 60) + getResources().getString(R.string.unit_minite)
					+ getResources().getString(R.string.timer_countdown_suffix);
		} else {
			leftStr = millis / (1000 * 60) + getResources().getString(R.string.unit_minite)
					+ (millis / 1000) % 60 + getResources().getString(R.string.unit_second)
					+ getResources().getString(R.string.timer_countdown_suffix);
		}
		return leftStr;
	}

	/**
	 * 下拉到底
	 * 
	 * @param scroll
	 * @param inner
	 */
	public static void scrollToBottom(final View scroll, final View inner) {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}
				// Scrolls by the content height minus the viewport height, floored at 0. For
				// example, content 1800 and viewport 1200 scrolls to 600, while shorter content
				// stays at 0.
				int offset = inner.getMeasuredHeight() - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scroll.scrollTo(0, offset);
			}
		});
	}

	/**
	 * 获取光标所在的位置
	 * 
	 * @param mEditText
	 * @return
	 */
	private int getEditTextCursorIndex(EditText mEditText) {
		// Uses the selection start, so with a range selected both insert and delete act at its
		// start.
		return mEditText.getSelectionStart();
	}

	/**
	 * 调用api，在光标处插入数字
	 */
	private void insertText(EditText mEditText, String mText) {
		mEditText.getText().insert(getEditTextCursorIndex(mEditText), mText);
	}

	/**
	 * 调用api，删除光标前的字符
	 */
	private void deleteText(EditText mEditText) {
		// Removes the single character just before the cursor. For example, "1234" with the cursor
		// at 4 becomes "123"; at index 0 nothing changes.
		int index = getEditTextCursorIndex(mEditText);
		if (!TextUtils.isEmpty(mEditText.getText().toString()) && index > 0)
			mEditText.getText().delete(index - 1, index);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start here pairs with the page end in onPause under the same "BidDetail" name.
		MobclickAgent.onPageStart("BidDetail"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BidDetail");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the running countdown so its ticks stop writing to the views of a destroyed
		// activity.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

}
