/*
 * Builds the rows of a chat list from ChatMessage entries. A message goes on the right when its
 * orgcode equals the one given to the constructor, and on the left otherwise. getItemViewType
 * makes that choice, and getView uses the same result twice: to pick which layout and holder to
 * inflate or reuse, and to pick which holder to fill. Each row shows the message text, a label
 * that joins the sender and a shortened timestamp, and a badge whose text and background come from
 * CompanyTypeHelper for the message's company type. The name, content and time fields are scratch
 * values that every getView call overwrites.
 */
package com.bratavik.hyr.manager.truck.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.contact.entity.ChatMessage;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

	private Context mContext;
	LayoutInflater inflater;
	private List<ChatMessage> list;
	private String strContactName, strmessageContent, strMessageTime;
	/**
	 * Organisation code that decides which messages go on the right; it must be non-null because
	 * equals is called on it for every row.
	 */
	private String orgcode;
	private String adapterOrgCode = HyrApplication.getApplication().getLoginUser().getOrgcode();

	final int VIEW_TYPE = 3;
	/**
	 * The type values must stay within 0 to getViewTypeCount() - 1, so ListView can index its
	 * recycle pools by them.
	 */
	final int TYPE_LEFT = 0;
	final int TYPE_RIGHT = 1;

	public ChatAdapter(Context context, List<ChatMessage> list, String orgcode) {
		super();
		this.mContext = context;
		this.list = list;
		this.orgcode = orgcode;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return list.size();
	}


	/**
	 * If both this adapter and the message have orgcode "A1", the result is TYPE_RIGHT (1); a null
	 * or different message orgcode gives TYPE_LEFT (0).
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType = 0;
		if (orgcode.equals(list.get(position).getOrgcode())) {
			viewType = TYPE_RIGHT;
		} else {
			viewType = TYPE_LEFT;
		}
		return viewType;
	}

	/**
	 * Two types make ListView keep separate recycled views for left and right rows, so the tag
	 * cast in getView never sees the other holder class.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public Object getItem(int index) {
		return list.get(index);
	}

	/**
	 * The position itself serves as the row id.
	 */
	@Override
	public long getItemId(int id) {
		return id;
	}

	public class ViewHolderRight {
		public TextView messageContentRight;
		public TextView chatButtonRight;
		public TextView contactNameRight;
	}

	public class ViewHolderLeft {
		public TextView messageContentLeft;
		public TextView chatButtonLeft;
		public TextView contactNameLeft;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		ViewHolderLeft holdLeft = null;
		ViewHolderRight holderRight = null;
		ChatMessage chatMessage = list.get(position);

		int type = getItemViewType(position);

		// ListView only passes back a recycled view of the same type, so the holder in its tag
		// matches type.
		if (convertView == null) {
			switch (type) {
			case TYPE_LEFT:
				holdLeft = new ViewHolderLeft();
				convertView = inflater.inflate(R.layout.item_chat_left, null);
				holdLeft.contactNameLeft = (TextView) convertView.findViewById(R.id.tv_contact_name);
				holdLeft.chatButtonLeft = (TextView) convertView.findViewById(R.id.tv_chat_button);
				holdLeft.messageContentLeft = (TextView) convertView.findViewById(R.id.tv_message_content);
				convertView.setTag(holdLeft);
				break;
			case TYPE_RIGHT:
				holderRight = new ViewHolderRight();
				convertView = inflater.inflate(R.layout.item_chat_right, null);
				holderRight.contactNameRight = (TextView) convertView.findViewById(R.id.tv_contact_name);
				holderRight.chatButtonRight = (TextView) convertView.findViewById(R.id.tv_chat_button);
				holderRight.messageContentRight = (TextView) convertView.findViewById(R.id.tv_message_content);
				convertView.setTag(holderRight);
				break;
			default:
				break;
			}
		} else {
			switch (type) {
			case TYPE_LEFT:
				holdLeft = (ViewHolderLeft) convertView.getTag();
				break;
			case TYPE_RIGHT:
				holderRight = (ViewHolderRight) convertView.getTag();
				break;
			default:
				break;
			}
		}
        // The label becomes "creator@name" only when the creator name is non-empty and is not the
        // literal text "null"; otherwise it is just the name.
        if (!TextUtils.isEmpty(chatMessage.getCreateuser_name()) && !"null".equals(chatMessage.getCreateuser_name())) {
            strContactName = chatMessage.getCreateuser_name() + "@" + chatMessage.getName();
        } else {
            strContactName = chatMessage.getName();
        }
		strmessageContent = chatMessage.getContents();
		strMessageTime = chatMessage.getCreatetime();
		// Turns "yyyy-MM-dd HH:mm:ss" into "MM/dd HH:mm": the dashes become slashes, index 5 skips
		// "yyyy/", and the end stops before the last colon. This needs a colon at index 5 or
		// later, or substring throws.
		if (!TextUtils.isEmpty(strMessageTime)) {
			strMessageTime = strMessageTime.replace("-", "/");
			strMessageTime = strMessageTime.substring(5, strMessageTime.lastIndexOf(":"));
		}
		String company_type = chatMessage.getCompany_type();

		// Left rows show the label before the time, and right rows show the time first.
		switch (type) {
		case TYPE_LEFT:

			// With null content, the TextView keeps whatever text the reused view already had.
			if (strmessageContent != null) {
				holdLeft.messageContentLeft.setText(strmessageContent);
			}

			if (strContactName != null) {
				holdLeft.contactNameLeft.setText(strContactName + " " + strMessageTime);
			}
			holdLeft.chatButtonLeft.setText(CompanyTypeHelper.getCompanyType(company_type));
			holdLeft.chatButtonLeft.setBackgroundResource(CompanyTypeHelper.getCompanyTypeResource(company_type));

			break;
		case TYPE_RIGHT:
			if (strmessageContent != null) {
				holderRight.messageContentRight.setText(strmessageContent);
			}

			if (strContactName != null) {
				holderRight.contactNameRight.setText(strMessageTime + " " +strContactName);
			}
			holderRight.chatButtonRight.setText(CompanyTypeHelper.getCompanyType(company_type));
			holderRight.chatButtonRight.setBackgroundResource(CompanyTypeHelper.getCompanyTypeResource(company_type));
			break;
		default:
			break;
		}

		return convertView;
	}

}
