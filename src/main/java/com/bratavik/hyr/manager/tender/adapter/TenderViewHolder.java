/*
 * Binds one cooperation post to its row and handles taps on its attachment. initData fills the
 * title, author line, time, HTML content, company badge and comment count, then setAttach chooses
 * one of three states: no attachment, a picture shown inline through Universal Image Loader with
 * the shared DisplayImageOptions, or a generic attachment label. The URL and creation time reach
 * onClick as view tags keyed by R.id.attach and R.id.datetime. onClick then chooses by view id:
 * the picture opens ImagePagerActivity, and the label hands the URL to any app that can view it.
 */
package com.bratavik.hyr.manager.tender.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.util.common.FileUtils;
import com.bratavik.hyr.manager.task.ui.ImagePagerActivity;
import com.bratavik.hyr.manager.tender.entity.CooperateInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TenderViewHolder implements TenderAdapter.ViewHolder<CooperateInfo>,
        View.OnClickListener {

    public TextView mCompanyType;
    public TextView mTitle;

    public TextView mUserInfo;
    public TextView mContent;
    public TextView mDateTime;
    public TextView mComment;
    public TextView mAttach;
    public ImageView mImage;

    /**
     * Kept so that onClick can start activities and show a toast.
     */
    private Context mContext;
    private Resources mResources;

    /**
     * Supplied by the caller, so every holder built with the same options loads images with the
     * same settings.
     */
    private DisplayImageOptions mOptions;

    public TenderViewHolder(View view, DisplayImageOptions options) {
        mOptions = options;

        mCompanyType = (TextView) view.findViewById(R.id.company_type);
        mTitle = (TextView) view.findViewById(R.id.title);
        mUserInfo = (TextView) view.findViewById(R.id.user_info);
        mContent = (TextView) view.findViewById(R.id.content);
        mDateTime = (TextView) view.findViewById(R.id.datetime);
        mAttach = (TextView) view.findViewById(R.id.attach);
        mComment = (TextView) view.findViewById(R.id.comment);
        mImage = (ImageView) view.findViewById(R.id.image);

        mContext = view.getContext();
        mResources = mContext.getResources();
    }

    @Override
    public void initData(CooperateInfo cooperate, int position) {
        mTitle.setText(cooperate.getTitle());
        final String tab = mResources.getString(R.string.user_info_tab);
        mUserInfo.setText(cooperate.getCreateUserName() + tab
                + cooperate.getOrgName());
        mDateTime.setText(cooperate.getCreateTime());

        // Decoded twice. The first pass turns escaped entities into markup text, and the second
        // renders it. For example, "&lt;b&gt;hi&lt;/b&gt;" becomes "<b>hi</b>" and then a bold
        // "hi".
        mContent.setText(Html.fromHtml(Html.fromHtml(cooperate.getContent())
                .toString()));

        final String company_type = cooperate.getCompanyType();
        mCompanyType
                .setBackgroundResource(CompanyTypeHelper.getCompanyTypeResource(company_type));
        mCompanyType.setText(CompanyTypeHelper.getCompanyType(company_type));

        final int count = cooperate.getCommentsCount();
        // Same rule as the count elsewhere: a negative position leaves visibility alone, and
        // otherwise a zero count hides the count.
        if (position >= 0) {
            mComment.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        mComment.setText("" + count);

        // Runs last and also depends on position: only a negative position wires the file label
        // for clicks.
        setAttach(cooperate, position);
    }

    /**
     * Each branch sets the visibility of both the image and the label, so nothing from an earlier
     * bind decides which one shows. An empty or null URL hides both, a URL accepted by
     * FileUtils.isPicture shows the image, and any other URL shows the label.
     */
    private void setAttach(CooperateInfo cooperate, int position) {
        final String url = cooperate.getAttUrl();
        if (TextUtils.isEmpty(url)) {
            mImage.setVisibility(View.GONE);
            mAttach.setVisibility(View.GONE);
        } else if (FileUtils.isPicture(url)) {
            mAttach.setVisibility(View.GONE);
            mImage.setVisibility(View.VISIBLE);
            // The URL and time are stored on the view itself, so onClick can read them back
            // without holding a reference to the current item.
            mImage.setTag(R.id.attach, url);
            mImage.setTag(R.id.datetime, cooperate.getCreateTime());
            mImage.setOnClickListener(this);
            // The loader fills the ImageView itself, using the options passed to the constructor.
            ImageLoader.getInstance().displayImage(url, mImage, mOptions);
        } else {
            mImage.setVisibility(View.GONE);
            mAttach.setVisibility(View.VISIBLE);
            // The picture is wired for clicks at every position, but the file label only when
            // position is negative. Otherwise the label is shown without a tag or a listener from
            // this code.
            if (position < 0) {
                mAttach.setTag(R.id.attach, url);
                mAttach.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both clickable views keep the URL under the same R.id.attach key, so one lookup serves
        // either case.
        final String url = (String) v.getTag(R.id.attach);
        switch (v.getId()) {
        case R.id.image:
            if (!TextUtils.isEmpty(url)) {
                Intent pager = new Intent(mContext, ImagePagerActivity.class);
                // ImagePagerActivity receives one-element arrays: "images" holds the URL, and
                // "descriptions" holds the creation time, which is added only when a time exists.
                String[] urls = { url };
                pager.putExtra("images", urls);
                final String time = (String) v.getTag(R.id.datetime);
                if (!TextUtils.isEmpty(time)) {
                    String[] descriptions = { time };
                    pager.putExtra("descriptions", descriptions);
                }
                // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an Activity.
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing pager by clearing the activities
                // above it.
                pager.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(pager);
            }
            break;
        case R.id.attach:
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                Intent web = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    mContext.startActivity(web);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.show(mContext, R.string.error_open_attach);
                }
            }
            break;
        }
    }
}
