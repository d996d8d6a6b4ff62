/*
 * Binds one capacity entry to its row of text views. The constructor looks up the views and caches
 * the Resources once, and initData fills the views each time it is called. The company type code
 * goes through CompanyTypeHelper twice: once for the badge background resource and once for its
 * label text.
 */
package com.bratavik.hyr.manager.tender.adapter;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.tender.entity.CapacityInfo;

public class CapacityViewHolder implements TenderAdapter.ViewHolder<CapacityInfo> {

    public TextView mCarInfo;
    public TextView mCompanyType;
    public TextView mFromCity;
    public TextView mToCity;
    public TextView mUserInfo;
    public TextView mContent;
    public TextView mDateTime;
    public TextView mComment;

    /**
     * Cached from the view's context so that each bind can read the user_info_tab string without
     * looking up Resources again.
     */
    private Resources mResources;

    public CapacityViewHolder(View view) {
        mCompanyType = (TextView) view.findViewById(R.id.company_type);
        mFromCity = (TextView) view.findViewById(R.id.from_city);
        mToCity = (TextView) view.findViewById(R.id.to_city);
        mUserInfo = (TextView) view.findViewById(R.id.user_info);
        mContent = (TextView) view.findViewById(R.id.content);
        mDateTime = (TextView) view.findViewById(R.id.datetime);
        mComment = (TextView) view.findViewById(R.id.comment);
        mResources = view.getContext().getResources();
    }

    @Override
    public void initData(CapacityInfo capacity, int position) {
        mFromCity.setText(capacity.getFromCityName());
        mToCity.setText(capacity.getToCityName());
        final String tab = mResources.getString(R.string.user_info_tab);
        // The user line is the creator name and the organisation name joined by the user_info_tab
        // string, as in "A" + tab + "B".
        mUserInfo.setText(capacity.getCreateUserName() + tab + capacity.getOrgName());
        mContent.setText(capacity.getContent());
        mDateTime.setText(capacity.getCreateTime());
        final String company_type = capacity.getCompanyType();
        mCompanyType.setBackgroundResource(CompanyTypeHelper.getCompanyTypeResource(company_type));
        mCompanyType.setText(CompanyTypeHelper.getCompanyType(company_type));
        final int count = capacity.getCommentsCount();
        // A negative position skips the visibility change and leaves whatever visibility the view
        // already has. For position 0 or more, a count of 0 hides the count and any positive count
        // shows it.
        if (position >= 0) {
            mComment.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        // The text is set in every case, even while the view is hidden, as the decimal count: 3
        // becomes "3".
        mComment.setText("" + count);
    }
}
