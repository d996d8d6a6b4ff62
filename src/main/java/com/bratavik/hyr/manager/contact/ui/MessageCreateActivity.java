/*
 * Sends a message to the organization named by the follow_orgcode extra. onCreate closes the
 * screen when that extra is empty, and otherwise pre-fills the contact fields from the logged-in
 * user. Tapping send validates the fields, shows a progress dialog and calls
 * DataSync.messageCreate. A reply code of 0 closes the screen; any other code shows the server's
 * message. Tapping the title closes the screen without sending.
 */
package com.bratavik.hyr.manager.contact.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * Description 创建消息列表
 * 
 */
public class MessageCreateActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "MessageCreateActivity";
    private TextView mTvTitle;
    private EditText mEtContents;
    private Button mBtnSend;
    private Context mContext;
    private String mFolloworgcode;
    private EditText mEtContactuser;
    private EditText mEtContactphone;
    private EditText mEtContacttel;
    private ProDialog mProDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_create);
        // Uses the activity itself as the context here, unlike the application context used
        // elsewhere.
        mContext = this;

        mFolloworgcode = getIntent().getStringExtra("follow_orgcode");
        Log.e("messageCreate", String.valueOf(mFolloworgcode));
        // finish() does not return from onCreate. The remaining setup still runs, and the activity
        // closes afterwards.
        if (TextUtils.isEmpty(mFolloworgcode)) {
            ToastUtils.show(mContext, "参数错误");
            finish();
        }
        mEtContents = (EditText) findViewById(R.id.et_contents);
        mEtContactuser = (EditText) findViewById(R.id.et_contactuser);
        mEtContactphone = (EditText) findViewById(R.id.et_contactphone);
        mEtContacttel = (EditText) findViewById(R.id.et_contacttel);
        mBtnSend = (Button) findViewById(R.id.btn_send);
        mTvTitle = (TextView) findViewById(R.id.tv_title);

        mBtnSend.setOnClickListener(this);
        mTvTitle.setOnClickListener(this);

        // When no user is logged in, the contact fields start empty. Only non-empty user values
        // are copied in.
        User user = HyrApplication.hyrApplication.getLoginUser();
        if (user != null) {
            if (!TextUtils.isEmpty(user.getRealname())) {
                mEtContactuser.setText(user.getRealname());
            }
            if (!TextUtils.isEmpty(user.getPhone())) {
                mEtContactphone.setText(user.getPhone());
            }
            if (!TextUtils.isEmpty(user.getTel())) {
                mEtContacttel.setText(user.getTel());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_title) {
            finish();
        } else if (v.getId() == R.id.btn_send) {
            // Every field is trimmed, so input that is only whitespace counts as empty.
            String contents = mEtContents.getText().toString().trim();
            String contactuser = mEtContactuser.getText().toString().trim();
            String contactphone = mEtContactphone.getText().toString().trim();
            String contacttel = mEtContacttel.getText().toString().trim();
            // The checks run in order, and only the first missing field is reported. The landline
            // number is optional and may be sent empty.
            if (TextUtils.isEmpty(contents)) {
                Toast.makeText(mContext, "请输入消息内容", Toast.LENGTH_SHORT).show();
                return;
            } else if (TextUtils.isEmpty(contactuser)) {
                Toast.makeText(mContext, "请输入联系人", Toast.LENGTH_SHORT).show();
                return;
            } else if (TextUtils.isEmpty(contactphone)) {
                Toast.makeText(mContext, "请输入联系手机", Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog is created on each send, and both callbacks dismiss it.
            mProDialog = new ProDialog(this, getString(R.string.committing));
            mProDialog.show();
            // The fields are passed in form order, with a fixed "0" and the target orgcode after
            // them.
            new DataSync(mContext).messageCreate(contents, contactuser, contactphone, contacttel,
                    "0", mFolloworgcode, new DataSync.DataSyncListener() {

                        @Override
                        public void onResponse(Object response) {
                            Log.v(TAG, (String) response);
                            // The dialog is dismissed before parsing, so it closes even when the
                            // reply cannot be parsed.
                            mProDialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject((String) response);
                                int code = jsonObject.getInt("code");
                                // Only code 0 counts as success. Any other code keeps the form
                                // open so the user can retry.
                                if (code == 0) {
                                    ToastUtils.show(mContext, "发送成功");
                                    finish();
                                } else {
                                    ToastUtils.show(mContext, jsonObject.getString("message"));
                                }
                            } catch (Exception e) {
                                // A malformed reply is printed and ignored, and the screen stays
                                // open with the dialog already closed.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mProDialog.dismiss();
                            // Every transport failure shows the timeout string, whatever the
                            // actual error was.
                            ToastUtils.show(mContext, R.string.network_timeout);
                            error.printStackTrace();
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This call is paired with onPageEnd in onPause so the page time is tracked.
        MobclickAgent.onPageStart("MessageCreate"); // 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MessageCreate");
        MobclickAgent.onPause(this);
    }
}
