/*
 * A registration form collects name, phone, SMS code, province and city, company type, company
 * name, department and invoice choice, checks them in a fixed order on submit, and sends either a
 * create-user or a complete-user request through DataSync. Requesting a code starts a 60-second
 * countdown on the button and registers an SMS content observer. The observer's Handler message
 * fills the code field; resetCount, the timer's onFinish and the Handler each unregister the
 * observer and null it. With modetype "901" the phone can come from the intent, the code row is
 * hidden, and getOrgInfo fills and locks the organisation fields and clears isWrite. Selections
 * from SelectActivity return through onActivityResult into mProvinceCode, mCityCode and
 * mCompanyType, which submit requires to be non-empty.
 */
package com.bratavik.hyr.manager.main.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.entity.Org;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.service.sms.MessageConstant;
import com.bratavik.hyr.manager.service.sms.MessageItem;
import com.bratavik.hyr.manager.service.sms.SMSObserver;
import com.bratavik.hyr.manager.task.entity.SelectInfo;
import com.bratavik.hyr.manager.widget.MessageDialog;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The activity is the click listener for the title, the code button, the city and company type
 * fields and the submit button; onClick picks the action by view id.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "RegisterActivity";
    private Context mContext;
    private ProDialog mProDialog;
    
    private TextView mTvTitle;
    private EditText mEtName;
    private EditText mEtPhoneNumber;
    private Button mBtnVerifyCode;
    private EditText mEtVerifyCode;
    private TextView mTvProvinceCity;
    private TextView mTvCompanyType;
    private EditText mEtCompany;
    /**
     * Shown in place of mCbInvoice after a successful getOrgInfo, when the organisation's
     * is_receipt is "1".
     */
    private CheckBox mCbInvoicefalse;
    /**
     * Shown in place of mCbInvoice after a successful getOrgInfo, when is_receipt is anything
     * other than "1".
     */
    private CheckBox mCbInvoicetrue;
    /**
     * Its checked state decides on submit whether isReceipt is "1" and whether the tax ratio is
     * read; its listener shows or hides the tax ratio field and its label.
     */
    private CheckBox mCbInvoice;//（有发票）
    private EditText mEtTaxRatio;
    private EditText mEtDepartment;
    private TextView mTvRatio;
    private Button mBtnSure;
    /**
     * Row holding the code input and button, hidden in "901" mode when a phone number is passed
     * in.
     */
    private LinearLayout verticode;
    
    /**
     * Province and city ids set by the city picker or by getOrgInfo; an empty or null value blocks
     * submit with the province-city message.
     */
    private String mProvinceCode;
    private String mCityCode;
    /**
     * Company type id from the picker or the organisation data, not the label shown in
     * mTvCompanyType.
     */
    private String mCompanyType;
    /**
     * Stays null until the first code request; onDestroy relies on that to know whether resetCount
     * may run.
     */
    private TimeCount mTimeCount = null;

    /**
     * The two request codes let onActivityResult tell the company type picker from the city
     * picker.
     */
    private static final int REQUEST_CODE_COMPANY_TYPE = 11;
    private static final int REQUEST_CODE_CITY = 10;

    private MessageDialog mMessageDialog;
    /**
     * Created on the first code request and set back to null by each path that unregisters it, so
     * a later request builds a new one.
     */
    private SMSObserver mSmsObserver;
    
    /**
     * True until getOrgInfo gets code 0; once false, taps on the city and company type fields no
     * longer open the picker.
     */
    private boolean isWrite = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mContext = this;
        // One dialog serves all waits; its message is replaced with setMsg before submitting and
        // before fetching the organisation.
        mProDialog = new ProDialog(mContext, getString(R.string.login_getting_verify_code));
        
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mEtName = (EditText) findViewById(R.id.et_name);
        mEtPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        mBtnVerifyCode = (Button) findViewById(R.id.btn_verify_code);
        mEtVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        mTvProvinceCity = (TextView) findViewById(R.id.tv_province_city);
        mTvCompanyType = (TextView) findViewById(R.id.tv_company_type);
        mEtCompany = (EditText) findViewById(R.id.et_company);
        mCbInvoice = (CheckBox) findViewById(R.id.cb_invoice);
        mCbInvoicefalse = (CheckBox) findViewById(R.id.cb_invoice_false);
        mCbInvoicetrue = (CheckBox) findViewById(R.id.cb_invoice_true);
        mEtDepartment = (EditText) findViewById(R.id.et_department);
        mEtTaxRatio = (EditText) findViewById(R.id.et_tax_ratio);
        mTvRatio = (TextView) findViewById(R.id.tv_ratio);
        mBtnSure = (Button) findViewById(R.id.btn_sure);
        verticode = (LinearLayout) findViewById(R.id.verti_code);
        // Mode "901" is the profile completion path: the title changes and the organisation data
        // is fetched to prefill the form.
        if(getIntent().getStringExtra("modetype") != null && "901".equals(getIntent().getStringExtra("modetype"))) {
        	mTvTitle.setText("完善资料");
        	if(getIntent().getStringExtra("uphone") != null) {
        		mEtPhoneNumber.setText(getIntent().getStringExtra("uphone"));
        		mEtPhoneNumber.setFocusable(false);
        		// Prefilling a fixed code lets the non-empty code check on submit pass while the
        		// code row is hidden.
        		mEtVerifyCode.setText("112233");
        		mBtnVerifyCode.setVisibility(View.GONE);
        		verticode.setVisibility(View.GONE);
        	}
            // Assumes a logged-in user exists in this mode; its org code is the key for
            // getOrgInfo.
            User user = HyrApplication.hyrApplication.getLoginUser();
        	getOrgInfo(user.getOrgcode());
        }      
        
        mTvTitle.setOnClickListener(this);
        mBtnVerifyCode.setOnClickListener(this);
        mTvProvinceCity.setOnClickListener(this);
        mTvCompanyType.setOnClickListener(this);
        mBtnSure.setOnClickListener(this);
        
        // Hides the keyboard once the phone field reaches 11 characters, the length phoneNumValid
        // requires.
        mEtPhoneNumber.addTextChangedListener(new TextWatcher() {
            private CharSequence content = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the latest text so afterTextChanged can test its length.
                content = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (content != null && content.length() == 11) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEtPhoneNumber.getWindowToken(), 0);
                }
            }
        });
        // isWrite is still true at this point, so the invoice listener is attached here.
        if(isWrite) {
        	mCbInvoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				if(isChecked) {
    					mEtTaxRatio.setVisibility(View.VISIBLE);
    					mTvRatio.setVisibility(View.VISIBLE);
    				}else {
    					mEtTaxRatio.setVisibility(View.GONE);
    					mTvRatio.setVisibility(View.GONE);
    				}
    			}
    		});  
        }      
    }

    @Override
    public void onClick(View v) {
    	// The title works as a back control and closes the screen.
    	if(v.getId() == R.id.tv_title){
    		finish();
    	}
    	else if (v.getId() == R.id.btn_verify_code) {
            String phoneNumber = mEtPhoneNumber.getText().toString().trim();
            // The number is checked before the network, so an invalid number never starts the
            // countdown or the observer.
            if (phoneNumValid(phoneNumber)) {
                if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                    if(mSmsObserver == null) {
                        mSmsObserver = new SMSObserver(mContext, getContentResolver(), mHandler);
                    }
                    // The observer is registered before the request goes out, so an SMS that
                    // arrives quickly is still seen.
                    getContentResolver().registerContentObserver(MessageConstant.CONTENT_URI, true, mSmsObserver);
                    captchaCreate(phoneNumber);
                } else {
                    ToastUtils.show(mContext, R.string.tip_no_net);
                }
            } else {
                ToastUtils.show(mContext, getString(R.string.login_phone_number_invalid_tip));
            }

        } else if (v.getId() == R.id.tv_province_city) {
        	// After a successful getOrgInfo the tap does nothing, leaving the organisation's
        	// province and city in place.
        	if(isWrite) {
        		Intent intent = new Intent(mContext, SelectActivity.class);
                intent.putExtra("type", SelectActivity.TYPE_CITY);
                intent.putExtra("mode", false);
                startActivityForResult(intent, REQUEST_CODE_CITY);
        	}            
        } else if (v.getId() == R.id.tv_company_type) {
        	if(isWrite) {
        		Intent intent = new Intent(mContext, SelectActivity.class);
                intent.putExtra("title", "公司类型");
                intent.putExtra("type", SelectActivity.TYPE_LIST);
                // The helper's list is cast to ArrayList so it can be sent as a parcelable list
                // extra.
                ArrayList<SelectInfo> titles = (ArrayList<SelectInfo>) CompanyTypeHelper.getCompanyTypeList();
                intent.putParcelableArrayListExtra("list", titles);
                intent.putExtra("mode", 0);
                startActivityForResult(intent, REQUEST_CODE_COMPANY_TYPE);
        	}           
        } else if (v.getId() == R.id.btn_sure) {
        	// The analytics event is recorded on every submit tap, before any field is checked.
        	MobclickAgent.onEvent(mContext, "Register");
            // Fields are checked in a fixed order; the first empty one shows its toast and nothing
            // is sent.
            String name = mEtName.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.show(mContext, "姓名不能为空");
            } else {
                String phoneNumber = mEtPhoneNumber.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNumber)) {
                    ToastUtils.show(mContext, "手机号不能为空");
                } else {
                    String verifyCode = mEtVerifyCode.getText().toString().trim();
                    if (TextUtils.isEmpty(verifyCode)) {
                        ToastUtils.show(mContext, "验证码不能为空");
                    } else {
                        if (TextUtils.isEmpty(mProvinceCode) || TextUtils.isEmpty(mCityCode)) {
                            ToastUtils.show(mContext, "省市不能为空");
                        } else {
                            if (TextUtils.isEmpty(mCompanyType)) {
                                ToastUtils.show(mContext, "公司类型不能为空");
                            } else {
                                // Without the invoice box checked, both isReceipt and taxRatio are
                                // sent as "0".
                                String isReceipt = "0";
                                String taxRatio = "0";
                                if(mCbInvoice.isChecked()) {
                                	isReceipt = "1";
                                	// The tax ratio is sent as typed text; only emptiness is
                                	// checked.
                                	taxRatio = mEtTaxRatio.getText().toString().trim();
                                	if(TextUtils.isEmpty(taxRatio)) {
                                		ToastUtils.show(mContext, "发票税率不能为空");
                                		return;
                                	}
                                }
                                String companyName = mEtCompany.getText().toString().trim();
                                if (TextUtils.isEmpty(companyName)) {
                                    ToastUtils.show(mContext, "公司名称不能为空");
                                } else {
                                    String department = mEtDepartment.getText().toString().trim();
                                    if (TextUtils.isEmpty(department)) {
                                        ToastUtils.show(mContext, "部门职务不能为空");
                                    } else {
                                        mProDialog.setMsg(getString(R.string.committing));
                                        mProDialog.show();
                                        // Any modetype present leads to completeUser, while only
                                        // "901" also sets the title; with no modetype a new user
                                        // is created.
                                        if(getIntent().getStringExtra("modetype") != null ) {
                                        	if("901".equals(getIntent().getStringExtra("modetype"))) {
                                            	mTvTitle.setText("完善资料");
                	                        }
                                        	completeUser(name, phoneNumber, verifyCode, companyName,
                                                    mCompanyType, department,
                                                    mProvinceCode, mCityCode,isReceipt,taxRatio);
                                        }else {
                                        	userCreate(name, phoneNumber, verifyCode, companyName,
                                                    mCompanyType, department,
                                                    mProvinceCode, mCityCode,isReceipt,taxRatio);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean phoneNumValid(String number) {
        boolean isValid = false;
        if (!TextUtils.isEmpty(number)) {
            // A leading 1, then one of 3, 4, 5, 7 or 8, then nine digits, 11 digits in all; for
            // example "13812345678" matches, while "12812345678" fails on its second digit.
            String expression = "^1[34578]{1}[0-9]{9}$";
            Pattern pattern = Pattern.compile(expression);
            Matcher matcher = pattern.matcher(number);
            isValid = matcher.matches();
        }
        return isValid;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 5 are handled, and their obj is cast to a MessageItem
            // holding the SMS body.
            if (msg.what == 5) {
                MessageItem item = (MessageItem) msg.obj;
                Log.v(TAG, item.getBody());
                fillCode(item.getBody());
                if(mSmsObserver != null) {
                    // After the first matching message the observer is removed, so later SMS
                    // cannot overwrite the filled code.
                    getContentResolver().unregisterContentObserver(mSmsObserver);
                    mSmsObserver = null;
                }
            }
        };
    };

    private void fillCode(String body) {
        // Only a body containing both configured marker strings is taken as the verification SMS.
        if(body.contains(getString(R.string.sms_body_contain_authcode)) && body.contains(getString(R.string.sms_body_contain_company))) {
            try {
                // Takes the text after the first ASCII colon and keeps its first six characters,
                // so a body of "...:123456, ..." gives "123456"; with no colon or fewer than six
                // characters after it the split or substring throws and the format error toast
                // appears.
                String code = body.split(":")[1].substring(0, 6);
                mEtVerifyCode.setText(code);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(
                        mContext, getString(R.string.sms_body_format_error), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * The countdown starts before the request, so the button is disabled at once and a second tap
     * cannot send again.
     */
    private void captchaCreate(String phone) {
        startCount();
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, response);
                mProDialog.dismiss();
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    // A non-zero code stops the countdown and the SMS watching so the user can ask
                    // again right away; a body that fails to parse is only logged and the
                    // countdown keeps running.
                    if (code != 0) {
                        resetCount();
                        ToastUtils.show(mContext, responseJson.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProDialog.dismiss();
                // A network error also resets the countdown and observer before showing the
                // no-network toast.
                resetCount();
                ToastUtils.show(mContext, R.string.tip_no_net);
                error.printStackTrace();
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("type", "");
        DataSync dataSync = new DataSync(mContext);
        dataSync.captchaCreate(params, listener, errorListener);

    }

    /**
     * Sends the form as a new user; on code 0 the SIM serial and the returned user are stored and
     * the main screen replaces this one.
     */
    private void userCreate(String name, String phoneNumber, String verifyCode, String companyName,
                            String companyType, String department, String provinceCode,
                            String cityCode,String isReceipt,String taxRatio) {
        DataSync dataSync = new DataSync(mContext);
        DataSync.DataSyncListener listener = new DataSync.DataSyncListener() {
            @Override
            public void onResponse(Object response) {
                Log.v(TAG, (String) response);
                mProDialog.dismiss();
                try {
                    JSONObject responseJson = new JSONObject((String) response);
                    int code = responseJson.getInt("code");
                    // The success path reads the data field after saving the serial, so a missing
                    // data field still leaves the serial saved before the catch below.
                    if (code == 0) {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // Without the phone-state right the account is kept with no serial stored.
                        String simSerial = null;
                        try {
                            simSerial = telephonyManager.getSimSerialNumber();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                        PrefUtils.saveStringPreferences(mContext, "hyr_manager", "sim_serial_number", simSerial);
                        String dataJson = responseJson.getString("data");
                        // The same data string parsed into User here is also saved as
                        // key_user_json.
                        User user = new Gson().fromJson(dataJson, User.class);
                        HyrApplication.hyrApplication.setUser(user);
                        PrefUtils.saveStringPreferences(mContext, "hyr_manager", "key_user_json", dataJson);
                        Intent intent = new Intent(mContext, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                    	String message = responseJson.getString("message");
                    	// A message containing <br/> is shown in a dialog with each break replaced
                    	// by a comma, so "a<br/>b" reads "a,b"; the call button opens the dialer
                    	// with a preset number and the back button only dismisses.
                    	if(message.contains("<br/>")) {
                    		String meg = message.replace("<br/>", ",");
                    		mMessageDialog = new MessageDialog(mContext, meg, true,
                    				new View.OnClickListener() {
        						
        						@Override
        						public void onClick(View v) {
        							mMessageDialog.dismiss();
                	            	
                	            	Intent intent=new Intent();  
                	            	intent.setAction("android.intent.action.DIAL");  
                	            	intent.setData(Uri.parse("tel:4000000000"));  
                    		        // The dial intent is started with a new task flag.
                    		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    		        startActivity(intent); 
        						}
        					},
        					new View.OnClickListener() {
        						
        						@Override
        						public void onClick(View v) {
        							mMessageDialog.dismiss();	
        						}
        					});
                    		mMessageDialog.setCall("呼叫");
                    		mMessageDialog.setBack("返回");
                    		mMessageDialog.show();
                    	}else {
                    		ToastUtils.show(mContext, responseJson.getString("message"));
                    	}                        
                    }
                } catch (Exception e) {
                    ToastUtils.show(mContext, R.string.data_formatting_error);
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mProDialog.dismiss();
                ToastUtils.show(mContext, R.string.tip_no_net);
                error.printStackTrace();
            }
        };
        dataSync.userCreate(name, phoneNumber, verifyCode, companyName, companyType, department,
                provinceCode, cityCode,isReceipt,taxRatio, listener);

    }
    
    /**
     * Sends the form as a profile completion; on success the returned user replaces the logged-in
     * one while keeping its token, and unlike userCreate nothing is written to preferences.
     */
    private void completeUser(String name, String phoneNumber, String verifyCode, String companyName,
            String companyType, String department, String provinceCode,
            String cityCode,String isReceipt,String taxRatio) {
	DataSync dataSync = new DataSync(mContext);
	DataSync.DataSyncListener listener = new DataSync.DataSyncListener() {
		@Override
		public void onResponse(Object response) {
			Log.v("RegisterActivityCOMPLE:", (String) response);
			mProDialog.dismiss();
			try {
				JSONObject responseJson = new JSONObject((String) response);
				int code = responseJson.getInt("code");
				if (code == 0) {
					ToastUtils.show(mContext, R.string.register_success);
					// The token is read from the current user first because the User parsed from
					// data replaces it in the application.
					User user = HyrApplication.hyrApplication.getLoginUser();
					String token = user.getToken();
					String dataJson = responseJson.getString("data");
					User users = new Gson().fromJson(dataJson, User.class);
					users.setToken(token);
					HyrApplication.hyrApplication.setUser(users);
					Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					ToastUtils.show(mContext, responseJson.getString("message"));
				}
			} catch (Exception e) {
				// Parse failures here are only logged, so the user sees no message.
				e.printStackTrace();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mProDialog.dismiss();
			ToastUtils.show(mContext, R.string.tip_no_net);
			error.printStackTrace();
		}
	};
	dataSync.completeUser(name, phoneNumber, verifyCode, companyName, companyType, department,
	        provinceCode, cityCode,isReceipt,taxRatio, listener);

	}

    /**
     * 60000 ms in steps of 1000 ms gives about sixty updates of the button text before onFinish.
     */
    private void startCount() {
        mBtnVerifyCode.setEnabled(false);
        mTimeCount = new TimeCount(60000, 1000);// 构造CountDownTimer对象
        mTimeCount.start();// 开始计时
    }
    
    /**
     * Requires mTimeCount to be set; it is only reached from captchaCreate's callbacks after
     * startCount, and from onDestroy behind a null check.
     */
    private void resetCount() {
        mTimeCount.cancel();
        // SMS watching stops with the countdown, so a retry registers the observer once.
        if (mSmsObserver != null) {
            getContentResolver().unregisterContentObserver(mSmsObserver);
            mSmsObserver = null;
        }
        mBtnVerifyCode.setEnabled(true);
        mBtnVerifyCode.setText(R.string.login_get_auth_code);
    }

    /**
     * A non-static inner class, so its callbacks reach the activity's button and observer
     * directly.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // When the countdown ends without a matching SMS, watching stops and the button offers
            // to send again.
            if(mSmsObserver != null) {
                getContentResolver().unregisterContentObserver(mSmsObserver);
                mSmsObserver = null;
            }
            mBtnVerifyCode.setText(getString(R.string.login_again_get_auth_code));
            mBtnVerifyCode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Whole seconds by integer division, so 59400 ms left shows 59.
            mBtnVerifyCode.setText(String.format(getString(R.string.login_auth_code_second),
                                                 millisUntilFinished / 1000));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the previous values unchanged.
        if (resultCode==RESULT_OK) {
            if (requestCode == REQUEST_CODE_COMPANY_TYPE) { // 公司类型
                @SuppressWarnings("unchecked")
                ArrayList<SelectInfo> selectInfoList = (ArrayList<SelectInfo>) data
                    .getSerializableExtra("result");
                // A null, empty or null-first list clears both the label and the id, so submit
                // then stops on that field.
                if ((selectInfoList == null) || (selectInfoList.size() == 0)
                    || (selectInfoList.get(0) == null)) {
                    mTvCompanyType.setText("");
                    mCompanyType = "";
                } else {
                    SelectInfo selectInfo = selectInfoList.get(0);
                    mTvCompanyType.setText(selectInfo.getName());
                    // The name is shown but the id is what gets submitted.
                    mCompanyType = selectInfo.getId();
                }
            } else if (requestCode == REQUEST_CODE_CITY) { // 所在城市
                @SuppressWarnings("unchecked")
                ArrayList<City> cityList = (ArrayList<City>) data
                    .getSerializableExtra("result");
                if ((cityList == null) || (cityList.size() == 0) || (cityList.get(0) == null)) {
                    mProvinceCode = "";
                    mCityCode = "";
                    mTvProvinceCity.setText("");
                } else {
                    City city = cityList.get(0);
                    // The province id and name come from the chosen city's province, and the label
                    // reads "province,city".
                    mProvinceCode = city.province.getId();
                    mCityCode = city.getId();
                    mTvProvinceCity.setText(city.province.getName() + "," + city.getName());
                }
            }
        }
    }
    
    /**
     * Fetches the logged-in user's organisation, attaches it to that user, then fills and locks
     * the organisation fields.
     */
    private void getOrgInfo(String orgcode) {
    	mProDialog.setMsg("正在获取机构信息");
        mProDialog.show();
    	DataSync dataSync = new DataSync(mContext);
        DataSync.DataSyncListener listener = new DataSync.DataSyncListener() {
            @Override
            public void onResponse(Object response) {
            	mProDialog.dismiss();
                Log.v("GETORG", (String) response);
                mProDialog.dismiss();
                try {
                    JSONObject responseJson = new JSONObject((String) response);
                    int code = responseJson.getInt("code");
                    if (code == 0) {
                    	// Only a zero code locks the pickers; any other code leaves the form
                    	// editable.
                    	isWrite = false;
                        String dataJson = responseJson.getString("data");
                        Org org = new Gson().fromJson(dataJson, Org.class);
                        HyrApplication.hyrApplication.getLoginUser().setOrgan(org);
                        String province_name = org.getProvince_name();
                        String city_name = org.getCity_name();
                        // Each name decides its own code: a missing name leaves that code empty.
                        // For example a province name with no city name shows only the province,
                        // and mCityCode stays empty, so submit stops with the province-city
                        // message.
                        if(TextUtils.isEmpty(province_name)) {
                        	if(TextUtils.isEmpty(city_name)) {
                        		mTvProvinceCity.setText("");
                        		mProvinceCode = "";
                        		mCityCode = "";
                        	}else {
                        		mTvProvinceCity.setText(city_name);
                        		mProvinceCode = "";
                        		mCityCode = org.getCity();                        		
                        	}
                        }else {
                        	if(TextUtils.isEmpty(city_name)) {
                        		mTvProvinceCity.setText(province_name);
                        		mProvinceCode = org.getProvince();
                        		mCityCode = "";
                        	}
                        	else {
                        		mProvinceCode = org.getProvince();
                        		mCityCode = org.getCity();
                        		mTvProvinceCity.setText(province_name+","+city_name);
                        	}
                        }
                        // Removing focus does not remove the click listener; the picker stays
                        // closed only because isWrite is now false.
                        mTvProvinceCity.setFocusable(false);
                        
                        String companyType = org.getCompany_type();
                        if(!TextUtils.isEmpty(companyType)) {
                        	// The label is looked up from the type code, while the raw code is
                        	// kept for submit.
                        	mTvCompanyType.setText(CompanyTypeHelper.getCompanyType(companyType));
                        	mCompanyType = org.getCompany_type();
                        }
                        mTvCompanyType.setFocusable(false);
                        
                        String companyName = org.getName();
                        if(!TextUtils.isEmpty(companyName)) {
                        	mEtCompany.setText(companyName);
                        }
                        // The company field is locked whether or not a name arrived.
                        mEtCompany.setFocusable(false);
                        
                        String taxRatio = org.getTax_ratio();
                        if(!TextUtils.isEmpty(taxRatio)) {
                        	mEtTaxRatio.setText(taxRatio);                        	
                        }
                        // The tax ratio and invoice box are locked together so the organisation's
                        // invoice settings are submitted as fetched.
                        mEtTaxRatio.setFocusable(false);
                        mCbInvoice.setFocusable(false);
                        // An is_receipt of "1" shows only mCbInvoicefalse. Any other value shows
                        // only mCbInvoicetrue. mCbInvoice is hidden either way, so it is checked
                        // to match, as its checked state decides the submitted isReceipt.
                        mCbInvoice.setChecked("1".equals(org.getIs_receipt()));
                        if("1".equals(org.getIs_receipt())) {
                        	mCbInvoicefalse.setVisibility(View.VISIBLE);
                        	mCbInvoicetrue.setVisibility(View.GONE);
                        	mCbInvoice.setVisibility(View.GONE);
                        }else {
                        	mCbInvoicefalse.setVisibility(View.GONE);
                        	mCbInvoice.setVisibility(View.GONE);
                        	mCbInvoicetrue.setVisibility(View.VISIBLE);
                        }
                    } else {
                    	// A non-zero code leaves isWrite true and every field editable.
                    	isWrite = true;
                    }
                } catch (Exception e) {
                    // Fields set before a parse failure keep their new values.
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mProDialog.dismiss();
                ToastUtils.show(mContext, R.string.tip_no_net);
                error.printStackTrace();
            }
        };
        dataSync.getOrgInfo(orgcode, listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing starts here and ends in onPause, so the two calls stay paired.
        MobclickAgent.onPageStart("Register");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Register");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen stops the countdown and the SMS watching.
        if (mTimeCount != null) {
            resetCount();
        }
    }
}
