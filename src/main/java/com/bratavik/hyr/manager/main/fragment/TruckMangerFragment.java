/*
 * Holds the fleet tab with three pages in a fixed order: trucks (0), tasks (1) and bids (2).
 * Refresh calls go to a page by index. Activity results are routed by fixed request-code ranges,
 * and becoming visible passes the visible hint down to the current page.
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
import com.bratavik.hyr.manager.bid.ui.BidFragment;
import com.bratavik.hyr.manager.main.adapter.FragmentAdapter;
import com.bratavik.hyr.manager.main.listener.OnRefreshListener;
import com.bratavik.hyr.manager.task.ui.TaskFragment;
import com.bratavik.hyr.manager.truck.ui.TruckFragment;
import com.bratavik.hyr.manager.widget.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面第二页：车源库、任务、竞价三个子页
 */
public class TruckMangerFragment extends Fragment implements OnRefreshListener {
    private final List<Fragment> mFragments = new ArrayList<Fragment>();
    private ViewPager mViewPager;

    public static TruckMangerFragment getInstance() {
        return new TruckMangerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_fragment_manger, container, false);
        ((TextView) root.findViewById(R.id.title)).setText(R.string.fleet);
        // Clearing first prevents duplicate pages when the view is recreated. The add order fixes
        // the indexes used by onActivityResult below.
        mFragments.clear();
        mFragments.add(TruckFragment.getInstance());
        mFragments.add(TaskFragment.getInstance());
        mFragments.add(BidFragment.getInstance());
        mViewPager = (ViewPager) root.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new FragmentAdapter(getChildFragmentManager(), mFragments,
                getResources().getStringArray(R.array.truck_titles)));
        // All three pages stay alive offscreen, so switching pages never rebuilds a child.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        ((TabPageIndicator) root.findViewById(R.id.indicator)).setViewPager(mViewPager);
        return root;
    }

    /** 有新消息的子页：切换过去 */
    public void setNewMessage(int subIndex) {
        mViewPager.setCurrentItem(subIndex);
    }

    /** 本页显示时告知当前子页，子页首次显示时出引导 */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can arrive before onCreateView, when mViewPager is still null, so the
        // null check skips that case.
        if (isVisibleToUser && mViewPager != null) {
            mFragments.get(mViewPager.getCurrentItem()).setUserVisibleHint(true);
        }
    }

    @Override
    public void onRefresh(int subIndex) {
        ((OnRefreshListener) mFragments.get(subIndex)).onRefresh(subIndex);
    }

    /** 子页经本页打开的界面，结果按各子页所用的请求码交回：竞价41-44，任务120-122，其余为车源库 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 42 goes to bids (2), 121 goes to tasks (1), and any other code, such as 7, goes to
        // trucks (0).
        int sub = requestCode >= 41 && requestCode <= 44 ? 2 : (requestCode >= 120 && requestCode <= 122 ? 1 : 0);
        mFragments.get(sub).onActivityResult(requestCode, resultCode, data);
    }
}
