/*
 * Binds one comment to its row, filling the author line, time and company-type badge in the same
 * way as the other holders. When the comment answers another user, initData puts the reply string
 * and that user's name in front of the content and colours the name with a ForegroundColorSpan.
 * Otherwise the content is shown as it is.
 */
package com.bratavik.hyr.manager.tender.adapter;

import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.tender.entity.CommentInfo;

public class CommentViewHolder implements TenderAdapter.ViewHolder<CommentInfo> {

    public TextView mCompanyType;
    public TextView mUserInfo;
    public TextView mContent;
    public TextView mCommentTime;

    private Resources mResources;

    public CommentViewHolder(View view) {
        mCompanyType = (TextView) view.findViewById(R.id.company_type);
        mUserInfo = (TextView) view.findViewById(R.id.user_info);
        mContent = (TextView) view.findViewById(R.id.content);
        mCommentTime = (TextView) view.findViewById(R.id.comment_time);
        mResources = view.getContext().getResources();
    }

    @Override
    public void initData(CommentInfo comment, int position) {
        final String tab = mResources.getString(R.string.user_info_tab);
        mUserInfo.setText(comment.getCreateUserName() + tab + comment.getOrgName());
        mCommentTime.setText(comment.getCreateTime());
        final String company_type = comment.getCompanyType();
        mCompanyType.setBackgroundResource(CompanyTypeHelper.getCompanyTypeResource(company_type));
        mCompanyType.setText(CompanyTypeHelper.getCompanyType(company_type));

        String content = comment.getContent();

        final String replyName = comment.getParentCreateUserName();
        // An empty or null parent creator name means the comment is not a reply, and the plain
        // content is shown instead.
        if (!TextUtils.isEmpty(replyName)) {
            content = mResources.getString(R.string.reply) + replyName + ":" + content;
            SpannableString spanString = new SpannableString(content);

            // Finds the first place the name occurs in the assembled text. For example, if the
            // reply string were "R " and the name "Ann", the content "hi" becomes "R Ann:hi" and
            // the span covers indexes 2 to 5.
            int index = content.indexOf(replyName);

            ForegroundColorSpan span = new ForegroundColorSpan(mResources.getColor(R.color.text_color_pressed));
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text added at either
            // edge of the name.
            spanString.setSpan(span, index, index + replyName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mContent.setText(spanString);
        } else {
            mContent.setText(content);
        }
    }
}
