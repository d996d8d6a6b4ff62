/*
 * Renders TruckInfo rows in a selectable truck list. getView reuses a ViewHolder stored in the
 * view tag, then resets the background and the check icon before it applies the per-truck values.
 * These are a plate prefix, an icon for the source type, a favourite icon, length and carriage
 * text, and a plate colour set by status and authorisation. Which rows look selected depends on
 * the static list MessageActivity.ids, so changes to that list appear only when the rows are bound
 * again.
 */
package com.bratavik.hyr.manager.truck.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.truck.entity.TruckInfo;
import com.bratavik.hyr.manager.truck.ui.MessageActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class MultipleSelectAdapter extends BaseAdapter {

	/**
	 * The caller's list; getCount and getView read it directly on each call.
	 */
	private List<TruckInfo> truckInfoList;
	/**
	 * The truck being bound at the moment, overwritten by both getView and getItem.
	 */
	private TruckInfo truckInfo;
	private Context mContext;
	public MultipleSelectAdapter(Context context, Handler handler, List<TruckInfo> truckInfoList) {
		super();
		this.mContext = context;
		this.truckInfoList = truckInfoList;
	}

	@Override
	public int getCount() {
		return truckInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		JSONObject item = null;
		truckInfo = truckInfoList.get(position);
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		public TextView btPlate;
		public ImageView ivPlate, ivZijian, ivCollect;
		public TextView tvPlate;
		public RelativeLayout itemTruck, itemFirstLayer;
		public TextView tvLengthType;
		public LinearLayout itemSecondeLayer;

	}

	/**
	 * Scratch copies of the current row's fields, replaced on each getView call.
	 */
	private String status,carNum,length,isAuth,carriageType,fromType;
	private String isCollect;
	/**
	 * These codes are compared as strings, so a status of "1" matches ONLINE.toString().
	 */
	private Integer FAVOURITE_YES = 1;
	private Integer AUTH_YES = 2;
	private Integer ONLINE = 1;
	private Integer OFFLINE = 0;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		truckInfo = truckInfoList.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_truck_select, null);
			
			holder.btPlate = (TextView) convertView.findViewById(R.id.tv_plate);
			holder.ivPlate = (ImageView) convertView.findViewById(R.id.iv_plate);
			holder.tvPlate = (TextView) convertView.findViewById(R.id.tv_carnum);
			holder.itemTruck = (RelativeLayout) convertView.findViewById(R.id.layout_truck_item);
			holder.itemFirstLayer = (RelativeLayout) convertView.findViewById(R.id.layout_item_truck_first);
			holder.itemSecondeLayer = (LinearLayout) convertView.findViewById(R.id.layout_item_truck_second);
			holder.ivZijian = (ImageView) convertView.findViewById(R.id.iv_zijian);
			holder.tvLengthType = (TextView) convertView.findViewById(R.id.tv_length_type);
			holder.ivCollect = (ImageView) convertView.findViewById(R.id.iv_collect_truck);
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		
		status = truckInfo.getStatus();
		carNum = truckInfo.getCarnum();
		length = truckInfo.getLength();
		isAuth = truckInfo.getIsauth();
		fromType = truckInfo.getFromType();
		carriageType = truckInfo.getCarriagetype();
		isCollect = truckInfo.getFavourite();
		// The first two characters of the plate go on the plate badge, so "AB1234" gives "AB".
		// carNum must be non-null and have at least two characters.
		String strPlate = carNum.substring(0, 2);
		
		// A reused view may come from a selected row, so the default background and a hidden check
		// icon are restored here; the id loop below applies them again for selected trucks.
		holder.itemTruck.setBackgroundResource(R.drawable.com_item_bai);
		holder.ivPlate.setVisibility(View.INVISIBLE);
		holder.tvPlate.setText(carNum);
		holder.btPlate.setText(strPlate);
		holder.btPlate.setTag(position);
		// fromType values "1", "0" and "2" each pick a different icon. Null or any other value
		// leaves the icon the reused view already had.
		if (null != fromType){
			if (fromType.equals("1")) {
				holder.ivZijian.setImageDrawable(mContext.getResources().getDrawable(R.drawable.jiaru));
			} else if (fromType.equals("0")) {
				holder.ivZijian.setImageDrawable(mContext.getResources().getDrawable(R.drawable.car_zijian));
			}else if(fromType.equals("2")){
				holder.ivZijian.setImageDrawable(mContext.getResources().getDrawable(R.drawable.chedui));
			}
		}
		// isCollect must be non-null. A recycled row's icon is cleared for a non-favourite.
		if( isCollect.equals(Integer.toString(FAVOURITE_YES))){
			holder.ivCollect.setBackgroundResource(R.drawable.com_list_collect);
		}else{
			holder.ivCollect.setBackgroundResource(0);
		}
		// A length of "9.6" with carriage type "flat" gives "9.6米,flat"; an empty or null type
		// gives "9.6米".
		if(! TextUtils.isEmpty(carriageType)){
			holder.tvLengthType.setText(length+"米"+","+carriageType);
		}else{
			holder.tvLengthType.setText(length+"米");
		}
		
		// Online trucks get blue when isauth is "2" and orange otherwise; offline trucks get grey.
		// Any other status keeps the reused view's colour. status must be non-null, and isAuth
		// must also be non-null when the truck is online.
		if (status.equals(ONLINE.toString())) {
			if (isAuth.equals(AUTH_YES.toString())) {
				holder.btPlate.setBackgroundResource(R.color.trcuk_item_blue);
			} else {
				holder.btPlate.setBackgroundResource(R.color.truck_item_orange);
			}
		} else if (status.equals(OFFLINE.toString())) {
			holder.btPlate.setBackgroundResource(R.color.truck_item_grey);
		}
		ArrayList<String> idList = MessageActivity.ids;
		if (idList != null) {
			for (String s : idList) {
				// Each row checks every id in the list. A duplicate match sets the same state
				// again, so a row is marked if its id appears at least once.
				if (s.equals(truckInfoList.get(position).getId())) {
					holder.ivPlate.setVisibility(View.VISIBLE);
					holder.itemTruck.setBackgroundResource(R.drawable.com_item_huang_);
				} 
			}
		}
		return convertView;
	}

	public void setListView(ListView listView) {
		
	}

}
