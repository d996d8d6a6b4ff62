/*
 * Lets the logged-in user turn three organisation visibility flags on or off with switches.
 * initData shows each switch from the cached user's Org, where value 1 means on, before any
 * listener is attached. onCheckedChanged then sends the new state through DataSync with a
 * SwitchButtonListener bound to that switch. If the server answers with code 0, the listener
 * writes the flag as 1 or 0 into the cached user and saves the user as JSON in preferences. Any
 * other code, a JSON parse error or a network error flips the switch back.
 */
package com.bratavik.hyr.manager.set.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.LogUtils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.entity.Org;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.widget.SwitchButton;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * ClassName:AuthorManagerActivity
 * </p>
 * <p>
 * Description： 授权管理
 * </p>
 */
public class AuthorManagerActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private SwitchButton mRelationsHide;// 联系人显示开关
    private SwitchButton mTruckLibShow;// 车源库显示开关
    private SwitchButton mTruckFleetShow;// 车队显示开关
    private DataSync mDataSync;// 数据同步

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author_manager);
        // initView must come first, because initData reads the switch fields it assigns.
        initView();
        initData();
    }

    private void initView() {
        // 初始化自定义标题
        initTitleBar();
        mRelationsHide = (SwitchButton) findViewById(R.id.sb_isshow);
        mRelationsHide.setBackgroundResource(R.drawable.switch_btn_bottom_show);
        mTruckLibShow = (SwitchButton) findViewById(R.id.sb_trucklib_isshow);
        mTruckLibShow.setBackgroundResource(R.drawable.switch_btn_bottom_show);
        mTruckFleetShow = (SwitchButton) findViewById(R.id.sb_truckfleet_isshow);
        mTruckFleetShow.setBackgroundResource(R.drawable.switch_btn_bottom_show);
    }

    private void initData() {
        // This one DataSync sends the requests for all three switches.
        mDataSync = new DataSync(this);
        User user = HyrApplication.hyrApplication
                .getLoginUser();// 获取登录用户信息
        // With no logged-in user, or a user without an Org, every switch keeps its layout default.
        if (null != user) {
            Org org = user.getOrgan();
            if (null != org) {
                mRelationsHide.setChecked(org.getIsshow() == 1 ? true : false);
                mTruckLibShow.setChecked(org.getIs_alltruckshow() == 1 ? true
                        : false);
                mTruckFleetShow
                        .setChecked(org.getIs_teamtruckshow() == 1 ? true
                                : false);
            }
        }
        // Listened to only after the stored flags are shown, so showing them sends nothing.
        mRelationsHide.setOnCheckedChangeListener(this);
        mTruckLibShow.setOnCheckedChangeListener(this);
        mTruckFleetShow.setOnCheckedChangeListener(this);
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.author_manager);

        View left = findViewById(R.id.left);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                this.finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sb_isshow:
                // Each change gets its own listener holding the button and the requested state, so
                // an answer for one switch updates only that switch's flag.
                mDataSync.showOrHide(isChecked, new SwitchButtonListener(
                        mRelationsHide, isChecked));
                break;
            case R.id.sb_trucklib_isshow:
                mDataSync.truckLibShow(isChecked, new SwitchButtonListener(
                        mTruckLibShow, isChecked));
                break;
            case R.id.sb_truckfleet_isshow:
                mDataSync.truckFleetShow(isChecked, new SwitchButtonListener(
                        mTruckFleetShow, isChecked));
                break;
        }
    }

    /**
     * SwitchButton开关监听事件
     */
    private class SwitchButtonListener implements DataSync.DataSyncListener {

        /**
         * The state the user asked for: on success it is stored, on failure its opposite is
         * restored.
         */
        private boolean mIsChecked;
        private SwitchButton mButton;

        /** Turns the switch back without sending the change again. */
        private void revert() {
            mButton.setOnCheckedChangeListener(null);
            mButton.setChecked(!mIsChecked);
            mButton.setOnCheckedChangeListener(AuthorManagerActivity.this);
        }

        SwitchButtonListener(SwitchButton button, boolean isChecked) {
            this.mIsChecked = isChecked;
            this.mButton = button;
        }

        @Override
        public void onResponse(Object response) {
            LogUtils.e(response.toString());
            try {
                // The response is read as a JSON string with an integer code; code 0 means the
                // server accepted the change.
                JSONObject jsonObject = new JSONObject((String) response);
                int code = jsonObject.getInt("code");
                if (code == 0) {
                    User user = HyrApplication.hyrApplication
                            .getLoginUser();
                    // The button id decides which of the three Org flags takes the new value.
                    switch (mButton.getId()) {
                        case R.id.sb_isshow:
                            user.getOrgan().setIsshow(
                                    mIsChecked ? (byte) 1 : (byte) 0);
                            break;
                        case R.id.sb_trucklib_isshow:
                            user.getOrgan().setIs_alltruckshow(
                                    mIsChecked ? (byte) 1 : (byte) 0);
                            break;
                        case R.id.sb_truckfleet_isshow:
                            user.getOrgan().setIs_teamtruckshow(
                                    mIsChecked ? (byte) 1 : (byte) 0);
                            break;
                    }
                    // Updates both the in-memory user and the copy saved under key_user_json, so
                    // the two stay the same.
                    HyrApplication.hyrApplication
                            .setUser(user);
                    PrefUtils.saveStringPreferences(
                            AuthorManagerActivity.this,
                            "hyr_manager", "key_user_json",
                            new Gson().toJson(user));
                } else {
                    // A rejected change shows a toast and then sets the switch back to its earlier
                    // state.
                    ToastUtils.show(AuthorManagerActivity.this, "修改失败！");
                    revert();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                revert();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // On a network failure there is no toast; only the switch reverts.
            error.printStackTrace();
            revert();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports page start and resume to Umeng analytics under the name AuthorManager; onPause
        // ends them in the same pairing.
        MobclickAgent.onPageStart("AuthorManager");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("AuthorManager");
        MobclickAgent.onPause(this);
    }
}
