/*
 * Shows a contact's detail page as a list: row 0 is a header built from a UserInfo, and every
 * later row is a Message follow-up record. getView keeps two layouts and two holder types, chosen
 * by getItemViewType. The header shows company type, name, sign, about and auth badge, plus truck
 * counts that open OwnTrucksActivity. For cooperated contacts it also shows a share label whose
 * tap opens a PopShareMenu. Each menu pick is confirmed in a MessageDialog: "all" and "stop" post
 * through shareAll, "select" starts SelectMainActivity for a result, and cancelling puts the old
 * label back through shareCancel. The header's UserInfo, the share label view, the menu and the
 * dialog sit in fields shared by getView and these later callbacks.
 */
package com.bratavik.hyr.manager.contact.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.Constants;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.contact.entity.Message;
import com.bratavik.hyr.manager.contact.entity.UserInfo;
import com.bratavik.hyr.manager.contact.ui.ContactDetailActivity;
import com.bratavik.hyr.manager.contact.ui.OwnTrucksActivity;
import com.bratavik.hyr.manager.main.selector.SelectMainActivity;
import com.bratavik.hyr.manager.widget.MessageDialog;
import com.bratavik.hyr.manager.widget.PopShareMenu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {

	private Activity mContext;
	/**
	 * Mixed list: getView casts position 0 to UserInfo and every other position to Message, so the
	 * caller must keep that layout.
	 */
	private List<Object> mList;

	/**
	 * Request code for starting SelectMainActivity from the "select" share pick; the result goes
	 * back to the hosting activity, not to this adapter.
	 */
	private static final int REQUEST_CODE_SEND_TO = 3101;

	public MessageAdapter(Activity context, List<Object> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types that match the 0 and 1 from getItemViewType, so the list only offers a
		// recycled view of the same kind and the tag casts in getView hold.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// For example, position 0 gives type 0 (the header layout), and positions 1, 2, 3 and so
		// on give type 1 (the message layout).
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Message message;
		UserInfoViewHolder userInfoViewHolder = null;
		MessageViewHolder messageViewHolder = null;

		int type = getItemViewType(position);

		View view;

		// A recycled view already carries the holder for its own type in its tag, so only the
		// lookup for that type is needed.
		if (convertView != null) {
			view = convertView;

			if (type == 0) {
				userInfoViewHolder = (UserInfoViewHolder) convertView.getTag();
			} else {
				messageViewHolder = (MessageViewHolder) convertView.getTag();
			}
		} else {
			if (type == 0) {
				view = View.inflate(mContext, R.layout.layout_userinfo_detail,
						null);

				userInfoViewHolder = new UserInfoViewHolder();

				userInfoViewHolder.mCompanyType = (TextView) view
						.findViewById(R.id.company_type);
				userInfoViewHolder.tvPlate = (TextView) view
						.findViewById(R.id.tv_plate);
				userInfoViewHolder.tvSign = (TextView) view
						.findViewById(R.id.tv_sign);
				userInfoViewHolder.tvAbout = (TextView) view
						.findViewById(R.id.tv_about);
				userInfoViewHolder.rlShare = (RelativeLayout) view
						.findViewById(R.id.layout_share);
				userInfoViewHolder.tvShare = (TextView) view
						.findViewById(R.id.tv_share);

				// The share label is also stored in a field, because the menu, dialog and shareAll
				// callbacks run after getView returns and must update it; it points at the label
				// of the header inflated last.
				sharetv = (TextView) view.findViewById(R.id.tv_share);
				userInfoViewHolder.ivImage = (ImageView) view
						.findViewById(R.id.to_img);

				userInfoViewHolder.layoutShare = (RelativeLayout) view
						.findViewById(R.id.share_trunk);

				userInfoViewHolder.tvOwnTruckNumber = (TextView) view
						.findViewById(R.id.tv_own_truck_owner);
				userInfoViewHolder.tvOwnTruckNumber.getPaint().setFlags(
						Paint.UNDERLINE_TEXT_FLAG); // 下划线
				userInfoViewHolder.layoutOwnTruck = (LinearLayout) view
						.findViewById(R.id.own_truck_number);

				userInfoViewHolder.ivAuth = (ImageView) view
						.findViewById(R.id.renzhengis);
				userInfoViewHolder.allTotal = (TextView) view
						.findViewById(R.id.tv_truck_me_count);
				userInfoViewHolder.allTotal.getPaint().setFlags(
						Paint.UNDERLINE_TEXT_FLAG); // 下划线
				userInfoViewHolder.allTotalLayout = (LinearLayout) view
						.findViewById(R.id.all_trucks);
				view.setTag(userInfoViewHolder);

			} else {
				view = View.inflate(mContext, R.layout.item_message, null);

				messageViewHolder = new MessageViewHolder();

				messageViewHolder.tvContents = (TextView) view
						.findViewById(R.id.tv_contents);
				messageViewHolder.tvContactuser = (TextView) view
						.findViewById(R.id.tv_contactuser);
				messageViewHolder.tvSendtime = (TextView) view
						.findViewById(R.id.tv_sendtime);
				messageViewHolder.tvContactphone = (TextView) view
						.findViewById(R.id.tv_contactphone);
				messageViewHolder.tvContacttel = (TextView) view
						.findViewById(R.id.tv_contacttel);

				view.setTag(messageViewHolder);
			}
		}

		if (type == 0) {
			// The header's contact goes into a field; the click listeners and the message rows
			// below all read it from there, so it must be bound before those rows.
			userInfo = (UserInfo) mList.get(position);

			// 类型
			String company_type = userInfo.getCompany_type();
			userInfoViewHolder.mCompanyType.setText(CompanyTypeHelper
					.getCompanyType(company_type));
			userInfoViewHolder.mCompanyType
					.setBackgroundResource(CompanyTypeHelper
							.getCompanyTypeResource(company_type));
			// 车队名称
			userInfoViewHolder.tvPlate.setText(userInfo.getOrgname());
			// 签名
			userInfoViewHolder.tvSign.setText(userInfo.getSign());
			// 介绍
			userInfoViewHolder.tvAbout.setText(userInfo.getAbout());
			// 是否隐藏共享
			if (ContactDetailActivity.shieldShare) {
				userInfoViewHolder.layoutShare.setVisibility(View.GONE);
			}

			if ("1".equals(userInfo.getIsauth())) {
				userInfoViewHolder.ivAuth.setVisibility(View.VISIBLE);
			} else {
				userInfoViewHolder.ivAuth.setVisibility(View.GONE);
			}
			// 显示可用自有车辆
			if ("1".equals(String.valueOf(userInfo.getIs_teamtruckshow()))) {
				// A count of "0" or null shows 无 with no click handler. Any other value, for
				// example "5", shows "5 辆" and taps open OwnTrucksActivity with this orgcode and
				// orgname.
				if ("0".equals(userInfo.getTeamTotal())
						|| userInfo.getTeamTotal() == null) {
					userInfoViewHolder.tvOwnTruckNumber.setText("无");
				} else {
					userInfoViewHolder.tvOwnTruckNumber.setText(userInfo
							.getTeamTotal() + " 辆");
					userInfoViewHolder.layoutOwnTruck
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(mContext,
											OwnTrucksActivity.class);
									intent.putExtra("orgcode",
											userInfo.getOrgcode());
									intent.putExtra("orgname",
											userInfo.getOrgname());
									mContext.startActivity(intent);
								}
							});
				}
			} else {
				userInfoViewHolder.layoutOwnTruck.setVisibility(View.GONE);
			}
			// 可用共享车辆
			if ("1".equals(String.valueOf(userInfo.getIs_alltruckshow()))) {
				if ("0".equals(userInfo.getAllTotal())
						|| userInfo.getAllTotal() == null) {
					userInfoViewHolder.allTotal.setText("无");
				} else {
					userInfoViewHolder.allTotal.setText(userInfo.getAllTotal()
							+ " 辆");
					userInfoViewHolder.allTotalLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(mContext,
											OwnTrucksActivity.class);
									intent.putExtra("orgcode",
											userInfo.getOrgcode());
									intent.putExtra("orgname",
											userInfo.getOrgname());
									intent.putExtra("mode", "1");
									mContext.startActivity(intent);
								}
							});
				}
			} else {
				userInfoViewHolder.allTotalLayout.setVisibility(View.GONE);
			}
			// 只有在已合作状态下才显示
			if (Constants.RELATION_STATUS_COOPERATED.equals(userInfo.getStatus())) {
				// 是否共享
				userInfoViewHolder.tvShare.setText(userInfo.getIs_share());
				// 共享类型
				String shareType = userInfo.getShare_type();
				// Share type maps to a label: "0" gives 停止共享, "1" gives 选择共享, "2" gives 全部共享. Any
				// other value leaves the is_share text set just above, since tvShare and sharetv
				// are found from the same id.
				if ("0".equals(shareType)) {
					sharetv.setText("停止共享");
				} else if ("1".equals(shareType)) {
					sharetv.setText("选择共享");
				} else if ("2".equals(shareType)) {
					sharetv.setText("全部共享");
				}
				// Each tap builds a new PopShareMenu below the share area and keeps it in pm, so
				// the item listener can dismiss it and mark the chosen entry.
				userInfoViewHolder.rlShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						pm = new PopShareMenu(mContext);
						pm.showAsDropDown(v);
						pm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View shareview, final int position, long id) {
								pm.dismiss();
								pm.setSelected(position);
								// The current label is saved before it is switched to the picked
								// option, so shareCancel can restore it if the confirm dialog is
								// cancelled.
								shareShown = sharetv.getText();
								// Menu positions map to share modes: 0 is all (teamShareType "2"),
								// 1 is select (trucks are chosen in SelectMainActivity), and 2 is
								// stop (teamShareType "0").
								if (position == 0) {
									sharetv.setText("全部共享");
									mMessageDialog = new MessageDialog(
											mContext,
											mContext.getString(R.string.share_all),
											true, new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													mMessageDialog.dismiss();
													final Map<String, String> params = new HashMap<String, String>();
													params.put(
															"follow_orgcode",
															userInfo.getOrgcode());
													params.put(
															"teamShareType", "2");
													// The request goes out only when
													// ContactDetailActivity.totalNum is non-empty and
													// parses above zero, for example "3"; a value of "0"
													// shows the no-trucks toast instead.
													if (!"".equals(ContactDetailActivity.totalNum)
															&& Integer
																	.parseInt(ContactDetailActivity.totalNum) > 0) {
														shareAll(params);
													} else {
														ToastUtils.show(
																mContext,
																"您没有可共享的车辆");
													}
												}
											}, new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													mMessageDialog.cancel();
												}
											});
									// The cancel button calls cancel(), which fires this listener
									// and restores the saved label. The confirm button calls
									// dismiss(), which does not fire it, so the picked label
									// stays.
									mMessageDialog.setOnCancelListener(shareCancel);
									mMessageDialog.show();
								} else if (position == 1) {
									sharetv.setText("选择共享");
									mMessageDialog = new MessageDialog(
											mContext,
											mContext.getString(R.string.share_select),
											true, new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													mMessageDialog.dismiss();
													if (!TextUtils.isEmpty(ContactDetailActivity.totalNum)
															&& Integer
																	.parseInt(ContactDetailActivity.totalNum) > 0) {
														// SelectMainActivity reads its mode and title from
														// static fields, so they are set before
														// startActivityForResult launches it.
														SelectMainActivity.currMode = SelectMainActivity.MODE_MULTI_TRUCK;
														SelectMainActivity.currTitle = "选择车辆";

														Intent intent = new Intent(
																mContext,
																SelectMainActivity.class);
														intent.putExtra(
																"follow_orgcode",
																userInfo.getOrgcode());
														mContext.startActivityForResult(
																intent,
																REQUEST_CODE_SEND_TO);
													} else {
														ToastUtils
																.show(mContext,
																		"您没有可共享的车辆");
													}
												}
											}, new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													mMessageDialog.cancel();
												}
											});
									mMessageDialog.setOnCancelListener(shareCancel);
									mMessageDialog.show();
								} else if (position == 2) {
									sharetv.setText("停止共享");
									mMessageDialog = new MessageDialog(
											mContext,
											mContext.getString(R.string.share_stop),
											true, new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													mMessageDialog.dismiss();
													final Map<String, String> params = new HashMap<String, String>();
													params.put(
															"follow_orgcode",
															userInfo.getOrgcode());
													params.put(
															"teamShareType", "0");
													if (!"".equals(ContactDetailActivity.totalNum)
															&& Integer
																	.parseInt(ContactDetailActivity.totalNum) > 0) {
														shareAll(params);
													} else {
														ToastUtils
																.show(mContext,
																		"您没有可共享的车辆");
													}
												}
											}, new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													mMessageDialog.cancel();

												}
											});
									mMessageDialog.setOnCancelListener(shareCancel);
									mMessageDialog.show();
								}
							}
						});
					}
				});
			} else {
				// 不是合作状态下不显示共享
				userInfoViewHolder.layoutShare.setVisibility(View.GONE);
			}
		} else {
			// Message rows read the status from the userInfo field set when the header row was
			// bound. Their text and dial handlers are set only when that contact is cooperated;
			// otherwise the view is returned without being filled.
			if (Constants.RELATION_STATUS_COOPERATED.equals(userInfo.getStatus())) {
				message = (Message) mList.get(position);

				// 跟进信息
				messageViewHolder.tvContents.setText(message.getContents());
				// 联系人
				messageViewHolder.tvContactuser.setText(message
						.getContactuser());
				// 跟进时间
				messageViewHolder.tvSendtime.setText(message.getSendtime());
				// 联系人电话
				messageViewHolder.tvContactphone.setText(Html
						.fromHtml("<u>" + message.getContactphone() + "<u>"));
				// 联系人固定电话
				messageViewHolder.tvContacttel.setText(Html
						.fromHtml("<u>" + message.getContacttel() + "<u>"));

				messageViewHolder.tvContactphone
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// ACTION_DIAL opens the dialer with the number filled in and does
								// not place the call, so no call permission is needed.
								Uri uri = Uri.parse("tel:"
										+ message.getContactphone());
								Intent intent = new Intent(Intent.ACTION_DIAL,
										uri);
								mContext.startActivity(intent);
							}
						});

				messageViewHolder.tvContacttel
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Uri uri = Uri.parse("tel:"
										+ message.getContacttel());
								Intent intent = new Intent(Intent.ACTION_DIAL,
										uri);
								mContext.startActivity(intent);
							}
						});
			}
		}
		return view;
	}

	private static class UserInfoViewHolder {
		TextView mCompanyType;
		TextView tvPlate;
		TextView tvSign;
		TextView tvAbout;
		RelativeLayout rlShare;
		RelativeLayout layoutShare;
		TextView tvShare;
		ImageView ivImage;
		TextView tvOwnTruckNumber;
		LinearLayout layoutOwnTruck;
		ImageView ivAuth;
		TextView allTotal;
		LinearLayout allTotalLayout;
	}

	private static class MessageViewHolder {
		TextView tvContents;
		TextView tvContactuser;
		TextView tvSendtime;
		TextView tvContactphone;
		TextView tvContacttel;
	}

	private TextView sharetv;
	/** The share label shown before the last pick, put back when the pick is cancelled (取消 cancels too). */
	private CharSequence shareShown;
	/**
	 * One listener shared by all three confirm dialogs; it writes the label saved in shareShown
	 * back into the share label.
	 */
	private final DialogInterface.OnCancelListener shareCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			sharetv.setText(shareShown);
		}
	};
	private PopShareMenu pm;

	private MessageDialog mMessageDialog;

	/**
	 * Contact of the header row, assigned in getView when position 0 is bound and read by later
	 * rows and callbacks.
	 */
	private UserInfo userInfo;

	/**
	 * teamShareType values sent to the server, which shareAll compares to pick the label and
	 * toast.
	 */
	private static final String ALL_SHARE = "2";
	private static final String CHOOSE_SHARE = "1";
	private static final String END_SHARE = "0";

	/**
	 * Posts params through DataSync.toShareAllCar. On code 0, a teamShareType of "2" or "0" sets
	 * the matching label and toast. A nonzero code shows the server's message, a parse failure is
	 * only printed, and a network error shows error_net_failed.
	 */
	private void shareAll(final Map<String, String> params) {
		new DataSync(mContext).toShareAllCar(params, new DataSync.DataSyncListener() {
			@Override
			public void onResponse(Object obj) {
				String result = (String) obj;
				Log.v("ALL", result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					if (code == 0) {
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
								jsonObject.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				ToastUtils.show(mContext, R.string.error_net_failed);
			}
		});
	}
}
