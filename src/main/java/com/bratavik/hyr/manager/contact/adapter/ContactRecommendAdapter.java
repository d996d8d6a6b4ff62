/*
 * Binds a list of UserInfo contacts to item_contact rows and lets the user flip each contact's
 * favourite flag. getView reuses a ViewHolder kept in the row's tag. It hides the item layout for
 * entries whose isSelf is not "0". For the others it chooses the subheading, city, relation icon
 * and accept/refuse buttons from the relation status. Tapping the star sends the flipped flag
 * through DataSync.relationFavourite. On a zero response code the in-memory UserInfo is updated,
 * saved through DbHelper and the list is redrawn, so the star's image comes from the stored flag.
 */
package com.bratavik.hyr.manager.contact.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.Constants;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.contact.entity.UserInfo;
import com.bratavik.hyr.manager.widget.ProDialog;

import java.util.List;

import org.json.JSONObject;

public class ContactRecommendAdapter extends BaseAdapter {
	private static final String TAG = "ContactAdapter";

	private Context mContext;
	/**
	 * The backing list is held by reference and read directly by getCount, getItem and getView, so
	 * a change made by the caller shows only after notifyDataSetChanged.
	 */
	private List<UserInfo> list;
	private ProDialog mProDialog;

	public ContactRecommendAdapter(Context context, List<UserInfo> list) {
		mContext = context;
		this.list = list;
		// Progress dialog built with the committing text; the only code here that touches it is
		// the network error callback, which dismisses it.
		mProDialog = new ProDialog(context, context
				.getString(R.string.committing));
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id names a slot in the list rather than a contact.
		return position;
	}

	/***
	 * 
	 * 设置卡片首页布局
	 * 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final UserInfo userInfo = list.get(position);
		ViewHolder viewHolder = null;
		// Inflating only when no recycled view is offered, and finding the child views once into
		// the holder, keeps findViewById out of every later bind of the same row.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_contact, null);
			viewHolder = new ViewHolder();
			viewHolder.btnPlate = (TextView) convertView
					.findViewById(R.id.tv_contact_sponsor_type);
			viewHolder.tvPlate = (TextView) convertView
					.findViewById(R.id.tv_plate);
			viewHolder.ivRelation = (ImageView) convertView
					.findViewById(R.id.iv_relation);
			viewHolder.llButtons = (LinearLayout) convertView
					.findViewById(R.id.ll_buttons);
			viewHolder.btnRefuse = (Button) convertView
					.findViewById(R.id.btn_refuse);
			viewHolder.btnAgree = (Button) convertView
					.findViewById(R.id.btn_agree);
			viewHolder.tvCity = (TextView) convertView
					.findViewById(R.id.tv_city);
			viewHolder.tvSubheading = (TextView) convertView
					.findViewById(R.id.tv_subheading);
			viewHolder.ivCollect = (ImageView) convertView
					.findViewById(R.id.iv_collect);
			viewHolder.ivAuth = (ImageView) convertView
					.findViewById(R.id.renzhengis);
			convertView.setTag(viewHolder);
		} else {
			// 获取ViewHolder实例
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//是否认证
		if ("1".equals(userInfo.getIsauth())) {
			// Both states of the auth badge are set on every bind, because a recycled row still
			// carries the badge of the contact it showed before.
			viewHolder.ivAuth.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ivAuth.setVisibility(View.GONE);
		}
		// 除去自己
		if ("0".equals(userInfo.getIsSelf())) {
			convertView.findViewById(R.id.layout_contact_item).setVisibility(
					View.VISIBLE);
			// 通讯录左侧类型显示
			viewHolder.btnPlate.setText(CompanyTypeHelper.getCompanyType(userInfo.getCompany_type()));
			viewHolder.btnPlate.setBackgroundResource(CompanyTypeHelper.getCompanyTypeResource(userInfo.getCompany_type()));
			// 通讯录左侧目录名称显示
			viewHolder.tvPlate.setText(userInfo.getOrgname());
			if ("0".equals(userInfo.getIs_favourite()))
				viewHolder.ivCollect
						.setImageResource(R.drawable.com_list_collect_grey);
			else
				viewHolder.ivCollect
						.setImageResource(R.drawable.com_list_collect);
			// 未合作
			if (Constants.RELATION_STATUS_NO_COOPERATION.equals(userInfo.getStatus())) {
				viewHolder.tvSubheading.setText(userInfo.getSign());
				viewHolder.llButtons.setVisibility(View.GONE);
				viewHolder.tvCity.setVisibility(View.VISIBLE);
				viewHolder.tvCity.setText(userInfo.getCity_name());
				viewHolder.ivRelation.setVisibility(View.GONE);
				// 申请中
			} else if (Constants.RELATION_STATUS_APPLYING.equals(userInfo.getStatus())) {
				viewHolder.tvSubheading
						.setText(mContext.getString(R.string.waiting_for_agreement));
				viewHolder.llButtons.setVisibility(View.VISIBLE);
				viewHolder.btnRefuse.setVisibility(View.GONE);
				viewHolder.btnAgree.setVisibility(View.GONE);

				viewHolder.tvCity.setVisibility(View.GONE);
				viewHolder.ivRelation.setVisibility(View.GONE);
				// 审核中
			} else if (Constants.RELATION_STATUS_NEW_COOPERATION.equals(userInfo
					.getStatus())) {
				// 对方申请合作时,对方的就显示备注信息
				viewHolder.tvSubheading.setText(userInfo.getMessage());
				viewHolder.llButtons.setVisibility(View.VISIBLE);
				// 显示两个按钮（拒绝同意）
				viewHolder.btnRefuse.setVisibility(View.VISIBLE);
				viewHolder.btnAgree.setVisibility(View.VISIBLE);

				viewHolder.tvCity.setVisibility(View.GONE);
				viewHolder.ivRelation.setVisibility(View.GONE);
			} else if (Constants.RELATION_STATUS_COOPERATED.equals(userInfo.getStatus())) {
				viewHolder.tvSubheading.setText(userInfo.getSign());
				viewHolder.llButtons.setVisibility(View.GONE);
				viewHolder.tvCity.setVisibility(View.VISIBLE);
				viewHolder.tvCity.setText(userInfo.getCity_name());

				viewHolder.ivRelation.setVisibility(View.VISIBLE);
			}
			// The listener is replaced on each bind, so the captured userInfo is always the
			// contact this row shows now, even after the view is recycled for another position.
			viewHolder.ivCollect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String is_favourite = userInfo.getIs_favourite();
					// 判断收藏条件,设置是否是收藏
					String favourite;
					// Flip rule: "0" becomes "1"; any other value, null included, becomes "0".
					if ("0".equals(is_favourite))
						favourite = "1";
					else
						favourite = "0";
					new DataSync(mContext).relationFavourite(
							userInfo.getOrgcode(), favourite,
							new DataSync.DataSyncListener() {

								@Override
								public void onResponse(Object obj) {
									String result = (String) obj;
									Log.v(TAG, result);
									try {
										JSONObject jsonObject = new JSONObject(
												result);
										int code = jsonObject.getInt("code");
										// Code 0 means success: the new flag is set on the object
										// and saved to the local database before
										// notifyDataSetChanged, so the redraw picks the star image
										// from the updated value.
										if (code == 0) {
											userInfo.setIs_favourite(favourite);
											DbHelper.getDbUtils((short) 1)
													.saveOrUpdate(userInfo);
											notifyDataSetChanged();
											if ("0".equals(favourite)) {
												ToastUtils.show(mContext,
														R.string.collect_cancle);
											} else if ("1".equals(favourite)) {
												ToastUtils.show(mContext,
														R.string.collect_sure);
											}
										} else {
											// On a nonzero code the server's message text is shown
											// as is, and the stored flag stays unchanged.
											String representation = jsonObject
													.getString("message");
											ToastUtils.show(mContext,
													representation);
										}
									} catch (Exception e) {
										// Malformed JSON or a failed save is shown, and the row
										// is redrawn from the flag held in memory.
										ToastUtils.show(mContext, R.string.data_formatting_error);
										notifyDataSetChanged();
										e.printStackTrace();
									}
								}

								@Override
								public void onErrorResponse(VolleyError error) {
									error.printStackTrace();
									mProDialog.dismiss();
									ToastUtils.show(mContext,
											R.string.tip_no_net);
								}
							});
				}
			});
		} else {
			convertView.findViewById(R.id.layout_contact_item).setVisibility(
					View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView btnPlate;
		TextView tvPlate;
		ImageView ivRelation;
		TextView tvCity;
		TextView tvSubheading;
		ImageView ivCollect;
		LinearLayout llButtons;
		Button btnRefuse;
		Button btnAgree;
		ImageView ivAuth;
	}

}
