/*
 * Builds the settings tab: a title, the current user's name and company, and five entries that
 * each open a screen. The names are refreshed in onResume rather than onCreateView, so edits made
 * in the opened screens appear when the user returns. Clicks are dispatched by view id.
 */
package com.bratavik.hyr.manager.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.main.ui.HelpActivity;
import com.bratavik.hyr.manager.set.ui.AuthorManagerActivity;
import com.bratavik.hyr.manager.set.ui.MyselfTenderActivity;
import com.bratavik.hyr.manager.set.ui.UserDetailActivity;

/**
 * 主界面第四页：当前用户与设置项
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Each call makes a new fragment with no arguments.
     */
    public static SettingFragment getInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting, container, false);
        ((TextView) root.findViewById(R.id.title)).setText(R.string.setting);
        // All five entries share this fragment as their listener, and onClick switches on the view
        // id.
        for (int id : new int[] {R.id.tv_user_detail, R.id.tv_author_manager, R.id.tv_my_publish,
                R.id.tv_my_comment, R.id.tv_help}) {
            root.findViewById(id).setOnClickListener(this);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        User user = HyrApplication.getApplication().getLoginUser();
        // Without a logged-in user, the name fields keep whatever the layout shows. getView is
        // non-null here because onCreateView has already run.
        if (user != null) {
            ((TextView) getView().findViewById(R.id.tv_user_name)).setText(user.getRealname());
            ((TextView) getView().findViewById(R.id.tv_company_name)).setText(
                    user.getOrgan() == null ? "" : user.getOrgan().getName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_user_detail:
            startActivity(new Intent(getActivity(), UserDetailActivity.class));
            break;
        case R.id.tv_author_manager:
            startActivity(new Intent(getActivity(), AuthorManagerActivity.class));
            break;
        case R.id.tv_my_publish:
            // The same screen serves both entries, and manager_type 1 or 2 selects which list it
            // shows.
            startActivity(new Intent(getActivity(), MyselfTenderActivity.class).putExtra("manager_type", 1));
            break;
        case R.id.tv_my_comment:
            startActivity(new Intent(getActivity(), MyselfTenderActivity.class).putExtra("manager_type", 2));
            break;
        // Only tv_help reaches the default case, since the other four ids are matched above.
        default:
            startActivity(new Intent(getActivity(), HelpActivity.class));
            break;
        }
    }
}
