/*
 * A RelativeLayout that inflates the recommend header layout as its only child. It lets callers
 * change the label text and make the inflated view visible.
 */
package com.bratavik.hyr.manager.contact.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;

public class ContactListHeaderView extends RelativeLayout {

	private static final String TAG = "DemoListHeaderView";
	private Context context;
	private TextView textView;
	private View view;

	public ContactListHeaderView(Context context) {
		super(context);
		this.context = context;
		// With a null parent, the layout root's LayoutParams are dropped, and addView applies this
		// layout's default params.
		view = LayoutInflater.from(this.context).inflate(R.layout.contact_recommend_header, null);
		addView(view);
		this.textView = (TextView) view.findViewById(R.id.tv_recommend);
	}
	
	public void setTextView(String text){
		textView.setText(text);
	}
	
	public void show(){
		view.setVisibility(View.VISIBLE);
	}
}
