/*
 * Backs list views of tender-related items. One row layout and ViewHolder are chosen for the whole
 * adapter from the type given at construction. Each row's holder is stored in the view tag and
 * fills the row through initData.
 */
package com.bratavik.hyr.manager.tender.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.DisplayUtil;
import com.bratavik.hyr.manager.tender.entity.BaseInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 招标、合作、回程运力与评论列表，按type选用行布局和ViewHolder
 */
public class TenderAdapter<T extends BaseInfo> extends BaseAdapter {

	/**
	 * Implemented by the row holders; initData receives the item and its position every time a row
	 * is bound, whether the view is new or recycled.
	 */
	public interface ViewHolder<T> {
		void initData(T data, int position);
	}

	private final Context mContext;
	private final int mType;
	private List<T> mData = new ArrayList<T>();

	public TenderAdapter(Context context, int type) {
		mContext = context;
		mType = type;
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach the adapter until
	 * this method is called again.
	 */
	public void notifyDataSetChanged(List<T> data) {
		mData = new ArrayList<T>(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the data is replaced.
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// mType is fixed for the adapter's life, so every recycled view was inflated with the same
		// layout and tagged with the matching holder, and the unchecked cast below relies on this.
		if (convertView == null) {
			if (BaseInfo.CAPACITY == mType) {
				convertView = View.inflate(mContext, R.layout.header_capacity_layout, null);
				convertView.setTag(new CapacityViewHolder(convertView));
			} else if (BaseInfo.COMMENT == mType) {
				convertView = View.inflate(mContext, R.layout.item_comment, null);
				convertView.setTag(new CommentViewHolder(convertView));
			} else {
				convertView = View.inflate(mContext, R.layout.header_tender_layout, null);
				convertView.setTag(new TenderViewHolder(convertView, DisplayUtil.builderDisplayImageOptions()));
			}
		}
		((ViewHolder<T>) convertView.getTag()).initData(mData.get(position), position);
		return convertView;
	}
}
