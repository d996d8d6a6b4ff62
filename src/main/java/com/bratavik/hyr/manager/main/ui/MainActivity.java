/*
 * Hosts the app's four main pages in a view pager with an icon tab bar, and routes incoming
 * notices to those pages. onCreate builds the pages and the tab bar first, then starts push
 * delivery and registers a receiver, then may upload device info. A broadcast with ACTION_NAME
 * marks a tab as having new messages and refreshes it without switching to it. A new intent
 * delivered to the running activity switches to the tab it names and clears that tab's mark. Both
 * paths end in refreshItem, which passes the sub-tab index to the page.
 */
package com.bratavik.hyr.manager.main.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.contact.ui.ContactFragment;
import com.bratavik.hyr.manager.main.adapter.FragmentAdapter;
import com.bratavik.hyr.manager.main.adapter.IconTabAdapter;
import com.bratavik.hyr.manager.main.fragment.SettingFragment;
import com.bratavik.hyr.manager.main.fragment.TenderManagerFragment;
import com.bratavik.hyr.manager.main.fragment.TruckMangerFragment;
import com.bratavik.hyr.manager.main.listener.OnRefreshListener;
import com.bratavik.hyr.manager.service.push.PushService;
import com.bratavik.hyr.manager.widget.IconTabIndicator;
import com.bratavik.hyr.manager.widget.NoScrollViewPager;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    public static final String ACTION_NAME = "com.bratavik.hyr.manager.main.ui.SMS_MESSAGE_NOTIFICATION";
    public static String MAIN_TAB_INDEX = "main_tab_index";
    public static String SUB_TAB_INDEX = "sub_tab_index";
    /**
     * Window in milliseconds within which a second back press leaves the activity.
     */
    private static final int CLICK_TIME_INTERVAL = 2000;
    private NoScrollViewPager mViewPager;
    private FragmentAdapter mFragmentAdapter;
    private IconTabIndicator mIndicator;
    public static boolean imgShow_Cont = false;
    public static boolean imgShow_Bid = false;
    public static String cid = null;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always just shows the toast.
     */
    private long mLastPressedTime;

    /**
     * Marks the target tab as having new messages and refreshes it, but leaves the current tab
     * where it is.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_NAME)) {
                int main_index = intent.getIntExtra(MAIN_TAB_INDEX, 0);
                int sub_index = intent.getIntExtra(SUB_TAB_INDEX, 0);
                // Indices outside the four pages are dropped, so setNewMessage never receives a
                // tab that does not exist. A missing extra defaults to 0, the first tab.
                if (main_index < 0 || main_index >= mFragmentAdapter.getCount()) {
                    return;
                }

                mIndicator.setNewMessage(main_index, true);
                refreshItem(main_index, sub_index);
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Missing extras fall back to tab 0 and sub-tab 0. The range check happens later, in
        // refreshItem.
        int main_index = intent.getIntExtra(MAIN_TAB_INDEX, 0);
        int sub_index = intent.getIntExtra(SUB_TAB_INDEX, 0);
        mIndicator.setCurrentItem(main_index);
        mIndicator.setNewMessage(main_index, false);
        refreshItem(main_index, sub_index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initService();
        uploadDeviceInfo();
    }

    private void initView() {
        initViewPager();
        initTabIndicator();
    }

    private void initViewPager() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(TenderManagerFragment.getInstance());
        fragments.add(TruckMangerFragment.getInstance());
        fragments.add(ContactFragment.getInstance());
        fragments.add(SettingFragment.getInstance());
        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);

        mViewPager = (NoScrollViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mFragmentAdapter);
        // The limit equals the page count, so with four pages all of them stay instantiated
        // however far the user moves away from them.
        mViewPager.setOffscreenPageLimit(fragments.size());
    }

    private void initTabIndicator() {
        IconTabIndicator.TabItemParams params = new IconTabIndicator.TabItemParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);

        String[] titles = getResources().getStringArray(R.array.main_titles);
        // The icons are paired with the pages by position: bid, car, relation, set. They must stay
        // in the same order as the fragment list in initViewPager.
        IconTabAdapter adapter = new IconTabAdapter(titles, new int[] {
                R.drawable.selector_icon_bid, R.drawable.selector_icon_car,
                R.drawable.selector_icon_relation, R.drawable.selector_icon_set
        });
        mIndicator = (IconTabIndicator) findViewById(R.id.tab_indicator);
        mIndicator.setViewPager(mViewPager, false);
        mIndicator.setAdapter(adapter, params);

        // The launching intent can pick the starting tab; without the extra, tab 0 is shown.
        int index = getIntent().getIntExtra(MAIN_TAB_INDEX, 0);
        mIndicator.setCurrentItem(index);
    }

    private void initService() {

        startService(new Intent(this, PushService.class));
        PushManager.getInstance().initialize(this.getApplicationContext());
        PushManager.getInstance().turnOnPush(this.getApplicationContext());

        // 注册广播
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ACTION_NAME);
        // Registration runs after initView, so mFragmentAdapter and mIndicator already exist when
        // the first broadcast can arrive.
        registerReceiver(mBroadcastReceiver, myIntentFilter);

    }

    private void uploadDeviceInfo() {
        if (NetWorkDetectionUtils.checkNetworkAvailable(this)) {
            // The flag defaults to true when it has never been saved, so a fresh install uploads.
            // Without a network the check is skipped entirely and the upload is tried again on the
            // next onCreate.
            boolean isFirstLogin = PrefUtils.getBooleanPreference(MainActivity.this,
                    "hyr_manager", "key_first_login", true);
            if (isFirstLogin) {
                DataSync dataSync = new DataSync(MainActivity.this);
                dataSync.uploadDeviceInfoAfterLogin(new UploadDeviceInfoListener());
            }
        }
    }

    @Override
    public void onBackPressed() {
        long currentPressedTime = System.currentTimeMillis();

        // Example: the first press at 10000 ms is more than 2000 after 0, so it shows the toast. A
        // press at 11500 is 1500 ms later and exits. A press at 13000 would instead show the toast
        // again.
        if (currentPressedTime - mLastPressedTime > CLICK_TIME_INTERVAL) {
            ToastUtils.show(this, R.string.press_again_to_exit);
            mLastPressedTime = currentPressedTime;
        } else {
            super.onBackPressed();
        }
    }

    private void refreshItem(int main_index, int sub_index) {
        if (main_index < 0 || main_index >= mFragmentAdapter.getCount()) {
            return;
        }

        Fragment fragment = mFragmentAdapter.getItem(main_index);

        // The sub-tab is shown, for a push broadcast as for a tapped notification. The casts rely
        // on the list order built in initViewPager, where index 0 is TenderManagerFragment and
        // index 1 is TruckMangerFragment; reordering that list breaks these casts.
        if (main_index == 0) {
            ((TenderManagerFragment) fragment).setNewMessage(sub_index);
        } else if (main_index == 1) {
            ((TruckMangerFragment) fragment).setNewMessage(sub_index);
        }
        // After the new-message mark is set, any page that implements OnRefreshListener is also
        // asked to reload for the given sub-tab.
        if (fragment instanceof OnRefreshListener) {
            ((OnRefreshListener) fragment).onRefresh(sub_index);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initService, which runs once per activity
        // instance in onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }

    private class UploadDeviceInfoListener implements DataSync.DataSyncListener {

        @Override
        public void onResponse(Object response) {
            // The flag is cleared only after a successful response, so later launches skip the
            // upload.
            PrefUtils.saveBooleanPreferences(MainActivity.this, "hyr_manager",
                    "key_first_login", false);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // On failure the flag stays true, so the upload is retried on the next onCreate that
            // has a network.
            error.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics library can track the time this
        // activity spends in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
