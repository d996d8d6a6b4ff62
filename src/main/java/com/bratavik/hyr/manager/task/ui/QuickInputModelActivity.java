/*
 * Collects the text of a new quick-input template and stores it as a QuickInput row tagged with
 * the caller's inputType, the current time and the signed-in user's orgcode. A live counter under
 * the field tracks a 50-character allowance. The confirm button saves, and a successful save
 * returns RESULT_OK so the list screen reloads.
 */
package com.bratavik.hyr.manager.task.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.task.entity.QuickInput;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuickInputModelActivity extends Activity implements OnClickListener {

    private Context mContext;
    /**
     * Copied from the launching intent and stored on the row, so the list screen's type filter
     * finds it.
     */
    private String inputType;
    private EditText editInput;
    private TextView textCount;
    private Button confiButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_model);
        mContext = this;
        inputType = getIntent().getStringExtra("inputType");
        initView();
    }

    private void initView() {
        editInput = (EditText) findViewById(R.id.text_input_mode);
        textCount = (TextView) findViewById(R.id.left_count);
        confiButton = (Button) findViewById(R.id.bt_confirm);
        confiButton.setOnClickListener(this);
        editInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                int count = 50;
                int leftcount = (count - s.length());
                // Counter example: 48 characters gives 2 left; at 50 or more it shows 0 instead of
                // a negative number.
                if (leftcount > 0) {
                    textCount.setText("还能输入"+leftcount+"个字"); 
                }else{
                    textCount.setText("还能输入0个字");
                 }
            }
        });
    }

    /**
     * 返回键事件
     */
    public void back(View v) {
            // Closes without setting a result, so the caller gets RESULT_CANCELED and does not
            // reload.
            finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_confirm:
            // Only empty text is refused; text made only of spaces still counts as content and is
            // saved.
            if (!TextUtils.isEmpty(editInput.getText().toString())) {
                saveInputModel();
            }else{
                ToastUtils.show(mContext, "请输入内容");
            }
            break;
        default:
            break;
        }
    }
    
    private void saveInputModel(){
        QuickInput qi = new QuickInput();
        qi.setType(inputType);
        qi.setContext(editInput.getText().toString());
        // createtime is stored as sortable text, so ordering by it puts the newest first.
        qi.setCreatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // userid takes the orgcode, the same value the list screen filters on.
        qi.setUserid(HyrApplication.getApplication().getLoginUser().getOrgcode());
		try {
			// The write happens inside the click handler, before the screen closes.
			DbHelper.getDbUtils((short) 1).saveOrUpdate(qi);
		} catch (DbException e) {
			// The screen stays open with the text, so nothing typed is lost.
			e.printStackTrace();
			ToastUtils.show(mContext, "保存失败");
			return;
		}
		// Set only once the save has succeeded.
		setResult(Activity.RESULT_OK);
        finish();
    }
    /*
     * 友盟统计
     */
    @Override
    public void onResume() {
            super.onResume();
            // Page tracking starts here and ends in onPause, so each visible period is counted
            // under "QuickInputModel".
            MobclickAgent.onPageStart("QuickInputModel");
            MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
            super.onPause();
            MobclickAgent.onPageEnd("QuickInputModel");
            MobclickAgent.onPause(this);
    }
}
