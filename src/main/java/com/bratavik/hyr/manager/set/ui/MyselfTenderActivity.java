/*
 * Shows the user's own tender listings in three swipeable tabs. The manager_type extra picks the
 * title and is passed, together with a tab index of 0, 1 or 2, to each TenderFragment. The tab
 * labels come from the tender_titles array, and the indicator is tied to the pager after the pager
 * has its adapter.
 */
package com.bratavik.hyr.manager.set.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.main.adapter.FragmentAdapter;
import com.bratavik.hyr.manager.tender.ui.TenderFragment;
import com.bratavik.hyr.manager.widget.TabPageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Description：我发布的
 * </p>
 */
public class MyselfTenderActivity extends FragmentActivity implements View.OnClickListener {

    private int mManagerType;

    private FragmentAdapter mFragmentAdapter;
    private ViewPager mViewPager;
    private TabPageIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fragment_manger);
        // The order matters: initTitleBar sets the mManagerType that initViewPager uses, and
        // initTabIndicator needs mViewPager already set.
        initTitleBar();
        initViewPager();
        initTabIndicator();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        // A missing extra gives 0, which falls to the my_publish_info title.
        mManagerType = getIntent().getIntExtra("manager_type", 0);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getTitleResource());

        ImageView left = (ImageView) findViewById(R.id.left);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(this);
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        // The adapter pairs these titles with the three fragments by position.
        String[] INFO = getResources().getStringArray(
                R.array.tender_titles);
        List<Fragment> list = new ArrayList<Fragment>();
        list.add(TenderFragment.getInstance(mManagerType, 0));
        list.add(TenderFragment.getInstance(mManagerType, 1));
        list.add(TenderFragment.getInstance(mManagerType, 2));
        mViewPager = (ViewPager) this.findViewById(R.id.viewpager);
        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), list,
                INFO);
        mViewPager.setAdapter(mFragmentAdapter);
        // The limit equals the page count of 3, so no tab's fragment is torn down while swiping.
        mViewPager.setOffscreenPageLimit(list.size());
    }

    /**
     * 初始化指导条
     */
    private void initTabIndicator() {
        mIndicator = (TabPageIndicator) this.findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:// 返回
                this.finish();
                break;
        }
    }

    private int getTitleResource() {
        // Only 2 gives my_comment_info; 1, 0 and any other value give my_publish_info.
        if (1 != mManagerType) {
            if (2 == mManagerType) {
                return R.string.my_comment_info;
            }
            return R.string.my_publish_info;
        }
        return R.string.my_publish_info;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same analytics pairing as onPause, without a page name.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
