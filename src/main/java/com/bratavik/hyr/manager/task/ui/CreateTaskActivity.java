/*
 * Builds a transport task from a form and submits it to the server in one of three modes read from
 * the launching intent: a free-form task, or a task created from an incoming shipper or carrier
 * bid record. In the bid modes, initView fills the route, load time and transit hours from the
 * record and locks those rows. In the free-form mode, the user picks a city, date, carrier or
 * truck through selector screens whose results come back in onActivityResult and are stored in the
 * shared task and bidInfo fields. Picking a carrier locks the truck row, and picking a truck locks
 * the carrier row. send validates the form, copies the form values into task and dispatches to the
 * sender for the mode; on success each sender saves the task locally and closes the screen.
 */
package com.bratavik.hyr.manager.task.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.bid.entity.BidInfo;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.main.selector.SelectMainActivity;
import com.bratavik.hyr.manager.task.entity.Task;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 创建任务
 */
public class CreateTaskActivity extends Activity implements View.OnClickListener {

	private RelativeLayout rlStartCity, rlEndCity;
	private RelativeLayout rlStartDate, rlEndDate;
	private TextView tvStartCity, tvEndCity;
	private TextView tvTruck;
	private EditText etOn, etOff;
	private TextView tvStartDate;
	private TextView tvEndDate, tvTransittime;
	private EditText etRemark;
	private Context mContext;
	private ProDialog mProDailog;
	private RelativeLayout rlCarrier;
	private TextView tvCarrier;
	/**
	 * Accumulates the task across the screen's lifetime: city ids and names arrive from the city
	 * pickers, dates and remark are copied in send, and the server id and create time are set from
	 * the response before the local save.
	 */
	private Task task = new Task();
	private ArrayList<City> cities = null;
	/**
	 * Either the bid record passed in by the caller or, in free-form mode, a holder created on
	 * demand for the chosen carrier code/name and truck id/plate that sendNormalTask reads.
	 */
	private BidInfo bidInfo = null;
	/**
	 * Selects both the initial layout and which sender send calls; a value matching none of the
	 * handled modes leaves the layout as inflated and makes send do nothing after validation.
	 */
	private int mode = MODE_TASK_CREATE_NORMAL;
	/**
	 * Request code for the quick-input screen, kept apart from the selector request codes 1 to 6
	 * that onActivityResult also handles.
	 */
	public static final int MARKER_INPUT_MODEL = 10;
	public static final int MODE_TASK_CREATE_NORMAL = 0;
	/**
	 * 货主竞价
	 */
	public static final int MODE_TASK_CREATE_SHIPPER = 1;
	/**
	 * 企业承运
	 */
	public static final int MODE_TASK_CREATE_CARRIER = 2;
	public static final int MODE_TASK_CREATE_TRUNK = 3;
	private ImageView ivCarrier;
	private ImageView ivTruck;
	private ImageView ivStartCity;
	private ImageView ivEndCity;
	private ImageView ivStartDate;
	private ImageView ivEndDate;
	private TextView tvBid;
	private RelativeLayout rlTruck;
	private RelativeLayout rlBid;
	private Button quickInput;
	/**
	 * Mutually exclusive gates for the free-form mode: each one is cleared when the other row
	 * receives a non-empty choice, and they decide whether the truck row is validated and which
	 * ids are posted.
	 */
	private boolean isTrunkEnable = true;
	private boolean isCarrierEnable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_create);
		// 移除窗口背景
		getWindow().setBackgroundDrawable(null);
		mContext = this;
		// Must run before initView, because the layout branches on mode and reads bidInfo.
		initData();
		initView();
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getInt returns 0 when the key is absent, so a bundle without "mode" falls back to
			// the free-form mode.
			mode = bundle.getInt("mode");
			bidInfo = bundle.getParcelable("bidInfo");
		}
	}

	private void initView() {
		rlCarrier = (RelativeLayout)findViewById(R.id.layout_carrier);
		rlCarrier.setOnClickListener(this);
		tvCarrier = (TextView)findViewById(R.id.tv_carrier);
		ivCarrier = (ImageView)findViewById(R.id.iv_carrier);
		rlTruck = (RelativeLayout)findViewById(R.id.layout_task);
		rlTruck.setOnClickListener(this);
		tvTruck = (TextView)findViewById(R.id.tv_truck);
		ivTruck = (ImageView)findViewById(R.id.iv_truck);
		rlStartCity = (RelativeLayout)findViewById(R.id.layout_from_city);
		rlStartCity.setOnClickListener(this);
		tvStartCity = (TextView)findViewById(R.id.tv_city_begin);
		ivStartCity = (ImageView)findViewById(R.id.iv_city_begin);
		etOn = (EditText)findViewById(R.id.et_on);
		rlEndCity = (RelativeLayout)findViewById(R.id.layout_to_city);
		rlEndCity.setOnClickListener(this);
		tvEndCity = (TextView)findViewById(R.id.tv_city_end);
		ivEndCity = (ImageView)findViewById(R.id.iv_city_end);
		etOff = (EditText)findViewById(R.id.et_off);
		rlStartDate = (RelativeLayout)findViewById(R.id.layout_start_date);
		rlStartDate.setOnClickListener(this);
		tvStartDate = (TextView)findViewById(R.id.tv_date_begin);
		ivStartDate = (ImageView)findViewById(R.id.iv_date_begin);
		rlEndDate = (RelativeLayout)findViewById(R.id.layout_end_date);
		rlEndDate.setOnClickListener(this);
		tvEndDate = (TextView)findViewById(R.id.tv_date_end);
		ivEndDate = (ImageView)findViewById(R.id.iv_date_end);
		tvTransittime = (TextView)findViewById(R.id.tv_transittime);
		etRemark = (EditText)findViewById(R.id.et_remark);
		mProDailog = new ProDialog(mContext, mContext.getResources().getString(R.string.create_task));
		tvBid = (TextView)findViewById(R.id.tv_bid);
		tvBid.setOnClickListener(this);
		rlBid = (RelativeLayout)findViewById(R.id.rl_bid);
		// 快捷输入按钮
		quickInput = (Button)findViewById(R.id.quick_input_id);
		quickInput.setOnClickListener(this);
		// If the shipper mode arrives without a bid record, no field is prefilled or locked, yet
		// validate still passes every field unchecked in this mode.
		if (mode == MODE_TASK_CREATE_SHIPPER) { // 货主竞价
			if (bidInfo != null) {
				rlCarrier.setVisibility(View.GONE);
				// String concatenation turns a null getter result into the text "null", for
				// example a missing plate shows as "null" rather than staying empty.
				tvTruck.setText(bidInfo.getCarnum() + "");
				rlTruck.setEnabled(false);
				ivTruck.setVisibility(View.GONE);
				tvStartCity.setText(bidInfo.getFromcity_name() + "");
				rlStartCity.setEnabled(false);
				ivStartCity.setVisibility(View.GONE);
				// The record can carry the literal text "null" for an absent area; in that case
				// the address box is left empty for the user to fill in.
				if(!("null".equals(bidInfo.getFromarea()))){
					etOn.setText(bidInfo.getFromarea() + "");
				}
				tvEndCity.setText(bidInfo.getTocity_name() + "");
				rlEndCity.setEnabled(false);
				ivEndCity.setVisibility(View.GONE);
				if(!("null".equals(bidInfo.getToarea()))){
					etOff.setText(bidInfo.getToarea() + "");
				}
				tvStartDate.setText(bidInfo.getLoadtime() + "");
				rlStartDate.setEnabled(false);
				ivStartDate.setVisibility(View.GONE);
				// In the bid modes the end-date row is reused to show the transit duration in
				// hours, for example a transit time of 36 shows as "36小时".
				tvTransittime.setText("在途时间");
				tvEndDate.setText(bidInfo.getTransittime() + "小时");
				rlEndDate.setEnabled(false);
				ivEndDate.setVisibility(View.GONE);
				tvBid.setText(bidInfo.getFromcity_name() + "-" + bidInfo.getTocity_name());
			}
		} else if (mode == MODE_TASK_CREATE_CARRIER) { // 企业承运
			// Same prefill as the shipper branch, except that the truck row stays visible and
			// selectable, so the truck id posted later comes from the bid record or from the
			// user's pick.
			rlCarrier.setVisibility(View.GONE);
			tvStartCity.setText(bidInfo.getFromcity_name() + "");
			rlStartCity.setEnabled(false);
			ivStartCity.setVisibility(View.GONE);
			if(!("null".equals(bidInfo.getFromarea()))){
				etOn.setText(bidInfo.getFromarea() + "");
			}
			tvEndCity.setText(bidInfo.getTocity_name() + "");
			rlEndCity.setEnabled(false);
			ivEndCity.setVisibility(View.GONE);
			if(!("null".equals(bidInfo.getToarea()))){
				etOff.setText(bidInfo.getToarea() + "");
			}
			tvStartDate.setText(bidInfo.getLoadtime() + "");
			rlStartDate.setEnabled(false);
			ivStartDate.setVisibility(View.GONE);
			tvTransittime.setText("在途时间");
			tvEndDate.setText(bidInfo.getTransittime() + "小时");
			rlEndDate.setEnabled(false);
			ivEndDate.setVisibility(View.GONE);
			tvBid.setText(bidInfo.getFromcity_name() + "-" + bidInfo.getTocity_name());
		} else if (mode == MODE_TASK_CREATE_NORMAL) {
			// type 0 指派给承运方 1 指派给车辆
			int type = getIntent().getIntExtra("type", 0);
			// Any type other than 0 or 1 hides neither row, so both the carrier and the truck can
			// be chosen until one choice locks the other.
			if (type == 0) {
				MobclickAgent.onEvent(mContext, "TaskAddToPerson");
				rlTruck.setVisibility(View.GONE);
			} else if (type == 1) {
				MobclickAgent.onEvent(mContext, "TaskAddToCar");
				rlCarrier.setVisibility(View.GONE);
			}
			rlBid.setVisibility(View.GONE);
		}
		// 传入车辆时直接指定该车辆
		String carnum = getIntent().getStringExtra("carnum");
		String truckid = getIntent().getStringExtra("truckid");
		// Runs after the mode branch and overrides it: a truck passed in by the caller is stored
		// in bidInfo, shown, locked and made the only assignee.
		if (truckid!=null){
			if (bidInfo == null) {
				bidInfo = new BidInfo();
			}
			bidInfo.setTruckid(truckid);
			bidInfo.setCarnum(carnum);
			tvTruck.setText(carnum);
			rlTruck.setEnabled(false);//不可再被点击
			rlTruck.setVisibility(View.VISIBLE);
			ivTruck.setVisibility(View.GONE);//不显示查看更多
			rlCarrier.setVisibility(View.GONE);
			// The carrier row is hidden, so no carrier is sent with the truck.
			isCarrierEnable = false;
			
			// Marks the screen's result as RESULT_OK with "result" 9 right away, so the caller
			// gets it even when the user leaves without sending; a later successful send replaces
			// it with the task id.
			Intent intent = new Intent();
			intent.putExtra("result", 9);
			setResult(RESULT_OK, intent);
		}
	}

	/**
	 * Returns true only if the submission may go ahead; in free-form mode the checks run in order
	 * and only the first empty field produces a toast.
	 */
	private boolean validate() {
		boolean result = false;
		if (mode == MODE_TASK_CREATE_SHIPPER || mode == MODE_TASK_CREATE_CARRIER) {
			result = true;
		} else {
			// The plate is required only while the truck row is active; once a carrier has been
			// chosen, isTrunkEnable is false and an empty plate passes.
			if(isTrunkEnable && TextUtils.isEmpty(tvTruck.getText().toString().trim())){
				ToastUtils.show(this, "车牌号不能为空！");
			}
			else if(TextUtils.isEmpty(tvStartCity.getText().toString().trim())){
				ToastUtils.show(this, "出发城市不能为空！");
			}
			else if(TextUtils.isEmpty(tvEndCity.getText().toString().trim())){
				ToastUtils.show(this, "到达城市不能为空！");
			}
			else if(TextUtils.isEmpty(tvStartDate.getText().toString().trim())){
				ToastUtils.show(this, "发车时间不能为空！");
			}
			else if(TextUtils.isEmpty(tvEndDate.getText().toString().trim())){
				ToastUtils.show(this, "到达时间不能为空！");
			} else {
				result = true;
			}
		}
		return result;
	}

	public void back(View v) {
		finish();
	}

	public void reset(View v) {
		finish();
	}

	/**
	 * Entry point for the submit button; the view passed in is the button itself, which each
	 * sender's callbacks re-enable.
	 */
	public void send(final View v) {
		if (validate()) {
			// Disabling and graying the button blocks repeated submissions while the request is in
			// flight; both the success and the error callbacks restore it.
			v.setEnabled(false);
			v.setBackgroundColor(getResources().getColor(R.color.gray));
			task.setCarnum(tvTruck.getText().toString().trim());
			task.setStarttime(tvStartDate.getText().toString().trim());
			task.setEndtime(tvEndDate.getText().toString().trim());
			task.setStatusCode(0);
			task.setPhotos(0);
			task.setRemark(etRemark.getText().toString());
			if (mode == MODE_TASK_CREATE_NORMAL) {// 普通任务创建
				sendNormalTask(v);
			} else if (mode == MODE_TASK_CREATE_SHIPPER) {// 货主竞价任务创建
				sendShipperTask(v);
			} else if (mode == MODE_TASK_CREATE_CARRIER) {// 企业承运任务创建
				sendCarrierTask(v);
			}
		}
	}

	/**
	 * 普通任务创建
	 */
	public void sendNormalTask(final View v) {
		// The progress dialog is dismissed only in the success listener; the error listener
		// restores the button but leaves the dialog showing.
		mProDailog.show();
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mProDailog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						task.setId(data.optString("id") + "");
						task.setCreatetime(data.optString("createtime"));
						try {
							ToastUtils.show(mContext, "任务创建成功！");
							setResult(RESULT_OK, new Intent().putExtra("taskId", data.optString("id")));
							// Here the result is set before the local save. The task exists on the
							// server, so the screen closes even when the local save fails.
							DbHelper.getDbUtils((short) 1).save(task);
						} catch (DbException e) {
							e.printStackTrace();
						}
						finish();
					} else {
						ToastUtils.show(mContext, jsonObject.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on every path through the response, including after finish, so the
					// button is restored when the server returns a non-zero code or the body fails
					// to parse.
					v.setEnabled(true);
					v.setBackgroundColor(getResources().getColor(R.color.text_color_pressed));
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				v.setEnabled(true);
				v.setBackgroundColor(getResources().getColor(R.color.text_color_pressed));
				ToastUtils.show(mContext, R.string.error_net_failed);
				error.printStackTrace();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		// The city ids and names come only from picks made in onActivityResult; if no city was
		// picked, these entries are null.
		params.put("fromcity", task.getFromcity());
		params.put("fromcityname", task.getFromcityname());
		params.put("fromaddress", etOn.getText().toString());
		params.put("tocity", task.getTocity());
		params.put("tocityname", task.getTocityname());
		params.put("toaddress", etOff.getText().toString());
		params.put("starttime", task.getStarttime());
		params.put("endtime", task.getEndtime());
		// Only the assignee whose row is still active is posted: a chosen carrier clears
		// isTrunkEnable and a chosen truck clears isCarrierEnable, so normally one of the two is
		// sent.
		if(isCarrierEnable){
			params.put("carrier", bidInfo.getOrgcode());
			params.put("carrierName", bidInfo.getOrgname());
		}
		if(isTrunkEnable){
			params.put("truckid", bidInfo.getTruckid());
		}
		params.put("remark", task.getRemark());
		// The method name string selects the server operation; the shipper and carrier senders
		// pass their own names with smaller parameter sets.
		new DataSync(this).taskCreate(params, "hyr.mobile.taskCreateByForm", listener, errorListener);
	}

	/**
	 * 货主竞价任务创建
	 */
	public void sendShipperTask(final View v) {
		mProDailog.show();
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mProDailog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						task.setId(data.optString("id") + "");
						task.setCreatetime(data.optString("createtime"));
						try {
							// Here the save comes first, so if it throws, no success toast is
							// shown, no result is set and the screen stays open, although the task
							// was created on the server.
							DbHelper.getDbUtils((short) 1).save(task);
							ToastUtils.show(mContext, "任务创建成功！");
							setResult(RESULT_OK, new Intent().putExtra("taskId", data.optString("id")));
							finish();
						} catch (DbException e) {
							e.printStackTrace();
						}
					} else {
						ToastUtils.show(mContext, jsonObject.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					v.setEnabled(true);
					v.setBackgroundColor(getResources().getColor(R.color.text_color_pressed));
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				v.setEnabled(true);
				v.setBackgroundColor(getResources().getColor(R.color.text_color_pressed));
				ToastUtils.show(mContext, R.string.error_net_failed);
				error.printStackTrace();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		// The server builds this task from the bid record's id and truck; the route and dates
		// shown on screen are not posted.
		params.put("exchange_id", bidInfo.getId());
		params.put("truckid", bidInfo.getTruckid());
		params.put("remark", task.getRemark());
		new DataSync(this).taskCreate(params, "hyr.mobile.exchangeShipperTruckToTask", listener, errorListener);
	}

	/**
	 * 企业承运任务创建
	 */
	public void sendCarrierTask(final View v) {
		mProDailog.show();
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mProDailog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						task.setId(data.optString("id") + "");
						task.setCreatetime(data.optString("createtime"));
						// The addresses are copied into the local task only when typed; an empty
						// box leaves the task's address unchanged.
						if (!TextUtils.isEmpty(etOn.getText().toString())) {
							task.setFromaddress(etOn.getText().toString());
						}
						if (!TextUtils.isEmpty(etOff.getText().toString())) {
							task.setToaddress(etOff.getText().toString());
						}
						try {
							DbHelper.getDbUtils((short) 1).save(task);
							ToastUtils.show(mContext, "任务创建成功！");
							setResult(RESULT_OK, new Intent().putExtra("taskId", data.optString("id")));
							finish();
						} catch (DbException e) {
							e.printStackTrace();
						}
					} else {
						ToastUtils.show(mContext, jsonObject.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					v.setEnabled(true);
					v.setBackgroundColor(getResources().getColor(R.color.text_color_pressed));
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				v.setEnabled(true);
				v.setBackgroundColor(getResources().getColor(R.color.text_color_pressed));
				ToastUtils.show(mContext, R.string.error_net_failed);
				error.printStackTrace();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("exchange_id", bidInfo.getId());
		params.put("truckid", bidInfo.getTruckid());
		params.put("remark", task.getRemark());
		// Unlike the local save, the addresses are posted as typed, including empty strings.
		params.put("fromaddress", etOn.getText().toString());
		params.put("toaddress", etOff.getText().toString());
		new DataSync(this).taskCreate(params, "hyr.mobile.exchangeCarrierTruckToTask", listener, errorListener);
	}

	@Override
	public void onClick(View v) {
		// One intent is reused by every selector case below; the quick-input case builds its own.
		Intent intent = new Intent();
		switch (v.getId()) {
		// 进入快捷输入界面
		case R.id.quick_input_id:
			Intent quickintent =new Intent();
			quickintent.setClass(this, QuickInputActivity.class);
			quickintent.putExtra("inputType", "task");
			startActivityForResult(quickintent, MARKER_INPUT_MODEL);
			break;
		case R.id.layout_carrier:
			// The selector's mode and title are static fields, so they are set just before each
			// launch to overwrite whatever a previous launch left there.
			SelectMainActivity.currMode = SelectMainActivity.MODE_SINGLE_CONTACT;
			SelectMainActivity.currTitle = "选择承运方";
			intent.setClass(this, SelectMainActivity.class);
			// In free-form mode the picker opens only while the row is still active; in the other
			// modes the row's enabled state alone decides whether this click arrives.
			if(mode == MODE_TASK_CREATE_NORMAL){
				if(isCarrierEnable){
					startActivityForResult(intent, 5);
				}
			} 
			else {
				startActivityForResult(intent, 5);
			}
			break;
		case R.id.layout_task:
			SelectMainActivity.currMode = SelectMainActivity.MODE_SINGLE_TRUCK;
			SelectMainActivity.currTitle = "选择车辆";
			intent.setClass(this, SelectMainActivity.class);
			if(mode == MODE_TASK_CREATE_NORMAL){
				if(isTrunkEnable){
					startActivityForResult(intent, 6);
				}
			} else {
				startActivityForResult(intent, 6);
			}
			break;
		case R.id.layout_from_city:
			// Clearing cities means that a cancelled pick cannot leave the previous pick's list
			// behind in the field.
			cities = null;
			intent.setClass(this, SelectActivity.class);
			intent.putExtra("type", SelectActivity.TYPE_CITY);
			// Passes false as the selector's "mode" extra alongside the city type.
			intent.putExtra("mode", false);
			startActivityForResult(intent, 1);
			break;
		case R.id.layout_to_city:
			cities = null;
			intent.setClass(this, SelectActivity.class);
			intent.putExtra("type", SelectActivity.TYPE_CITY);
			intent.putExtra("mode", false);
			startActivityForResult(intent, 2);
			break;
		case R.id.layout_start_date:
			intent.setClass(this, SelectActivity.class);
			intent.putExtra("type", SelectActivity.TYPE_DATE);
			startActivityForResult(intent, 3);
			break;
		case R.id.layout_end_date:
			intent.setClass(this, SelectActivity.class);
			intent.putExtra("type", SelectActivity.TYPE_DATE);
			startActivityForResult(intent, 4);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or other result codes are ignored, so the form keeps its previous values;
		// every handled case assumes data is non-null.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 1:
				cities = (ArrayList<City>)data.getSerializableExtra("result");
				if (cities != null) {
					// If the picker returns several cities, each one overwrites the previous, so
					// the last one wins; an empty list changes nothing.
					for (City city : cities) {
						tvStartCity.setText(city.getName());
						task.setFromcity(city.getId());
						task.setFromcityname(city.getName());
					}
				}
				break;
			case 2:
				cities = (ArrayList<City>)data.getSerializableExtra("result");
				if (cities != null) {
					for (City city : cities) {
						tvEndCity.setText(city.getName());
						task.setTocity(city.getId());
						task.setTocityname(city.getName());
					}
				}
				break;
			case 3:
				String startDate = data.getStringExtra("result");
				String eDate = tvEndDate.getText().toString();
				// Dates are compared as text, character by character: "10:00" against "09:00"
				// gives a positive result because '1' is greater than '0'. An equal value is also
				// rejected, and the old text is kept while only the hint changes.
				if(!TextUtils.isEmpty(eDate) && startDate.compareToIgnoreCase(eDate) >= 0){
					ToastUtils.show(this, "出发时间不能晚于到达时间！");
					tvStartDate.setHint("请选择发车时间");
				} else {
					tvStartDate.setText(startDate);
				}
				break;
			case 4:
				String endDate = data.getStringExtra("result");
				// When no start date is set yet, any non-empty end date compares greater than the
				// empty string and is accepted.
				if(endDate.compareToIgnoreCase(tvStartDate.getText().toString()) <= 0){
					ToastUtils.show(this, "到达时间不能早于出发时间！");
					tvEndDate.setHint("请选择到达时间");
				} else {
					tvEndDate.setText(endDate);
				}
				break;
			case 5:
				if(bidInfo == null){
					bidInfo = new BidInfo();
				}
				bidInfo.setOrgcode(data.getStringExtra("id"));
				bidInfo.setOrgname(data.getStringExtra("value"));
				tvCarrier.setText(bidInfo.getOrgname());
				// A non-empty carrier name locks the truck row and marks it "无效"; an empty name
				// from the picker re-enables the truck row.
				if(TextUtils.isEmpty(bidInfo.getOrgname())){
					isTrunkEnable = true;
					tvTruck.setHint("请选择车辆");
					rlTruck.setEnabled(true);					
				} else {
					isTrunkEnable = false;
					tvTruck.setHint("无效");
					rlTruck.setEnabled(false);
				}
				break;
			case 6:
				if(bidInfo == null){
					bidInfo = new BidInfo();
				}
				bidInfo.setTruckid(data.getStringExtra("id"));
				bidInfo.setCarnum(data.getStringExtra("value"));
				tvTruck.setText(bidInfo.getCarnum());
				// The mirror of the carrier case: a non-empty plate locks the carrier row, and an
				// empty one unlocks it.
				if(TextUtils.isEmpty(bidInfo.getCarnum())){
					isCarrierEnable = true;
					tvCarrier.setHint("请选择承运方");
					rlCarrier.setEnabled(true);					
				} else {
					isCarrierEnable = false;
					tvCarrier.setHint("无效");
					rlCarrier.setEnabled(false);
				}
				break;
			case MARKER_INPUT_MODEL:
				etRemark.setText(data.getStringExtra("inputtext"));
				// Moves the cursor to the end of the inserted text so that further typing appends
				// to it.
				etRemark.setSelection(etRemark.getText().length());
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The page-start and resume calls here are paired with the page-end and pause calls in
		// onPause, so the analytics time on this screen is counted.
		MobclickAgent.onPageStart("CreateTask");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CreateTask");
		MobclickAgent.onPause(this);
	}

}
