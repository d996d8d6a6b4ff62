/*
 * Holds the market tab: a ViewPager with one TenderFragment per business type, from TENDER to
 * CAPACITY, plus a publish-capacity button. Page index is the position in mFragments. Refresh
 * requests and activity results are routed to a child by that index, and the publish button's
 * request code reuses it.
 */
package com.bratavik.hyr.manager.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.main.adapter.FragmentAdapter;
import com.bratavik.hyr.manager.main.listener.OnRefreshListener;
import com.bratavik.hyr.manager.tender.entity.BaseInfo;
import com.bratavik.hyr.manager.tender.ui.TenderFragment;
import com.bratavik.hyr.manager.tender.ui.TransportEditActivity;
import com.bratavik.hyr.manager.widget.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面第一页：招标、项目合作、回程运力三个子页；发布回程运力从这里进入
 */
public class TenderManagerFragment extends Fragment implements OnRefreshListener, View.OnClickListener {
    private final List<Fragment> mFragments = new ArrayList<Fragment>();
    private ViewPager mViewPager;

    public static TenderManagerFragment getInstance() {
        return new TenderManagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_fragment_manger, container, false);
        ((TextView) root.findViewById(R.id.title)).setText(R.string.market);
        TextView publish = (TextView) root.findViewById(R.id.right);
        publish.setText(R.string.publish_capacity);
        publish.setVisibility(View.VISIBLE);
        publish.setOnClickListener(this);
        // onCreateView can run again when the view is recreated. Clearing first stops pages from
        // piling up in the list.
        mFragments.clear();
        // The loop assumes the type constants are consecutive ints. Each page is built in ALL mode
        // for one type.
        for (int type = BaseInfo.TENDER; type <= BaseInfo.CAPACITY; type++) {
            mFragments.add(TenderFragment.getInstance(TenderFragment.ALL, type));
        }
        mViewPager = (ViewPager) root.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new FragmentAdapter(getChildFragmentManager(), mFragments,
                getResources().getStringArray(R.array.tender_titles)));
        // All pages stay alive offscreen, so switching tabs never rebuilds a child.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        ((TabPageIndicator) root.findViewById(R.id.indicator)).setViewPager(mViewPager);
        return root;
    }

    /** 有新消息的子页：切换过去 */
    public void setNewMessage(int subIndex) {
        // mViewPager is only set in onCreateView, so calling this before the view exists throws.
        mViewPager.setCurrentItem(subIndex);
    }

    @Override
    public void onRefresh(int subIndex) {
        ((OnRefreshListener) mFragments.get(subIndex)).onRefresh(subIndex);
    }

    @Override
    public void onClick(View v) {
        // The request code CAPACITY is also used as a page index when the result comes back.
        startActivityForResult(new Intent(getActivity(), TransportEditActivity.class), BaseInfo.CAPACITY);
    }

    /** 子页经本页打开的界面，结果按请求码（即子页序号）交回子页 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results whose code is not a valid page index are dropped.
        if (requestCode >= 0 && requestCode < mFragments.size()) {
            mFragments.get(requestCode).onActivityResult(requestCode, resultCode, data);
        }
    }
}
