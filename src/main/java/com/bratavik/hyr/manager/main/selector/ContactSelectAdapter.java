/*
 * Binds a list of UserInfo contacts to list rows, reusing row views through a ViewHolder kept in
 * each view's tag so child lookups happen once per inflated row. getView reads one contact and
 * sets the row's company-type label and background, organisation name, auth badge, favourite icon,
 * status-dependent subheading, city and relation icon, and a row background chosen by checkstatus.
 * setList only swaps the backing list; calling notifyDataSetChanged afterwards is what makes an
 * attached list redraw.
 */
package com.bratavik.hyr.manager.main.selector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.Constants;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.contact.entity.UserInfo;

import java.util.List;

public class ContactSelectAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference and indexed directly by getCount, getItem and getView, so it must be
     * non-null.
     */
    private List<UserInfo> mContacts;

    public ContactSelectAdapter(Context mContext, List<UserInfo> mContacts) {
        this.mContext = mContext;
        this.mContacts = mContacts;
    }

    /**
     * Replaces the reference only; no change notification is sent from here.
     */
    public void setList(List<UserInfo> mContacts) {
        this.mContacts = mContacts;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserInfo info = mContacts.get(position);
        ViewHolder viewHolder;
        if (convertView != null) {
            // A recycled view always carries the holder set on it when it was first inflated
            // below.
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            // Inflated without a parent, then tagged with its holder for later reuse.
            convertView = View.inflate(mContext, R.layout.item_contact_select, null);
            viewHolder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.layout_contact_item);
            viewHolder.btnPlate = (TextView) convertView.findViewById(R.id.plate_button);
            viewHolder.tvPlate = (TextView) convertView.findViewById(R.id.tv_plate);
            viewHolder.ivPlate = (ImageView) convertView.findViewById(R.id.iv_plate);
            viewHolder.ivRelation = (ImageView) convertView.findViewById(R.id.iv_relation);
            viewHolder.tvCity = (TextView) convertView.findViewById(R.id.tv_city);
            viewHolder.tvSubheading = (TextView) convertView.findViewById(R.id.tv_subheading);
            viewHolder.ivCollect = (ImageView) convertView.findViewById(R.id.iv_collect);
            viewHolder.ivAuth = (ImageView) convertView.findViewById(R.id.renzhengis);
            convertView.setTag(viewHolder);
        }
        String company_type = info.getCompany_type();
        viewHolder.btnPlate.setText(CompanyTypeHelper.getCompanyType(company_type));
        viewHolder.btnPlate.setBackgroundResource(CompanyTypeHelper.getCompanyTypeResource(company_type));
        viewHolder.tvPlate.setText(info.getOrgname());
        // A string comparison, so an isauth of null or any value other than "1" hides the badge.
        if ("1".equals(info.getIsauth())) {

            viewHolder.ivAuth.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivAuth.setVisibility(View.GONE);
        }

        // Only the exact value "0" gives the grey icon; null or any other value shows the filled
        // one.
        if ("0".equals(info.getIs_favourite())) {
            viewHolder.ivCollect.setImageResource(R.drawable.com_list_collect_grey);
        } else {
            viewHolder.ivCollect.setImageResource(R.drawable.com_list_collect);
        }

        // Each status branch sets subheading, city and relation visibility together, since
        // recycled rows keep earlier values; a status matching none of the four constants leaves
        // them as last set.
        if (Constants.RELATION_STATUS_NO_COOPERATION.equals(info.getStatus())) {
            viewHolder.tvSubheading.setText(info.getSign());
            viewHolder.tvCity.setVisibility(View.VISIBLE);
            viewHolder.tvCity.setText(info.getCity_name());
            viewHolder.ivRelation.setVisibility(View.GONE);
        } else if (Constants.RELATION_STATUS_APPLYING.equals(info.getStatus())) {
            viewHolder.tvSubheading.setText(mContext.getString(R.string.waiting_for_agreement));
            viewHolder.tvCity.setVisibility(View.GONE);
            viewHolder.ivRelation.setVisibility(View.GONE);
        } else if (Constants.RELATION_STATUS_NEW_COOPERATION.equals(info.getStatus())) {
            viewHolder.tvSubheading.setText(info.getMessage());
            viewHolder.tvCity.setVisibility(View.GONE);
            viewHolder.ivRelation.setVisibility(View.GONE);
        } else if (Constants.RELATION_STATUS_COOPERATED.equals(info.getStatus())) {
            viewHolder.tvSubheading.setText(info.getSign());
            viewHolder.tvCity.setVisibility(View.VISIBLE);
            viewHolder.tvCity.setText(info.getCity_name());
            viewHolder.ivRelation.setVisibility(View.VISIBLE);
        }
        //判断是否是vip用户
        if (info.getCheckstatus() == 1) {
            // A checkstatus of 1 swaps the text type label for the plate image and a different row
            // background; both branches set all three views so recycled rows switch cleanly.
            viewHolder.btnPlate.setVisibility(View.GONE);
            viewHolder.ivPlate.setVisibility(View.VISIBLE);
            viewHolder.rlRoot.setBackgroundResource(R.drawable.com_item_huang_);
        } else {
            viewHolder.btnPlate.setVisibility(View.VISIBLE);
            viewHolder.ivPlate.setVisibility(View.GONE);
            viewHolder.rlRoot.setBackgroundResource(R.drawable.com_item_bai);
        }
        return convertView;
    }


    /**
     * Caches the row's child views; created only when a new row is inflated.
     */
    private class ViewHolder {

        public RelativeLayout rlRoot;
        public TextView btnPlate;
        public TextView tvPlate;
        public ImageView ivPlate;
        public ImageView ivRelation;
        public ImageView ivAuth;
        public TextView tvCity;
        public TextView tvSubheading;
        public ImageView ivCollect;

    }
}
