/*
 * Shows one transport task: it reads the task id from the starting intent, loads the cached Task
 * from the local database on a background thread to fill the upper views, and in parallel asks the
 * server for the task details (TaskDetail) to fill the lower views. Both loads store their result
 * in a field and both call setBottomView, so whichever finishes last fills the bid row and the
 * add-truck button, since those need both objects. Clicks dial the driver, share a status text,
 * close the task, open the map, browse photos (from the server or from cached rows), pick a truck,
 * or open the bid or fleet contact screens. Closing a task and assigning a truck post to the
 * server and then refresh the views, and a successful close is passed to a static listener so a
 * list screen can update its row.
 */
package com.bratavik.hyr.manager.task.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.LogUtils;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.bid.ui.BidDetailActivity;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.contact.ui.ContactDetailActivity;
import com.bratavik.hyr.manager.main.selector.SelectMainActivity;
import com.bratavik.hyr.manager.service.map.TaskMapActivity;
import com.bratavik.hyr.manager.task.adapter.TaskListAdapter;
import com.bratavik.hyr.manager.task.entity.PhotoInfo;
import com.bratavik.hyr.manager.task.entity.Task;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.bratavik.hyr.manager.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务详情
 */
public class TaskDetailActivity extends Activity implements View.OnClickListener {
	/**
	 * Filled from the "taskid" intent extra; getStringExtra can return null, and then onCreate
	 * starts neither load.
	 */
	private String taskId = "";
	/**
	 * Static, so it is shared by every instance of this screen: a photo request clears it and the
	 * request's end sets it back, so repeated taps do not start parallel photo requests.
	 */
	private static boolean isPhotoClickable = true;

	private Context mContext;

	ImageView imageload, ivStatus;
	TextView texttask, timetask, textorder, timeorder, textload, timeload;
	TextView ettime, imagecount;
	TextView etxiehuo, etxiehuol, eton, etonl;
	RelativeLayout rlPhoto, rlAdress;

	private TextView tvStartCity, tvEndCity, tvShipper, tvCarrier;// 发站,到站
	private TextView tvStartDate, tvEndDate, tvFinisher;// 发站/到站时间,完成人
	private TextView tvRemark;// 备注
	private TextView tvBid, tvAddCar;
	private LinearLayout llBid;
	/**
	 * Cached row read by getDataFromDatabase; it stays null until that background read returns a
	 * row, and the close, share, phone and photo clicks are ignored until then.
	 */
	private Task task;
	/**
	 * Parsed from the server's "data" object; it stays null when the device is offline, the
	 * request fails or the reply code is not 0.
	 */
	private TaskDetail taskDetail;
	private RelativeLayout layoutCarOwen, layoutCarTeam, tvShare;
	private TextView carNum, carOwener, carTeam, tvCloseTask;
	private TextView tvLoad, tvUnload, tvPhoto, tvPhotoNum, tvRecord, tvTrunk;
	private ProDialog mProDialog;
	private RelativeLayout addr_photo, finishphone;
	private View line_view;                                        // 无车辆时隐藏
	/**
	 * Static so a caller can register it through setTaskItemListener before this screen starts; it
	 * receives the updated Task after a successful close.
	 */
	private static ITaskItemListener mTaskItemListener;          // 任务列表项监听器
	private TextView tvPhone;
	/**
	 * Fleet name taken from the truck picker's result; it is written to the view only after the
	 * server confirms the assignment.
	 */
	private String driverteam = "";// 车队

	public static void setTaskItemListener(ITaskItemListener taskItemListener) {
		mTaskItemListener = taskItemListener;
	}

	public static ITaskItemListener getTaskItemListener() {
		return mTaskItemListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_detail);
		getWindow().setBackgroundDrawable(null);
		mContext = this;
		this.taskId = getIntent().getStringExtra("taskid");
		initView();
		// Both loads run asynchronously, so either one can finish first.
		if (taskId != null) {
			getDataFromDatabase();
			getDataFromNetwork();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		// Phone, share, close and photos act on the cached task, so they wait until it has loaded.
		if (task == null && (v.getId() == R.id.finish_phone || v.getId() == R.id.tv_share_task
				|| v.getId() == R.id.tv_close_task || v.getId() == R.id.photos)) {
			return;
		}
		switch (v.getId()) {

		case R.id.finish_phone:
			String phone = task.getPhone();
			if (!TextUtils.isEmpty(phone)) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.DIAL");
				intent.setData(Uri.parse("tel:" + phone));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		case R.id.tv_share_task:
			String strMessage = "";
			// The divisions treat latertime as seconds: 3725 gives hour 1, minute (3725 % 3600) /
			// 60 = 2 and second 5, so the text reads "1小时2分5秒"; a part that is 0 is left out, so
			// 3600 gives only "1小时".
			if (task.getLatertime() > 0) {
				int laterTime = task.getLatertime();
				int hour = laterTime / 3600;
				int minute = (laterTime % 3600) / 60;
				int second = laterTime % 60;
				String time = "";
				if (hour > 0) {
					time += (hour + "小时");
				}
				if (minute > 0) {
					time += (minute + "分");
				}
				if (second > 0) {
					time += (second + "秒");
				}
				strMessage = "任务晚了" + time;
			} else if (task.getStatusCode() == 2 || task.getStatusCode() == 3) {
				strMessage = "已于" + task.getFinishtime() + "到达目的地";

			} else if (!TextUtils.isEmpty(task.getCarrier())) {
				strMessage = "从" + task.getFromcityname() + "--"
						+ task.getTocityname() + "的任务已经由"
						+ task.getCarrier() + "公司承运";
			} else if (!TextUtils.isEmpty(task.getCarnum())) {
				strMessage = "从" + task.getFromcityname() + "--"
						+ task.getTocityname() + "的任务已经由"
						+ task.getCarnum() + "车承运";
			}
			new ShareDialog(TaskDetailActivity.this, strMessage).createDialog()
					.show();
			break;
		case R.id.tv_close_task:
			// The dialog stays up until the response or the error callback dismisses it.
			mProDialog = new ProDialog(this, "正在请求...");
			mProDialog.show();
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", task.getId());
			new DataSync(this).taskFinish(params,
					new DataSync.DataSyncListener() {

						@Override
						public void onResponse(Object response) {
							mProDialog.dismiss();
							Log.v("TaskFragment", (String) response);
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject((String) response);
								int code = jsonObject.getInt("code");
								// Only code 0 changes anything; any other code leaves the task as
								// it was and only dismisses the dialog.
								if (code == 0) {
									JSONObject data = jsonObject
											.getJSONObject("data");
									// mTask is the same object as task, so the fields below update
									// the cached task in place before it is saved.
									Task mTask = task;
									mTask.setFinishtime(data
											.optString("finishtime"));
									mTask.setStatusCode(data.optInt("status"));
									mTask.setLatertime(data.optInt("latertime"));
									mTask.setUpdateuser(data
											.optString("updateuser"));
									mTask.setUpdateusername(data
											.optString("updateusername"));
									// Saved through the same database handle (key 1) that every
									// read in this class uses, so the reload below sees the new
									// status.
									DbHelper.getDbUtils((short) 1)
											.saveOrUpdate(mTask);

									// Reloading redraws the top views from the saved row; it also
									// calls setBottomView, which hides the add-truck button once
									// the status is 2 or more.
									getDataFromDatabase();
									// update task item list
									if (mTaskItemListener != null) {
										mTaskItemListener.update(mTask);
									}
								}
							} catch (Exception e) {
								// Parse or database errors are only logged; the dialog has already
								// been dismissed at the top of the callback.
								e.printStackTrace();
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							mProDialog.dismiss();
							error.printStackTrace();
						}
					});
			break;
		case R.id.caraddress:
			Intent mapIntent = new Intent(this, TaskMapActivity.class);
			// The tag is the task id set in setTopView; the click listener for this row is also
			// attached there, so this case can only run after the task has loaded.
			mapIntent.putExtra("taskid", v.getTag().toString());
			// 添加启动模式为在栈中复用Activity的FLAG
			mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mapIntent);
			break;
		case R.id.photos:
			// A tap while a photo request is in flight does nothing.
			if (!isPhotoClickable) {
				return;
			}

			isPhotoClickable = false;

			final List<String> imageUrls = new ArrayList<String>();
			final List<String> imageDescriptions = new ArrayList<String>();

			if (NetWorkDetectionUtils.checkNetworkAvailable(this)) {
				Map<String, String> mParams = new HashMap<String, String>();
				mParams.put("task_id", task.getId());
				// Snapshot of the cached photo count, compared with the server's count below.
				final int photoNum = task.getPhotos();
				new DataSync(mContext).taskImage(mParams,
						new DataSync.DataSyncListener() {

							@Override
							public void onResponse(Object response) {
								Log.v("TaskFragment", (String) response);
								List<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
								try {
									JSONObject jsonObject = new JSONObject(
											(String) response);
									int code = jsonObject.getInt("code");
									if (code == 0) {
										JSONArray photos = jsonObject
												.getJSONArray("data");
										int num = photos.length();
										// When the server's count differs, the new count is saved
										// so the badge shows it after the next setTopView.
										if (num != photoNum) {
											task.setPhotos(num);
											DbHelper.getDbUtils((short) 1)
													.saveOrUpdate(task);
										}
										// With zero photos no screen opens; the finally block
										// still re-enables taps.
										if (num > 0) {
											for (int i = 0; i < num; i++) {
												PhotoInfo photo = new PhotoInfo();
												JSONObject photoobj = photos
														.getJSONObject(i);
												photo.setId(photoobj
														.optString("id"));
												photo.setTaskid(task.getId());
												photo.setPath(photoobj
														.optString("path"));
												// URLs and descriptions are appended in the same
												// loop, so index i of both arrays belongs to the
												// same photo.
												imageUrls.add(photoobj
														.optString("path"));
												photo.setInfo(photoobj
														.optString("info"));
												imageDescriptions
														.add(photoobj
																.optString("info"));
												photo.setCreatetime(photoobj
														.optString("createtime"));
												photoList.add(photo);
											}
											// The rows are saved so that the offline branch can
											// later show these photos.
											DbHelper.getDbUtils((short) 1)
													.saveOrUpdateAll(photoList);
											Intent imageIntent = new Intent(
													getApplicationContext(),
													ImagePagerActivity.class);
											// The pager screen gets the paths under "images" and
											// the texts under "descriptions" as String arrays.
											imageIntent
													.putExtra(
															"images",
															imageUrls
																	.toArray(new String[imageUrls
																			.size()]));
											imageIntent.putExtra(
													"descriptions",
													imageDescriptions
															.toArray(new String[imageDescriptions
																	.size()]));
											// 添加启动模式为在栈中复用Activity的FLAG
											imageIntent
													.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
															| Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(imageIntent);
										}
									}
								} catch (Exception e) {
									// The return still runs the finally block, so a parse error
									// re-enables taps too.
									return;
								} finally {
									isPhotoClickable = true;
								}
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								error.printStackTrace();
								isPhotoClickable = true;
							}
						});
			} else {
				// 离线
				imageUrls.addAll(TaskListAdapter.getCacheImages(task.getId()));
				if (imageUrls.size() > 0) {
					Intent imageIntent = new Intent(TaskDetailActivity.this,
							ImagePagerActivity.class);
					imageIntent.putExtra("images",
							imageUrls.toArray(new String[imageUrls.size()]));
					imageIntent.putExtra(
							"descriptions",
							imageDescriptions
									.toArray(new String[imageDescriptions
											.size()]));
					// 添加启动模式为在栈中复用Activity的FLAG
					imageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(imageIntent);
				}
				// The offline branch finishes synchronously, so taps are re-enabled right away.
				isPhotoClickable = true;
			}
			break;
		case R.id.tv_addTruck:
			// 空车台车辆列表单选
			SelectMainActivity.currMode = SelectMainActivity.MODE_SINGLE_TRUCK;
			SelectMainActivity.currTitle = "选择车辆";
			Intent truckIntent = new Intent(this, SelectMainActivity.class);
			startActivityForResult(truckIntent, 1);
			break;
		case R.id.layout_carteam:
			// The contact screen opens only when the server gave a fleet org code.
			if (taskDetail != null
					&& !TextUtils.isEmpty(taskDetail.teamorgcode)) {
				Intent teamintent = new Intent(this,
						ContactDetailActivity.class);
				teamintent.putExtra("orgcode", taskDetail.getTeamorgcode());
				startActivity(teamintent);
			}
			break;
		case R.id.ll_bid:
			// A non-empty exchange_id links the task to a bid; otherwise a toast says there is
			// none.
			if (!TextUtils.isEmpty(taskDetail.getExchange_id())) {
				Intent bidIntent = new Intent(TaskDetailActivity.this,
						BidDetailActivity.class);
				bidIntent.putExtra("bid_id",
						taskDetail.getExchange_id());
				startActivity(bidIntent);
			} else {
				ToastUtils.show(TaskDetailActivity.this,
						getString(R.string.no_connected_bid));
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns another result code and changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				// The picked truck is written only to the in-memory task and not saved; if the
				// assignment fails, addTruck reloads the row from the database, which drops these
				// changes.
				task.setTruckid(data.getStringExtra("id"));
				task.setCarnum(data.getStringExtra("value"));
				// Driver phone, name and fleet overwrite the earlier values only when the picker
				// returned non-empty text.
				if (!TextUtils.isEmpty(data.getStringExtra("driverphone"))) {
					task.setPhone(data.getStringExtra("driverphone"));
				}
				if (!TextUtils.isEmpty(data.getStringExtra("drivername"))) {
					task.setDrivername(data.getStringExtra("drivername"));
				}
				if (!TextUtils.isEmpty(data.getStringExtra("driverteam"))) {
					driverteam = data.getStringExtra("driverteam");
				}
				if (TextUtils.isEmpty(task.getId())) {
					ToastUtils.show(this, "请选择派送车辆！");
				} else {
					// The request carries the task id and the newly picked truck id.
					Map<String, String> mParams = new HashMap<String, String>();
					mParams.put("task_id", task.getId());
					mParams.put("truckid", task.getTruckid());
					LogUtils.e(mParams.toString());
					addTruck(mParams);
				}
				break;
			}
		}

	}

	/**
	 * 获取本地任务数据
	 */
	private void getDataFromDatabase() {

		// The database read runs off the main thread; onPostExecute runs on the main thread, where
		// the views may be touched.
		new AsyncTask<Void, Void, Task>() {

			@Override
			protected Task doInBackground(Void... params) {
				Task task = null;
				try {
					// Looks up the row whose id is taskId; a database error is logged and null is
					// returned.
					task = DbHelper.getDbUtils((short) 1)
							.findById(Task.class, taskId);
				} catch (DbException e) {
					e.printStackTrace();
				}
				return task;
			}

			@Override
			protected void onPostExecute(Task result) {
				super.onPostExecute(result);
				// With no cached row, the old task and the views stay as they were.
				if (result != null) {
					task = result;
					setTopView();
					// The network details may have come first; the bid row and the add-truck button
					// wait for the task.
					setBottomView();
				}
			}

		}.execute();
	}

	/**
	 * 获取任务信息 (网络)
	 */
	private void getDataFromNetwork() {
		// Offline, only a toast is shown; taskDetail stays null and the lower views stay empty.
		if (NetWorkDetectionUtils.checkNetworkAvailable(this) == true) {
			mProDialog = new ProDialog(this, "正在获取任务详情信息...");
			mProDialog.show();

			Response.Listener<String> listener = new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					Log.v("TaskDetailActivity", response);
					mProDialog.dismiss();
					// 解析数据
					try {
						JSONObject jsonObject = new JSONObject(response);
						int code = jsonObject.getInt("code");
						if (code == 0) {
							// Gson fills TaskDetail by matching JSON keys to its field names, so a
							// renamed field stops being filled.
							String data = jsonObject.getString("data");
							taskDetail = new Gson().fromJson(data,
									new TypeToken<TaskDetail>() {
									}.getType());
						}

						// 设置底部信息
						setBottomView();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mProDialog.dismiss();
					// 设置底部信息
					setBottomView();
					error.printStackTrace();
				}
			};

			Map<String, String> mParams = new HashMap<String, String>();
			// Same value as the taskId field, read again from the intent.
			mParams.put("id", getIntent().getStringExtra("taskid"));
			DataSync dataSync = new DataSync(this);
			dataSync.taskShow(mParams, listener, errorListener);
		} else {
			ToastUtils.show(TaskDetailActivity.this,
					R.string.error_net_failed);
		}
	}

	/**
	 * Binds the views and most click listeners; the address and photo rows get their listeners in
	 * setTopView, so they do not react until the task has loaded.
	 */
	private void initView() {
		imageload = (ImageView) findViewById(R.id.image_load);
		textload = (TextView) findViewById(R.id.tv_load_over);
		textorder = (TextView) findViewById(R.id.tv_order_over);
		texttask = (TextView) findViewById(R.id.tv_task_over);
		timeload = (TextView) findViewById(R.id.time_load);
		timeorder = (TextView) findViewById(R.id.time_order);
		timetask = (TextView) findViewById(R.id.time_task);
		imagecount = (TextView) findViewById(R.id.image_count);
		ettime = (TextView) findViewById(R.id.et_time);
		ivStatus = (ImageView) findViewById(R.id.iv_status);
		etxiehuo = (TextView) findViewById(R.id.et_xiehuo);
		eton = (TextView) findViewById(R.id.et_on);
		etxiehuol = (TextView) findViewById(R.id.et_xiehuo_l);
		etonl = (TextView) findViewById(R.id.et_on_l);
		rlPhoto = (RelativeLayout) findViewById(R.id.photos);
		rlAdress = (RelativeLayout) findViewById(R.id.caraddress);
		addr_photo = (RelativeLayout) findViewById(R.id.addr_photo);
		line_view = findViewById(R.id.line_view);

		tvShipper = (TextView) findViewById(R.id.tv_tuoyunfang);
		tvCarrier = (TextView) findViewById(R.id.tv_chengyunfang);
		tvFinisher = (TextView) findViewById(R.id.tv_finisher);
		tvRemark = (TextView) findViewById(R.id.tv_remark);
		tvBid = (TextView) findViewById(R.id.tv_task_bid);
		llBid = (LinearLayout) findViewById(R.id.ll_bid);
		llBid.setOnClickListener(this);
		tvAddCar = (TextView) findViewById(R.id.tv_addTruck);
		tvAddCar.setOnClickListener(this);
		tvShare = (RelativeLayout) findViewById(R.id.tv_share_task);
		tvShare.setOnClickListener(this);
		tvCloseTask = (TextView) findViewById(R.id.tv_close_task);
		tvCloseTask.setOnClickListener(this);
		carNum = (TextView) findViewById(R.id.tv_carnum);
		carOwener = (TextView) findViewById(R.id.tv_carowener);
		carTeam = (TextView) findViewById(R.id.tv_carteam);
		layoutCarTeam = (RelativeLayout) findViewById(R.id.layout_carteam);
		layoutCarTeam.setOnClickListener(this);
		finishphone = (RelativeLayout) findViewById(R.id.finish_phone);
		finishphone.setOnClickListener(this);

	}

	private void setTopView() {
		// The address and photo row and its divider show only when a truck is assigned.
		if (!TextUtils.isEmpty(task.getTruckid())) {
			addr_photo.setVisibility(View.VISIBLE);
			line_view.setVisibility(View.VISIBLE);
		} else {
			addr_photo.setVisibility(View.GONE);
			line_view.setVisibility(View.GONE);
		}
		etxiehuo.setText(task.getFromcityname());
		eton.setText(task.getTocityname());

		// The literal text "null" is treated like an empty address, so the view keeps its layout
		// text.
		if (!TextUtils.isEmpty(task.getFromaddress())
				&& !"null".equals(task.getFromaddress())) {
			etxiehuol.setText(task.getFromaddress());
		}
		if (!TextUtils.isEmpty(task.getToaddress())
				&& !"null".equals(task.getToaddress())) {
			etonl.setText(task.getToaddress());
		}
		// The substrings read characters 11–16, 5–7 and 8–10, which fits a "yyyy-MM-dd HH:mm:ss"
		// string and renders as "HH:mm MM/dd"; a shorter string throws.
		String time = task.getCreatetime();
		timeorder.setText(time.substring(11, 16) + " "
				+ time.substring(5, 7) + "/" + time.substring(8, 10));

		int status_flag = R.drawable.task_tu;
		// latertime is checked first, so a late task gets the late icon whatever its status code;
		// after that, status 1 or less, 2 or 3, and 10 each get their own branch, and any other
		// code is drawn like 1 or less.
		if (task.getLatertime() > 0) {
			// A late task cannot be closed again, so the close button is hidden.
			tvCloseTask.setVisibility(View.GONE);
			status_flag = R.drawable.task_wan;
			imageload.setImageResource(R.drawable.renw_zhuangt_gre_03);
			texttask.setTextColor(getResources().getColor(
					R.color.text_color_pressed));
			textload.setTextColor(mContext.getResources().getColor(
					R.color.text_color_pressed));
			String t = task.getFinishtime();
			timetask.setText(t.substring(11, 16) + " " + t.substring(5, 7)
					+ "/" + t.substring(8, 10));
			// With no load time recorded, the finish time is shown as the load time.
			if (TextUtils.isEmpty(task.getTruckloadtime())
					|| "null".equals(task.getTruckloadtime())) {
				timeload.setText(t.substring(11, 16) + " " + t.substring(5, 7)
						+ "/" + t.substring(8, 10));
			} else {
				String load = task.getTruckloadtime();
				timeload.setText(load.substring(11, 16) + " "
						+ load.substring(5, 7) + "/" + load.substring(8, 10));
			}
		} else if (task.getStatusCode() <= 1) {
			status_flag = R.drawable.task_tu;
			imageload.setImageResource(R.drawable.renw_zhuangt_gre_01);
			textload
					.setTextColor(getResources().getColor(R.color.truck_item_grey));
			texttask
					.setTextColor(getResources().getColor(R.color.truck_item_grey));
		} else if (task.getStatusCode() == 2 || task.getStatusCode() == 3) {
			tvCloseTask.setVisibility(View.GONE);
			status_flag = R.drawable.task_da;
			imageload.setImageResource(R.drawable.renw_zhuangt_gre_03);
			texttask.setTextColor(getResources().getColor(
					R.color.text_color_pressed));
			textload.setTextColor(mContext.getResources().getColor(
					R.color.text_color_pressed));
			String t = task.getFinishtime();
			timetask.setText(t.substring(11, 16) + " " + t.substring(5, 7)
					+ "/" + t.substring(8, 10));
			if (TextUtils.isEmpty(task.getTruckloadtime())
					|| "null".equals(task.getTruckloadtime())) {
				timeload.setText(t.substring(11, 16) + " " + t.substring(5, 7)
						+ "/" + t.substring(8, 10));
			} else {
				String load = task.getTruckloadtime();
				timeload.setText(load.substring(11, 16) + " "
						+ load.substring(5, 7) + "/" + load.substring(8, 10));
			}
		} else if (task.getStatusCode() == 10) {
			status_flag = R.drawable.task_tu;
			imageload.setImageResource(R.drawable.renw_zhuangt_gre_02);
			textload.setTextColor(getResources().getColor(
					R.color.text_color_pressed));
			texttask
					.setTextColor(getResources().getColor(R.color.truck_item_grey));
			String load = task.getTruckloadtime();
			if (!TextUtils.isEmpty(load) && !"null".equals(load)) {
				timeload.setText(load.substring(11, 16) + " "
						+ load.substring(5, 7) + "/" + load.substring(8, 10));
			}
		} else {
			status_flag = R.drawable.task_tu;
			imageload.setImageResource(R.drawable.renw_zhuangt_gre_01);
			textload
					.setTextColor(getResources().getColor(R.color.truck_item_grey));
			texttask
					.setTextColor(getResources().getColor(R.color.truck_item_grey));
		}
		ivStatus.setImageResource(status_flag);

		// The photo badge shows the cached count, and hides at 0.
		if (task.getPhotos() > 0) {
			imagecount.setVisibility(View.VISIBLE);
			imagecount.setText(task.getPhotos() + "");
		} else {
			imagecount.setVisibility(View.GONE);
		}
		// onClick reads this tag to pass the task id to the map screen.
		rlAdress.setTag(task.getId());

		rlAdress.setOnClickListener(this);
		rlPhoto.setOnClickListener(this);

		if (!TextUtils.isEmpty(task.getUpdateusername())) {
			tvFinisher.setText(task.getUpdateusername() + "");
		}
		if (!TextUtils.isEmpty(task.getRemark())) {
			tvRemark.setText(task.getRemark() + "");
		}
	}

	/**
	 * 设置底部信息 :车辆，托运方，承运方
	 */
	private void setBottomView() {
		// Does nothing until the server details have arrived.
		if (taskDetail != null) {
			ettime.setText(taskDetail.getTransitTime());
			// Concatenating with "" shows a null field as the text "null".
			tvCarrier.setText(taskDetail.getCarrier() + "");
			tvShipper.setText(taskDetail.getShipper() + "");
			carOwener.setText(taskDetail.getDrivername() + "");
			carNum.setText(taskDetail.getCarnum() + "");
			if (!TextUtils.isEmpty(taskDetail.getTeamorgname())) {
				carTeam.setText(taskDetail.getTeamorgname() + "");
			}
			// The bid row and the add-truck button read the cached task, so they wait for it.
			if (task == null) {
				return;
			}
			if (!TextUtils.isEmpty(taskDetail.getExchange_id())) {
				tvBid.setText(task.getFromcityname() + "-"
						+ task.getTocityname());
				llBid.setVisibility(View.VISIBLE);
			}
			// The add-truck button is shown only when the server reports no truck and either there
			// is no org code or the logged-in user's organization name differs from orgname, and
			// only while the task status is below 2.
			if (TextUtils.isEmpty(taskDetail.getTruckid())
					&& (TextUtils.isEmpty(taskDetail.getOrgcode()) || !HyrApplication
							.getApplication().getLoginUser().getOrgan().getName()
							.equals(taskDetail.getOrgname()))) {
				if (task.getStatusCode() < 2) {
					tvAddCar.setVisibility(View.VISIBLE);
				} else {
					tvAddCar.setVisibility(View.GONE);
				}
			} else {
				tvAddCar.setVisibility(View.GONE);
			}
		}
	}

	public void back(View v) {
		finish();
	}

	/**
	 * 添加车辆
	 */
	public void addTruck(Map<String, String> mParams) {
		// Runs after onActivityResult has put the picked truck into the in-memory task; on success
		// the views are filled from it, and nothing is saved to the database here.
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.v("TaskDetailActivity", response);
				try {
					JSONObject jsobject = new JSONObject(response);
					int code;
					code = jsobject.getInt("code");
					if (code == 0) {
						carNum.setText(task.getCarnum());
						if (task.getDrivername() != null) {
							carOwener.setText(task.getDrivername());
						}
						if (task.getPhone() != null) {
						}

						// driverteam is non-empty only if the picker returned a fleet name.
						if (!"".equals(driverteam)) {
							carTeam.setText(driverteam);
						}
						// With a truck now assigned, the button is hidden.
						tvAddCar.setVisibility(View.GONE);
						ToastUtils.show(TaskDetailActivity.this, "派车成功");
					} else {
						ToastUtils.show(TaskDetailActivity.this, "派车失败");
						// The cached task, without the unconfirmed truck, is read back.
						getDataFromDatabase();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				ToastUtils.show(TaskDetailActivity.this, "派车失败");
				// A network error is handled like a rejected assignment: toast, then reload the
				// cached task.
				getDataFromDatabase();
			}
		};

		DataSync dataSync = new DataSync(mContext);
		dataSync.taskAddTruck(mParams, listener, errorListener);
	}

	/**
	 * 检索图片
	 */
	public static List<String> getCacheImages(String task_id) {
		List<String> urls = new ArrayList<String>();
		Selector selector = Selector.from(PhotoInfo.class).where("taskid", "=",
				task_id);
		List<PhotoInfo> list = new ArrayList<PhotoInfo>();
		try {
			list = DbHelper.getDbUtils((short) 1).findAll(
					selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// findAll may return null, which gives an empty list here too.
		if (list != null && list.size() > 0) {
			for (PhotoInfo p : list) {
				urls.add(p.getPath());
			}
		}
		return urls;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing for analytics; each start here pairs with the end in onPause.
		MobclickAgent.onPageStart("TaskDetail");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskDetail");
		MobclickAgent.onPause(this);
	}

	/**
	 * Target for Gson in getDataFromNetwork; each field is filled from the JSON key with the same
	 * name, and a missing key leaves it null.
	 */
	class TaskDetail {
		private String carnum;// 车牌号
		private String phone;// 联系电话
		private String shipper;// 托运方
		private String carrier;// 承运方
		private String drivername;// 司机姓名
		private String remark;// 备注
		private String truckid;// 车辆id
		private String orgcode;// 车来自机构
		private String orgname;// 机构名称
		private String teamorgcode;// 车队机构，编号
		private String teamorgname;// 车队机构，名称
		/**
		 * Shown unchanged in the ettime view.
		 */
		private String transitTime;
		private String exchange_id;// 当前任务所对应运价，id

		public TaskDetail() {
		}

		public String getExchange_id() {
			return exchange_id;
		}

		public void setExchange_id(String exchange_id) {
			this.exchange_id = exchange_id;
		}

		public String getCarnum() {
			return carnum;
		}

		public void setCarnum(String carnum) {
			this.carnum = carnum;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getShipper() {
			return shipper;
		}

		public void setShipper(String shipper) {
			this.shipper = shipper;
		}

		public String getCarrier() {
			return carrier;
		}

		public void setCarrier(String carrier) {
			this.carrier = carrier;
		}

		public String getDrivername() {
			return drivername;
		}

		public void setDrivername(String drivername) {
			this.drivername = drivername;
		}

		public String getRemark() {
			return remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public String getTruckid() {
			return truckid;
		}

		public void setTruckid(String truckid) {
			this.truckid = truckid;
		}

		public String getOrgcode() {
			return orgcode;
		}

		public void setOrgcode(String orgcode) {
			this.orgcode = orgcode;
		}

		public String getOrgname() {
			return orgname;
		}

		public void setOrgname(String orgname) {
			this.orgname = orgname;
		}

		public String getTeamorgcode() {
			return teamorgcode;
		}

		public void setTeamorgcode(String teamorgcode) {
			this.teamorgcode = teamorgcode;
		}

		public String getTeamorgname() {
			return teamorgname;
		}

		public void setTeamorgname(String teamorgname) {
			this.teamorgname = teamorgname;
		}

		public String getTransitTime() {
			return transitTime;
		}

		public void setTransitTime(String transitTime) {
			this.transitTime = transitTime;
		}

	}
}
