/*
 * Binds a list of QuickInput entries to list rows and shows each entry's text. Two adapter-wide
 * flags control every row at once: setDelete decides whether each row shows its checkbox, and
 * setSelectedAll decides whether each row is drawn as selected. getView reads both flags on every
 * bind. The setters do not call notifyDataSetChanged, so rows already on screen change only when
 * the list binds them again.
 */
package com.bratavik.hyr.manager.task.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.task.entity.QuickInput;

import java.util.List;

public class QuickInputAdapter extends BaseAdapter {
	private List<QuickInput> qiList;
	private Context mContext;
	private boolean flag = false;
	/**
	 * Applies to all rows together; the adapter keeps no selection state for individual rows.
	 */
	private boolean isall = false;

	public QuickInputAdapter(Context context, List<QuickInput> quickInputs){
		mContext = context;
		qiList = quickInputs;
	}
	public void setDelete(boolean isFlag) {//是否显示选择框
		flag = isFlag;
	}
	public void setSelectedAll(boolean isFlag){//是否选择全选
		isall = isFlag;
	}
	@Override
	public int getCount() {
		return qiList.size();
	}

	@Override
	public Object getItem(int position) {
		return qiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QuickInput qi = qiList.get(position);
		InputViewHolder  holder = null;
		// The row view is inflated and its child views looked up only once; recycled rows reuse
		// the holder stored in the view's tag.
		if (convertView == null) {
			holder = new InputViewHolder();
			convertView = View.inflate(mContext,
					R.layout.input_item, null);
			holder.isSelected = (ImageView) convertView
					.findViewById(R.id.isSelected);
			holder.inputText = (TextView) convertView
					.findViewById(R.id.input_text);
			holder.inputbg = (RelativeLayout)convertView.findViewById(R.id.input_bg);
			
			convertView.setTag(holder);
		} else {
			holder = (InputViewHolder) convertView.getTag();
		}
		if (flag) {
			holder.isSelected.setVisibility(View.VISIBLE);
		}else{
			holder.isSelected.setVisibility(View.GONE);
		}
		holder.inputbg.setBackgroundResource(R.drawable.com_item_bai);
		holder.isSelected
				.setImageResource(R.drawable.icon_checkbox_normal);
		// Every row gets the same look: a yellow background with a checked icon when isall is
		// true, otherwise a white background with an unchecked icon, so a recycled row keeps no
		// look from its last use.
		if (isall) {
			holder.inputbg.setBackgroundResource(R.drawable.com_item_huang_);
			holder.isSelected.setImageResource(R.drawable.icon_checkbox_selected);
		}else {
			holder.inputbg.setBackgroundResource(R.drawable.com_item_bai);
			holder.isSelected.setImageResource(R.drawable.icon_checkbox_normal);
		}
		// getContext() returns the entry's text here, not an Android Context.
		holder.inputText.setText(qi.getContext());
		return convertView;
	}
	
	public class InputViewHolder{
		public ImageView isSelected;
		public TextView inputText;
		public RelativeLayout inputbg;
	}
}
