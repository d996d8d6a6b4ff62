/*
 * Sends the launch to MainActivity when the application holds a saved login user and to
 * LoginActivity otherwise, then finishes so the splash screen does not stay on the back stack.
 */
package com.bratavik.hyr.manager.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bratavik.hyr.manager.HyrApplication;

/**
 * 启动页：没有保存的用户时进入登录，否则进入主界面
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean loggedIn = HyrApplication.getApplication().getLoginUser() != null;
        startActivity(new Intent(this, loggedIn ? MainActivity.class : LoginActivity.class));
        finish();
    }
}
