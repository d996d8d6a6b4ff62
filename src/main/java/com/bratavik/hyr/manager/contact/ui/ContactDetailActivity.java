/*
 * Shows one business contact's profile and drives the relationship actions on it. requestDestail
 * fetches the contact named by the "orgcode" intent extra, parses it into mUserInfo, saves it
 * locally and only then calls setupViews. setupViews fills the labels and picks which panels show
 * from the relation status. Each button sends a DataSync request; on success the handler updates
 * mUserInfo, saves it, and switches panels. Back and the title bar return mActivityResult/isdelete
 * or message/indexMessage to the caller. The static totalNum, loaded by getTotalCarNum, gates
 * every sharing option.
 */
package com.bratavik.hyr.manager.contact.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.LogUtils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.Constants;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.net.DataSync.DataSyncListener;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.contact.entity.UserInfo;
import com.bratavik.hyr.manager.main.selector.SelectMainActivity;
import com.bratavik.hyr.manager.main.ui.MainActivity;
import com.bratavik.hyr.manager.widget.CustomDialog;
import com.bratavik.hyr.manager.widget.MessageDialog;
import com.bratavik.hyr.manager.widget.PopMenu;
import com.bratavik.hyr.manager.widget.PopShareMenu;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人详情界面
 */
public class ContactDetailActivity extends Activity implements OnClickListener {

	private static final String TAG = "ContactDetailActivity";
	private Context mContext;
	private TextView tvShare;
	private RelativeLayout llButtons;
	private RelativeLayout rlShare;
	private TextView tvSign;
	private TextView tvAbout;
	private Button btnAgree;
	private Button btnRefuse;
	private TextView tvPlate;
	private ImageView ivAuth;

	private LinearLayout mLlWaitting;
	private TextView mTvEmptyMessage;
	private RelativeLayout mRlMsg;
	private EditText mEtMsg;
	private Button mBtnRefuse;
	private TextView mTvTitle;
	private TextView mCompanyType;
	private LinearLayout allTotalLayout;
	private TextView allTotal;
	private TextView tvOwnTruckNumber;
	private LinearLayout layoutOwnTruck;
	private ImageView mIvSendMessage;
	private ImageView mIvMore;
	private PopMenu popMenu;
	private PopShareMenu pm;
	private ImageView ivImage;
	private RelativeLayout layoutShare;
	private TextView sharetv;
	/** The share label shown before the last pick, put back when the pick is cancelled (取消 cancels too). */
	private CharSequence mShareShown;
	/**
	 * Shared by both share MessageDialogs and the selected-trucks dialog. Their cancel buttons
	 * call cancel(), so this listener runs and puts back the label saved in mShareShown. Confirm
	 * buttons only dismiss, which leaves the new label in place.
	 */
	private final DialogInterface.OnCancelListener mShareCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			sharetv.setText(mShareShown);
		}
	};
	private UserInfo mUserInfo;
	/**
	 * Set true only after a successful apply, relation delete or shield change. When true, back
	 * and the title return RESULT_OK with the updated UserInfo and the isdelete flag.
	 */
	private boolean mActivityResult = false;
	/**
	 * Becomes true only after relationCancel succeeds; it is sent to the caller under "isdelete".
	 */
	private boolean isdelete = false;
	private static final int RESULT_CODE_DELETE_RELATION = 1001;
	private ProDialog mProDialog;
	/**
	 * Values sent as isPush to shieldMessage and stored back into is_push. When is_push is "1" the
	 * menu offers blocking and sends "0"; when it is "0" the menu offers unblocking and sends "1".
	 */
	private static final String NOT_SHIELD_STATUS = "1";
	private static final String SHIELD_STATUS = "0";
	/**
	 * These codes match both the share_type read from the server and the teamShareType sent by
	 * shareAllTruck and shareAll.
	 */
	private static final String CHOOSE_SHARE = "1";
	private static final String ALL_SHARE = "2";
	private static final String END_SHARE = "0";
	private ProDialog requestDialog;
	private String isShield = "";
	/**
	 * Static, so it outlives this activity. It is empty until getTotalCarNum succeeds. The share
	 * options go on only when it is non-empty and parses to a number above zero.
	 */
	public static String totalNum = "";
	/**
	 * Static, set in setupViews from the "fromTruck" extra. If the extra is present with some
	 * other text, the flag keeps the value it held before.
	 */
	public static boolean shieldShare = false;
	/**
	 * Two hours in seconds: 2 * 60 * 60 = 7200. onActivityResult divides it by 3600 and passes 2
	 * to showSendDialog.
	 */
	private String mEffectDuration = String.valueOf(2 * 60 * 60);
	private int SHOW = 1;
	private int HIDE = 0;
	private MessageDialog mMessageDialog;
	/**
	 * Set to the contact's orgcode after cancelling an application, rejecting or agreeing, with
	 * indexMessage set to the new status as an int. A non-empty value makes back and the title
	 * return VISIBLE_NONE instead.
	 */
	private String message = "";
	private int indexMessage = -1;
	/**
	 * Result code the caller receives when message is set, carrying "message" and "indexmg".
	 */
	public static final int VISIBLE_NONE = 3102;
	/**
	 * Read from the intent in setupViews and passed unchanged to relationApply.
	 */
	private String source = "";
	private String subSource = "";
	/**
	 * 选择发送的车辆的列表
	 */
	private List<String> mSendList;
	/**
	 * 选择共享车辆的请求码
	 */
	private static final int REQUEST_CODE_SEND_TO = 3101;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are looked up first, then the detail request is sent. setupViews reads mUserInfo,
		// so it runs only from the request's callback, not here.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);
		mContext = this;
		MainActivity.imgShow_Cont = false;
		// Progress dialog shared by the cancel-application, reject and agree requests; the other
		// requests make their own ProDialog in mProDialog.
		requestDialog = new ProDialog(mContext,
				mContext.getString(R.string.committing));
		initView();
		requestDestail();
	}

	private void initView() {
		mLlWaitting = (LinearLayout) findViewById(R.id.ll_waitting);
		mTvEmptyMessage = ((TextView) findViewById(R.id.tv_empty_message));
		mRlMsg = ((RelativeLayout) findViewById(R.id.rl_msg));
		mEtMsg = ((EditText) findViewById(R.id.et_msg));
		mBtnRefuse = ((Button) findViewById(R.id.btn_refuse));

		mTvTitle = ((TextView) findViewById(R.id.tv_title));
		mIvSendMessage = ((ImageView) findViewById(R.id.iv_send_message));
		mIvSendMessage.setVisibility(View.INVISIBLE);
		mIvMore = ((ImageView) findViewById(R.id.iv_more));
		llButtons = (RelativeLayout) findViewById(R.id.ll_buttons);

		btnRefuse = (Button) findViewById(R.id.btn_refuse_ad);
		btnAgree = (Button) findViewById(R.id.btn_agree);
		mCompanyType = (TextView) findViewById(R.id.btn_plate);
		tvPlate = (TextView) findViewById(R.id.tv_plate);
		tvSign = (TextView) findViewById(R.id.tv_sign);
		tvAbout = (TextView) findViewById(R.id.tv_about);
		rlShare = (RelativeLayout) findViewById(R.id.layout_share);
		// tvShare and sharetv are the same TextView. Text set through one is overwritten by the
		// other.
		tvShare = (TextView) findViewById(R.id.tv_share);
		sharetv = (TextView) findViewById(R.id.tv_share);
		ivImage = (ImageView) findViewById(R.id.to_img);
		layoutShare = (RelativeLayout) findViewById(R.id.share_trunk);

		tvOwnTruckNumber = (TextView) findViewById(R.id.tv_own_truck_owner);
		// setFlags replaces the paint's whole flag set with the underline flag.
		tvOwnTruckNumber.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		layoutOwnTruck = (LinearLayout) findViewById(R.id.own_truck_number);

		ivAuth = (ImageView) findViewById(R.id.renzhengis);

		allTotal = (TextView) findViewById(R.id.tv_truck_me_count);
		allTotal.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		allTotalLayout = (LinearLayout) findViewById(R.id.all_trucks);
		// Only the title is clickable before the details arrive. The other listeners are attached
		// in setupViews.
		mTvTitle.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
	private void setupViews() {
		source = getIntent().getStringExtra("source");
		subSource = getIntent().getStringExtra("subSource");
		if (getIntent().getStringExtra("fromTruck") != null) {
			if ("fromTruck".equals(getIntent().getStringExtra("fromTruck"))) {
				// Opened from a truck screen, the share row is hidden further down regardless of
				// relation status.
				shieldShare = true;
			}
		} else {
			shieldShare = false;
		}
		// 设置监听
		btnRefuse.setOnClickListener(this);
		btnAgree.setOnClickListener(this);
		mBtnRefuse.setOnClickListener(this);
		mIvSendMessage.setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		mIvMore.setOnClickListener(this);
		// 设置联系人数据
		String company_type = mUserInfo.getCompany_type();
		// CompanyTypeHelper maps the contact's company_type to both the label text and its
		// background resource.
		mCompanyType.setText(CompanyTypeHelper.getCompanyType(company_type));
		mCompanyType.setBackgroundResource(CompanyTypeHelper
				.getCompanyTypeResource(company_type));
		tvPlate.setText(mUserInfo.getOrgname());
		tvSign.setText(mUserInfo.getSign());
		tvAbout.setText(mUserInfo.getAbout());
		if (shieldShare) {
			layoutShare.setVisibility(View.GONE);
		}
		if ("1".equals(mUserInfo.getIsauth())) {
			ivAuth.setVisibility(View.VISIBLE);
		} else {
			ivAuth.setVisibility(View.GONE);
		}
		// String.valueOf lets the check compare the flag as text whatever type the getter returns.
		// A total of "5" shows "5 辆" and opens the team truck list. A total of "0" or null shows
		// "无" with no click handler.
		if ("1".equals(String.valueOf(mUserInfo.getIs_teamtruckshow()))) {
			// "0".equals(null) is false, so the null check after it still guards the text below.
			if (!"0".equals(mUserInfo.getTeamTotal())
					&& mUserInfo.getTeamTotal() != null) {
				tvOwnTruckNumber.setText(mUserInfo.getTeamTotal() + " 辆");
				layoutOwnTruck.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								OwnTrucksActivity.class);
						intent.putExtra("orgcode", mUserInfo.getOrgcode());
						intent.putExtra("orgname", mUserInfo.getOrgname());
						mContext.startActivity(intent);

					}
				});
			} else {
				tvOwnTruckNumber.setText("无");
			}
		} else {
			layoutOwnTruck.setVisibility(View.GONE);
		}
		if ("1".equals(String.valueOf(mUserInfo.getIs_alltruckshow()))) {
			if (!"0".equals(mUserInfo.getAllTotal())
					&& mUserInfo.getAllTotal() != null) {
				allTotal.setText(mUserInfo.getAllTotal() + " 辆");
				allTotalLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								OwnTrucksActivity.class);
						intent.putExtra("orgcode", mUserInfo.getOrgcode());
						intent.putExtra("orgname", mUserInfo.getOrgname());
						// The "mode" extra set to "1" is the only difference from the team-truck
						// intent above.
						intent.putExtra("mode", "1");
						mContext.startActivity(intent);

					}
				});
			} else {
				allTotal.setText("无");
			}
		} else {
			allTotalLayout.setVisibility(View.GONE);
		}
		// Only cooperated contacts get the share row; every other status hides it in the else
		// branch.
		if (Constants.RELATION_STATUS_COOPERATED.equals(mUserInfo.getStatus())) {
			// Overwritten right away when share_type is one of the three known codes. Otherwise
			// the raw is_share value stays visible.
			tvShare.setText(mUserInfo.getIs_share());
			String shareType = mUserInfo.getShare_type();
			if (END_SHARE.equals(shareType)) {
				sharetv.setText("停止共享");
			} else if (CHOOSE_SHARE.equals(shareType)) {
				sharetv.setText("选择共享");
			} else if (ALL_SHARE.equals(shareType)) {
				sharetv.setText("全部共享");
			}
			// 修改分享类型
			rlShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					MobclickAgent.onEvent(mContext, "ContactChangeShareType");
					// A new popup is made on every tap. Item positions 0, 1 and 2 mean share all,
					// share selected, and stop sharing.
					pm = new PopShareMenu(mContext);
					pm.showAsDropDown(v);
					pm.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View shareview, int position, long id) {
							pm.dismiss();
							pm.setSelected(position);
							// Saves the label before it is changed. If the user backs out,
							// mShareCancel or onActivityResult can put it back.
							mShareShown = sharetv.getText();
							if (position == 0) {
								sharetv.setText("全部共享");
								mMessageDialog = new MessageDialog(
										mContext,
										mContext.getString(R.string.share_all),
										true, new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												mMessageDialog.dismiss();
												Map<String, String> map = new HashMap<String, String>();
												map.put("follow_orgcode",
														mUserInfo.getOrgcode());
												map.put("teamShareType",
														ALL_SHARE);

												// The empty check comes first, so parseInt never
												// sees "". Share-all is sent only when the user owns
												// at least one truck.
												if (!"".equals(totalNum)
														&& Integer
																.parseInt(totalNum) > 0) {
													shareAllTruck(map);
												} else {
													ToastUtils.show(mContext,
															"您没有可共享的车辆");
												}
											}
										}, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// cancel() rather than dismiss() fires mShareCancel,
												// which restores the previous label.
												mMessageDialog.cancel();
											}
										});
								mMessageDialog.setOnCancelListener(mShareCancel);
								mMessageDialog.show();
							} else if (position == 1) {
								sharetv.setText("选择共享");

								// TextUtils.isEmpty also treats a null totalNum as empty.
								if (!TextUtils.isEmpty(totalNum)
										&& Integer.parseInt(totalNum) > 0) {
									// 跳转至选择车辆界面
									SelectMainActivity.currMode = SelectMainActivity.MODE_MULTI_TRUCK;
									SelectMainActivity.currTitle = "选择车辆";
									Intent intent = new Intent(mContext,
											SelectMainActivity.class);
									intent.putExtra("follow_orgcode",
											mUserInfo.getOrgcode());
									intent.putExtra("shareorigin", "sharetruck");
									// The chosen truck ids come back in onActivityResult under
									// REQUEST_CODE_SEND_TO. Any result other than RESULT_OK
									// restores the label.
									startActivityForResult(intent,
											REQUEST_CODE_SEND_TO);
								} else {
									ToastUtils.show(mContext, "您没有可共享的车辆");
								}
							} else if (position == 2) {
								sharetv.setText("停止共享");

								mMessageDialog = new MessageDialog(
										mContext,
										mContext.getString(R.string.share_stop),
										true, new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												mMessageDialog.dismiss();
												Map<String, String> map = new HashMap<String, String>();
												map.put("follow_orgcode",
														mUserInfo.getOrgcode());
												map.put("teamShareType",
														END_SHARE);

												// Stopping a share is also sent only when the user
												// owns at least one truck.
												if (!"".equals(totalNum)
														&& Integer
																.parseInt(totalNum) > 0) {
													shareAllTruck(map);
												} else {
													ToastUtils.show(mContext,
															"您没有可共享的车辆");
												}
											}
										}, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												mMessageDialog.cancel();
											}
										});
								mMessageDialog.setOnCancelListener(mShareCancel);
								mMessageDialog.show();
							}
						}
					});
				}
			});
		} else {
			layoutShare.setVisibility(View.GONE);
		}
		// Panels by status: no cooperation shows the message box and apply button. Applying shows
		// the waiting panel with agree and refuse hidden. New cooperation shows agree and refuse.
		// Cooperated shows the send-message icon. The two cooperated branches differ only by
		// is_push and set the same visibility. If is_push is neither "0" nor "1", neither branch
		// runs.
		if (Constants.RELATION_STATUS_NO_COOPERATION.equals(mUserInfo.getStatus())) {
			mLlWaitting.setVisibility(View.GONE);
			mTvEmptyMessage.setVisibility(View.GONE);
			mRlMsg.setVisibility(View.VISIBLE);
			mBtnRefuse.setVisibility(View.VISIBLE);
			mIvSendMessage.setVisibility(View.GONE);
			llButtons.setVisibility(View.GONE);
		} else if (Constants.RELATION_STATUS_APPLYING.equals(mUserInfo.getStatus())) {
			mLlWaitting.setVisibility(View.VISIBLE);
			mTvEmptyMessage.setVisibility(View.GONE);
			mRlMsg.setVisibility(View.GONE);
			mBtnRefuse.setVisibility(View.GONE);
			mIvSendMessage.setVisibility(View.GONE);
			llButtons.setVisibility(View.VISIBLE);
			btnRefuse.setVisibility(View.GONE);
			btnAgree.setVisibility(View.GONE);
		} else if (Constants.RELATION_STATUS_NEW_COOPERATION
				.equals(mUserInfo.getStatus())) {
			mLlWaitting.setVisibility(View.VISIBLE);
			mTvEmptyMessage.setVisibility(View.GONE);
			mRlMsg.setVisibility(View.GONE);
			mBtnRefuse.setVisibility(View.GONE);
			mIvSendMessage.setVisibility(View.GONE);
			llButtons.setVisibility(View.VISIBLE);
			btnRefuse.setVisibility(View.VISIBLE);
			btnAgree.setVisibility(View.VISIBLE);

		} else if (Constants.RELATION_STATUS_COOPERATED.equals(mUserInfo.getStatus())
				&& "1".equals(mUserInfo.getIs_push())) {
			mLlWaitting.setVisibility(View.GONE);
			mIvSendMessage.setVisibility(View.VISIBLE);
			mTvEmptyMessage.setVisibility(View.GONE);
			mRlMsg.setVisibility(View.GONE);
			mBtnRefuse.setVisibility(View.GONE);
			llButtons.setVisibility(View.GONE);

		} else if (Constants.RELATION_STATUS_COOPERATED.equals(mUserInfo.getStatus())
				&& "0".equals(mUserInfo.getIs_push())) {
			mLlWaitting.setVisibility(View.GONE);
			mIvSendMessage.setVisibility(View.VISIBLE);
			mTvEmptyMessage.setVisibility(View.GONE);
			mRlMsg.setVisibility(View.GONE);
			mBtnRefuse.setVisibility(View.GONE);
			llButtons.setVisibility(View.GONE);

		}
		// totalNum is refreshed only for a logged-in user; otherwise it keeps whatever an earlier
		// load left.
		if (HyrApplication.hyrApplication.getLoginUser() != null) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("", "");
			getTotalCarNum(map);
		}
	}

	@Override
	public void onClick(View v) {
		// The title acts as a back button and builds the same result as onBackPressed.
		if (v.getId() == R.id.tv_title) {
			if (mActivityResult) {
				Intent data = new Intent();
				data.putExtra("userinfo", mUserInfo);
				data.putExtra("isdelete", isdelete);
				setResult(RESULT_OK, data);
			}
			// A second setResult replaces the first. When both flags are set, the caller receives
			// only VISIBLE_NONE with the message extras.
			if (!"".equals(message)) {
				Intent mg = new Intent();
				mg.putExtra("message", message);
				mg.putExtra("indexmg", indexMessage);
				setResult(VISIBLE_NONE, mg);
			}
			finish();
		} else if (v.getId() == R.id.btn_refuse) {
			MobclickAgent.onEvent(mContext, "ContactApply");
			String msg = mEtMsg.getText().toString().trim();
			if (TextUtils.isEmpty(msg)) {
				ToastUtils.show(mContext, "留言不能为空");
			} else {
				relationApply(mUserInfo.getOrgcode(), msg, source, subSource);
			}
		} else if (v.getId() == R.id.iv_send_message) {
			Intent intent = new Intent(mContext, MessageCreateActivity.class);
			intent.putExtra("follow_orgcode", mUserInfo.getOrgcode());
			startActivity(intent);
		} else if (v.getId() == R.id.iv_more) {

			// Items are added in order. onItemClickListener maps by position, so position 0 means
			// shield and 1 means delete only when the shield item was added first.
			popMenu = new PopMenu(mContext);
			if ("0".equals(mUserInfo.getIs_push())) {
				popMenu.addItem("取消屏蔽");
				// isShield holds the opposite of the current is_push, ready to be sent by
				// shieldMessage.
				isShield = NOT_SHIELD_STATUS;
			} else if ("1".equals(mUserInfo.getIs_push())) {
				popMenu.addItem("屏蔽消息");
				isShield = SHIELD_STATUS;
			}
			if (Constants.RELATION_STATUS_COOPERATED.equals(mUserInfo.getStatus())) {
				popMenu.addItem("删除人脉");
			}
			popMenu.showAsDropDown(v);
			popMenu.setOnItemClickListener(onItemClickListener);
		} else if (v.getId() == R.id.btn_cancel) {
			/** 撤销申请 */
			requestDialog.show();
			// On code 0 the contact goes back to no cooperation and the apply box reappears.
			// message and indexMessage record the change for the caller; mActivityResult is left
			// unchanged.
			new DataSync(mContext).relationApplyCancel(mUserInfo.getOrgcode(),
					new DataSyncListener() {

						@Override
						public void onResponse(Object o) {
							Log.v(TAG, (String) o);
							requestDialog.dismiss();
							try {
								JSONObject jsonObject = new JSONObject((String) o);
								int code = jsonObject.getInt("code");
								if (code == 0) {
									mUserInfo.setStatus(Constants.RELATION_STATUS_NO_COOPERATION);
									// The save runs before the view changes. If it throws, the
									// catch below skips them and the old panels stay on screen.
									DbHelper.getDbUtils((short) 1).saveOrUpdate(mUserInfo);

									mRlMsg.setVisibility(View.VISIBLE);
									mBtnRefuse.setVisibility(View.VISIBLE);
									mLlWaitting.setVisibility(View.GONE);
									message = mUserInfo.getOrgcode();
									indexMessage = Integer.valueOf(Constants.RELATION_STATUS_NO_COOPERATION);
								} else {
									ToastUtils.show(mContext,
											jsonObject.getString("message"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							requestDialog.dismiss();
							ToastUtils.show(mContext, R.string.error_net_failed);

							error.printStackTrace();
						}
					});

		} else if (v.getId() == R.id.btn_refuse_ad) {
			/** 拒绝人脉 */
			requestDialog.show();
			// On code 0 the contact becomes no cooperation, the agree and refuse buttons hide, and
			// the apply box shows. The change is reported through message/indexMessage.
			new DataSync(mContext).relationReject(mUserInfo.getOrgcode(),
					new DataSyncListener() {

						@Override
						public void onResponse(Object o) {
							Log.v(TAG, (String) o);
							requestDialog.dismiss();
							try {
								JSONObject jsonObject = new JSONObject((String) o);
								int code = jsonObject.getInt("code");
								if (code == 0) {
									mUserInfo.setStatus(Constants.RELATION_STATUS_NO_COOPERATION);
									DbHelper.getDbUtils((short) 1).saveOrUpdate(mUserInfo);
									btnRefuse.setVisibility(View.GONE);
									btnAgree.setVisibility(View.GONE);
									mLlWaitting.setVisibility(View.GONE);
									mRlMsg.setVisibility(View.VISIBLE);
									mBtnRefuse.setVisibility(View.VISIBLE);
									message = mUserInfo.getOrgcode();
									indexMessage = Integer.valueOf(Constants.RELATION_STATUS_NO_COOPERATION);
								} else {
									ToastUtils.show(mContext,
											jsonObject.getString("message"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							requestDialog.dismiss();
							ToastUtils.show(mContext, R.string.error_net_failed);
							error.printStackTrace();
						}
					});
		} else if (v.getId() == R.id.btn_agree) {
			/** 同意人脉 */
			requestDialog.show();
			// On code 0 the contact becomes cooperated and the agree, refuse and waiting views
			// hide. The new status is reported through message/indexMessage.
			new DataSync(mContext).relationAgree(mUserInfo.getOrgcode(),
					new DataSyncListener() {

						@Override
						public void onResponse(Object o) {
							Log.v(TAG, (String) o);
							requestDialog.dismiss();
							try {
								JSONObject jsonObject = new JSONObject((String) o);
								int code = jsonObject.getInt("code");
								if (code == 0) {
									mUserInfo.setStatus(Constants.RELATION_STATUS_COOPERATED);
									DbHelper.getDbUtils((short) 1).saveOrUpdate(mUserInfo);
									btnAgree.setVisibility(View.GONE);
									btnRefuse.setVisibility(View.GONE);
									mLlWaitting.setVisibility(View.GONE);
									message = mUserInfo.getOrgcode();
									indexMessage = Integer.valueOf(Constants.RELATION_STATUS_COOPERATED);
								} else {
									ToastUtils.show(mContext,
											jsonObject.getString("message"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							requestDialog.dismiss();
							ToastUtils.show(mContext, R.string.error_net_failed);
							error.printStackTrace();
						}
					});
		}
	}

	/** PopuMenu里的点击事件 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 toggles shielding with the value chosen when the menu was built; position
			// 1 deletes the relation.
			if (position == 0) {
				MobclickAgent.onEvent(mContext, "ContactBlock");
				shieldMessage(mUserInfo.getOrgcode(), isShield);

			} else if (position == 1) {
				MobclickAgent.onEvent(mContext, "ContactRemove");
				/** 删除人脉 */
				relationCancel(mUserInfo.getOrgcode());
			}
		}
	};

	/**
	 * 发送请求
	 * 
	 * @param followOrgcode
	 * @param message
	 */
	private void relationApply(String followOrgcode, String message,
			String source, String subScource) {
		// The apply button stays hidden while the request is pending. It is shown again on a
		// non-zero code, a parse error or a network error.
		mProDialog = new ProDialog(this,
				getResources().getString(R.string.committing));
		mProDialog.show();
		mProDialog.setCanceledOnTouchOutside(false);
		mBtnRefuse.setVisibility(View.GONE);
		new DataSync(mContext).relationApply(followOrgcode, message, source,
				subScource, new DataSyncListener() {
					@Override
					public void onResponse(Object o) {
						Log.v(TAG, (String) o);
						mProDialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject((String) o);
							int code = jsonObject.getInt("code");
							if (code == 0) {
								mActivityResult = true;
								mUserInfo
										.setStatus(Constants.RELATION_STATUS_APPLYING);
								DbHelper.getDbUtils((short) 1).saveOrUpdate(mUserInfo);
								mLlWaitting.setVisibility(View.VISIBLE);
								mTvEmptyMessage.setVisibility(View.GONE);
								mRlMsg.setVisibility(View.GONE);
								mBtnRefuse.setVisibility(View.GONE);
								btnRefuse.setVisibility(View.GONE);
								btnAgree.setVisibility(View.GONE);
								llButtons.setVisibility(View.VISIBLE);
								// Sets an immediate RESULT_OK. Since mActivityResult is now true,
								// back or the title later replaces it with a result that carries
								// the updated UserInfo.
								setResult(RESULT_OK, null);
							} else {
								mBtnRefuse.setVisibility(View.VISIBLE);
								ToastUtils.show(mContext,
										jsonObject.getString("message"));
							}

						} catch (Exception e) {
							mBtnRefuse.setVisibility(View.VISIBLE);
							ToastUtils.show(mContext, R.string.data_formatting_error);
							e.printStackTrace();
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						mProDialog.dismiss();
						mBtnRefuse.setVisibility(View.VISIBLE);
						ToastUtils.show(mContext, R.string.tip_no_net);
						error.printStackTrace();
					}
				});
	}

	/**
	 * 取消人脉
	 * 
	 * @param followOrgcode
	 */
	private void relationCancel(String followOrgcode) {
		// On code 0 the relation is marked removed, isdelete is set and the apply box shows.
		// requestDestail then re-fetches and rebinds the whole screen.
		mProDialog = new ProDialog(this,
				getResources().getString(R.string.committing));
		mProDialog.show();
		mProDialog.setCanceledOnTouchOutside(false);
		new DataSync(mContext).relationCancel(followOrgcode,
				new DataSyncListener() {

					@Override
					public void onResponse(Object o) {
						Log.v(TAG, (String) o);
						mProDialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject((String) o);
							int code = jsonObject.getInt("code");
							if (code == 0) {
								mActivityResult = true;
								mUserInfo.setStatus(Constants.RELATION_STATUS_NO_COOPERATION);
								DbHelper.getDbUtils((short) 1).saveOrUpdate(mUserInfo);
								mLlWaitting.setVisibility(View.GONE);
								mTvEmptyMessage.setVisibility(View.GONE);
								mIvSendMessage.setVisibility(View.GONE);
								mRlMsg.setVisibility(View.VISIBLE);
								mBtnRefuse.setVisibility(View.VISIBLE);
								requestDestail();
								// popMenu is the menu that started this request, so it is still
								// set here.
								popMenu.dismiss();
								isdelete = true;
							} else {
								ToastUtils.show(mContext,
										jsonObject.getString("message"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						mProDialog.dismiss();
						ToastUtils.show(mContext, R.string.tip_no_net);
						error.printStackTrace();
					}
				});
	}

	/**
	 * 屏蔽消息
	 * 
	 * @param orgCode
	 * @param isPush
	 */
	private void shieldMessage(String orgCode, final String isPush) {
		// isPush is the value to store. On code 0 it becomes the contact's is_push, and the
		// details are re-fetched so the menu and panels match it.
		mProDialog = new ProDialog(this,
				getResources().getString(R.string.committing));
		mProDialog.show();
		mProDialog.setCanceledOnTouchOutside(false);
		new DataSync(mContext).shieldMessage(orgCode, isPush,
				new DataSyncListener() {

					@Override
					public void onResponse(Object o) {
						Log.v(TAG, (String) o);
						mProDialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject((String) o);
							int code = jsonObject.getInt("code");
							if (code == 0) {
								// getBoolean throws if "data" is missing or not a boolean. The
								// catch then skips saving and refreshing.
								boolean isShield = jsonObject
										.getBoolean("data");

								if (isShield) {

								}
								mActivityResult = true;
								mUserInfo.setIs_push(isPush);
								DbHelper.getDbUtils((short) 1).saveOrUpdate(mUserInfo);
								if (NOT_SHIELD_STATUS.equals(isPush)) {
									requestDestail();
									popMenu.dismiss();
								} else if (SHIELD_STATUS.equals(isPush)) {
									requestDestail();
									popMenu.dismiss();
								}
							} else {
								ToastUtils.show(mContext,
										jsonObject.getString("message"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						mProDialog.dismiss();
						ToastUtils.show(mContext, R.string.tip_no_net);
						error.printStackTrace();
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Same result logic as the title click. When message is set, VISIBLE_NONE replaces
		// RESULT_OK.
		if (mActivityResult) {
			Intent data = new Intent();
			data.putExtra("userinfo", mUserInfo);
			data.putExtra("isdelete", isdelete);
			setResult(RESULT_OK, data);
		}
		if (!"".equals(message)) {
			Intent mg = new Intent();
			mg.putExtra("message", message);
			mg.putExtra("indexmg", indexMessage);
			setResult(VISIBLE_NONE, mg);
		}
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SEND_TO:
				// Truck ids picked in SelectMainActivity. The dialog opens only for a non-empty
				// list, which showSendDialog needs when it joins them.
				mSendList = data.getStringArrayListExtra("carsid");
				if (mSendList != null && mSendList.size() > 0) {
					// 7200 seconds / 3600 = 2 hours.
					showSendDialog(mSendList.size(),
							Integer.parseInt(mEffectDuration) / (60 * 60));
				}
				break;
			}
		} else if (requestCode == REQUEST_CODE_SEND_TO) {
			// Picking was cancelled, so the label set to 选择共享 goes back to its previous text.
			sharetv.setText(mShareShown);
		}
	}

	/**
	 * 请求联系人详情
	 */
	@SuppressWarnings("unchecked")
	private void requestDestail() {
		// Fetches by the original "orgcode" extra every time, including refreshes after delete or
		// shield changes.
		mProDialog = new ProDialog(mContext, "正在获取人脉详情");
		mProDialog.show();
		mProDialog.setCanceledOnTouchOutside(false);
		new DataSync(mContext).relationShow(
				getIntent().getStringExtra("orgcode"), new DataSyncListener() {

					@Override
					public void onResponse(Object o) {
						mProDialog.dismiss();
						LogUtils.v(TAG + ":" + o.toString());
						try {
							JSONObject jsonObject = new JSONObject((String) o);
							int code = jsonObject.getInt("code");
							// A non-zero code only dismisses the progress dialog. mUserInfo keeps
							// its previous value and the views are not rebound.
							if (code == 0) {
								Gson gson = new Gson();

								// The "data" field is a JSON string that Gson maps onto a new
								// UserInfo, replacing the old object.
								mUserInfo = gson.fromJson(
										jsonObject.getString("data"),
										new TypeToken<UserInfo>() {
										}.getType());

								DbHelper.getDbUtils((short) 1).saveOrUpdate(mUserInfo);
								setupViews();
							}

						} catch (DbException e) {
							// The parsed contact is still shown when only the local save fails.
							setupViews();
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						mProDialog.dismiss();
						error.printStackTrace();
					}
				});
	}

	/**
	 * 显示共享所选车辆的Dialog @param listSize 车辆数 @param effectDuration
	 *        时效间隔(小时)
	 */
	private void showSendDialog(final int listSize, final int effectDuration) {
		// For 3 trucks the text is "共享3辆车". A negative size gives "共享所有车", and confirming then
		// sends nothing. effectDuration does not change the dialog.
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage("共享"
				+ (listSize < 0 ? "所有" : "" + listSize + "辆") + "车");
		builder.setPositiveButton("确定发送",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listSize >= 0) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("follow_orgcode", mUserInfo.getOrgcode());
							map.put("teamShareType", CHOOSE_SHARE);
							// Joins ids with commas and drops the trailing one: ["a", "b"] becomes
							// "a,b". mSendList must hold at least one id or substring gets a
							// negative end.
							StringBuilder sb = new StringBuilder();
							for (String string : mSendList) {
								sb.append(string + ",");
							}
							map.put("truckIds",
									sb.toString().substring(0,
											sb.toString().length() - 1));
							shareAll(map);
						}
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		// Backing out or pressing 取消 restores the earlier label; confirming keeps 选择共享.
		builder.setOnCancelListener(mShareCancel);
		builder.create().show();
	}

	/**
	 * 共享所选车辆 @param params 请求参数
	 */
	private void shareAll(Map<String, String> params) {
		// Sends the selected-trucks share request. The response only produces a toast; the label
		// was already changed when the option was picked.
		new DataSync(mContext).toShareAllCar(params, new DataSyncListener() {

			@Override
			public void onResponse(Object o) {
				Log.v("ALL", (String) o);
				try {
					JSONObject responseJson = new JSONObject((String) o);
					int code = responseJson.getInt("code");
					if (code == 0) {
						ToastUtils.show(
								mContext,
								mContext.getString(R.string.share_select_sucess));
					} else {
						ToastUtils.show(mContext,
								responseJson.getString("message"));
					}
				} catch (Exception e) {
					ToastUtils.show(mContext,
							R.string.data_formatting_error);
					e.printStackTrace();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				ToastUtils.show(mContext, R.string.tip_no_net);
			}

		});
	}

	/**
	 * 获取登录用户的车辆总数
	 */
	public void getTotalCarNum(Map<String, String> params) {
		new DataSync(mContext).getTotalCarNum(params, new DataSyncListener() {

			@Override
			public void onResponse(Object o) {
				Log.v("ALLOF:", (String) o);
				try {
					JSONObject responseJson = new JSONObject((String) o);
					int code = responseJson.getInt("code");
					if (code == 0) {
						// org.json's getString turns a JSON null into the text "null", so that
						// case is stored as "", which keeps the share options off.
						totalNum = responseJson.getJSONObject("data")
								.getString("total");
						if ("null".equals(totalNum)) {
							totalNum = "";
						}

					} else {
						ToastUtils.show(mContext,
								responseJson.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.show(mContext, R.string.tip_no_net);
				error.printStackTrace();
			}
		});
	}

	/**
	 * 修改分享类型 teamShareType=2全部共享 teamShareType=0停止共享
	 * 
	 * @param params
	 *            请求参数
	 */
	private void shareAllTruck(Map<String, String> params) {
		// Sends teamShareType 2 to share all or 0 to stop. On success the label is set to match
		// the sent type. On a non-zero code only a toast shows, and the label keeps the text set
		// when the option was picked.
		new DataSync(mContext).toShareAllCar(params, new DataSyncListener() {

			@Override
			public void onResponse(Object o) {
				Log.v("ALL", (String) o);

				try {
					JSONObject responseJson = new JSONObject((String) o);
					int code = responseJson.getInt("code");
					if (code == 0) {
						// params is the map built in the confirm handler, so "teamShareType" is
						// always present here.
						if (params.get("teamShareType").equals(ALL_SHARE)) {
							sharetv.setText("全部共享");
							ToastUtils.show(mContext,
									mContext.getString(R.string.share_all_sucess));
						} else if (params.get("teamShareType").equals(
								END_SHARE)) {
							sharetv.setText("停止共享");
							ToastUtils.show(mContext, "停止共享");

						}

					} else {
						ToastUtils.show(mContext,
								responseJson.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				ToastUtils.show(mContext, R.string.tip_no_net);

			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd and onPause below so the analytics page time covers only the time
		// this screen is in the foreground.
		MobclickAgent.onPageStart("ContactDetail");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ContactDetail");
		MobclickAgent.onPause(this);
	}
}
