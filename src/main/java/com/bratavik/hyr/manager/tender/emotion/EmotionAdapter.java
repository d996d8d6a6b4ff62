/*
 * Grid adapter that shows one page of emotions, one ImageView per Emotion. It uses the list as
 * passed, without copying, so changes to that list appear after notifyDataSetChanged.
 */
package com.bratavik.hyr.manager.tender.emotion;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * 一页表情的网格
 */
public class EmotionAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<Emotion> mEmotions;

	public EmotionAdapter(Context context, List<Emotion> emotions) {
		mContext = context;
		mEmotions = emotions;
	}

	@Override
	public int getCount() {
		return mEmotions.size();
	}

	@Override
	public Object getItem(int position) {
		return mEmotions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as an ImageView, so only views this adapter created may come
		// back as convertView.
		ImageView image = convertView == null ? new ImageView(mContext) : (ImageView) convertView;
		image.setImageResource(mEmotions.get(position).getResId());
		return image;
	}
}
