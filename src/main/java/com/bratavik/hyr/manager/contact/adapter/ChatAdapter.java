/*
 * Binds a list of ChatMessage rows to two bubble layouts. Messages whose orgcode equals the
 * adapter's orgcode use item_chat_left, and all others use item_chat_right. getItemViewType picks
 * the side. getView then inflates or reuses the matching layout through a per-side holder stored
 * as the view tag. It fills in the sender, time, text and a company-type badge from
 * CompanyTypeHelper. The label strings live in fields that each getView call overwrites before
 * use.
 */
package com.bratavik.hyr.manager.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.contact.entity.ChatMessage;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Scratch values rebuilt on every getView call; nothing in them carries over from one row to
	 * the next.
	 */
	private String strContactName;
	private String strmessageContent;
	private String strMessageTime;
	final int VIEW_TYPE = 3;
	final int TYPE_LEFT = 0;
	final int TYPE_RIGHT = 1;
	private List<ChatMessage> list;
	private String orgcode;
	LayoutInflater inflater;

	public ChatAdapter(Context context, List<ChatMessage> list,
			String orgcode) {
		this.mContext = context;
		this.list = list;
		this.orgcode = orgcode;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The adapter's orgcode must be non-null. A message with a null orgcode always gets
		// TYPE_RIGHT.
		if (orgcode.equals(list.get(position).getOrgcode())) {
			return TYPE_LEFT;
		} else {
			return TYPE_RIGHT;
		}

	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns (TYPE_LEFT and
		// TYPE_RIGHT), since ListView keeps one recycle pool per type.
		return 2;
	}

	@Override
	public Object getItem(int index) {
		return list.get(index);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@SuppressWarnings("unused")
	@Override
	public View getView(int position, View convertView, ViewGroup group) {

		ViewHolderLeft holderLeft = null;
		ViewHolderRight holderRight = null;
		ChatMessage message = list.get(position);
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case TYPE_LEFT:
				holderLeft = new ViewHolderLeft();
				convertView = inflater.inflate(
						R.layout.item_chat_left, null);
				holderLeft.contactNameLeft = (TextView) convertView
						.findViewById(R.id.tv_contact_name);
				holderLeft.chatButtonLeft = (TextView) convertView
						.findViewById(R.id.tv_chat_button);
				holderLeft.messageContentLeft = (TextView) convertView
						.findViewById(R.id.tv_message_content);
				convertView.setTag(holderLeft);
				break;
			case TYPE_RIGHT:
				holderRight = new ViewHolderRight();
				convertView = inflater.inflate(
						R.layout.item_chat_right, null);
				holderRight.contactNameRight = (TextView) convertView
						.findViewById(R.id.tv_contact_name);
				holderRight.chatButtonRight = (TextView) convertView
						.findViewById(R.id.tv_chat_button);
				holderRight.messageContentRight = (TextView) convertView
						.findViewById(R.id.tv_message_content);
				convertView.setTag(holderRight);
				break;
			}
		} else {
			// ListView only hands back a convertView from the pool of this same type, so its tag
			// is the holder created for that side and the cast holds.
			switch (type) {
			case TYPE_LEFT:
				holderLeft = (ViewHolderLeft) convertView.getTag();
				break;
			case TYPE_RIGHT:
				holderRight = (ViewHolderRight) convertView.getTag();
				break;
			}
		}
		// The sender shows as creator@name when a creator name is present; an empty value or the
		// literal string "null" falls back to the name alone.
		if (!TextUtils.isEmpty(message.getCreateuser_name())
				&& !"null".equals(message.getCreateuser_name())) {
			strContactName = message.getCreateuser_name() + "@" + message.getName();
		}else {
			strContactName = message.getName();
		}
		strmessageContent = message.getContents();
		strMessageTime = message.getCreatetime();
		// Turns a yyyy-MM-dd HH:mm:ss value into MM/dd HH:mm. After the dash swap the text reads
		// yyyy/MM/dd HH:mm:ss, and cutting from index 5 to the last colon drops the year and the
		// seconds. The value needs a colon past index 5 for the cut to work.
		if (!TextUtils.isEmpty(strMessageTime)) {
			strMessageTime = strMessageTime.replace("-", "/");
			strMessageTime = strMessageTime.substring(5,
					strMessageTime.lastIndexOf(":"));
		}
		String company_type = message.getCompany_type();
		switch (type) {
		case TYPE_LEFT:

			// A null content clears the text, so a recycled view does not keep the previous
			// row's text.
			if (strmessageContent != null) {
				holderLeft.messageContentLeft.setText(strmessageContent);
			} else {
				holderLeft.messageContentLeft.setText("");
			}

			if (strContactName != null) {
				// Left bubbles put the name before the time; right bubbles put the time first.
				holderLeft.contactNameLeft.setText(strContactName + " " + strMessageTime);
			}

			// The badge text and its background both come from the message's company type.
			holderLeft.chatButtonLeft.setText(CompanyTypeHelper.getCompanyType(company_type));

			holderLeft.chatButtonLeft.setBackgroundResource(CompanyTypeHelper.getCompanyTypeResource(company_type));
			break;
		case TYPE_RIGHT:

			if (strmessageContent != null) {
				holderRight.messageContentRight.setText(strmessageContent);
			} else {
				holderRight.messageContentRight.setText("");
			}

			if (strContactName != null) {
				holderRight.contactNameRight.setText(strMessageTime  + " " + strContactName);
			}

			holderRight.chatButtonRight.setText(CompanyTypeHelper.getCompanyType(company_type));

			holderRight.chatButtonRight.setBackgroundResource(CompanyTypeHelper.getCompanyTypeResource(company_type));
			break;
		}
		return convertView;

	}

	public class ViewHolderLeft {
		public TextView chatButtonLeft;
		public TextView contactNameLeft;
		public TextView messageContentLeft;
	}

	public class ViewHolderRight {

		public TextView chatButtonRight;
		public TextView contactNameRight;
		public TextView messageContentRight;

	}

}
