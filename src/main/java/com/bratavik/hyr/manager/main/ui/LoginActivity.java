/*
 * Drives the login screen for two modes: phone number with an SMS code, which is the default, and
 * username with password. The verify-code button validates the number, starts a 60-second
 * countdown, registers an SMS content observer and asks the server for a code. An SMS reported
 * through mHandler fills the code field and starts the login itself. userLogin posts the fields
 * and, from the reply's code, opens MainActivity, RegisterActivity or UserEditActivity and stores
 * the user. The countdown, the observer and mLoginMode are shared state that the mode switch, the
 * server replies, the handler and onDestroy all change.
 */
package com.bratavik.hyr.manager.main.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.framework.swordfish.util.PackageInfoUtils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.service.sms.MessageConstant;
import com.bratavik.hyr.manager.service.sms.MessageItem;
import com.bratavik.hyr.manager.service.sms.SMSObserver;
import com.bratavik.hyr.manager.set.ui.UserEditActivity;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private static final String TAG = "LoginActivity";
    
	private static final String LOGIN_MODE_NORMAL = "1";
	private static final String LOGIN_MODE_CAPTCHA = "2";
	
	/**
	 * Holds "1" or "2". The same string is sent as the server's "mode" parameter, and userLogin's
	 * reply handler reads it again when the reply arrives.
	 */
	private String mLoginMode = LOGIN_MODE_CAPTCHA; 
	private ProDialog mProDialog;

	private TextView mTvVersionName;
	private TextView mTvPhoneTip;
	private TextView mTvVerifyCodeTip;
	private EditText mEtPhoneNumber;
	private EditText mEtVerifyCode;
	private Button mBtnVerifyCode;
	private Button mBtnLogin;
	private TextView mTvRegister;
	private TextView mTvOtherLogin;
	
	/**
	 * Back-press state, 1 or 2. A second press within the two-second window of the first sends the
	 * task to the background.
	 */
	private int backPress = 1;
	
	/**
	 * Stays null until the first verify-code request. onDestroy checks it before calling
	 * resetCount.
	 */
	private TimeCount mTimeCount = null;
	/**
	 * Created lazily and registered on each verify-code request. Every path that unregisters it
	 * also sets it back to null, so a later request makes a new one.
	 */
	private SMSObserver mSmsObserver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mContext = this;
		
		// Written as true every time the screen is created.
		PrefUtils.saveBooleanPreferences(mContext,
				"hyr_manager", "key_first_login",
				true);
		// Created with the verify-code text. Both login paths replace the text with setMsg before
		// showing it.
		mProDialog = new ProDialog(mContext,getString(R.string.login_getting_verify_code));
		
		mTvVersionName = (TextView) findViewById(R.id.tv_version_name);
		mTvPhoneTip = (TextView) findViewById(R.id.tv_phone_tip);
		mTvVerifyCodeTip = (TextView) findViewById(R.id.tv_verify_code_tip);
		mEtPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
		mEtVerifyCode = (EditText) findViewById(R.id.et_verify_code);
		mBtnVerifyCode = (Button) findViewById(R.id.btn_verify_code);
		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mTvRegister = (TextView) findViewById(R.id.tv_register);
		mTvOtherLogin = (TextView) findViewById(R.id.tv_other_login);

		mBtnVerifyCode.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);
		mTvRegister.setOnClickListener(this);
		mTvOtherLogin.setOnClickListener(this);
		
		mTvVersionName.setText(PackageInfoUtils.getVersionName(mContext));
		
		// In SMS-code mode, hides the keyboard once the field holds 11 characters, which is the
		// length phoneNumValid accepts. onTextChanged stores the latest text so afterTextChanged
		// can check its length.
		mEtPhoneNumber.addTextChangedListener(new TextWatcher() {
			private CharSequence content = null;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				content = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(content!=null){
					if(content.length()==11 && LOGIN_MODE_CAPTCHA.equals(mLoginMode)){
						InputMethodManager imm = (InputMethodManager)getSystemService
								(Context.INPUT_METHOD_SERVICE);  
						imm.hideSoftInputFromWindow(mEtPhoneNumber.getWindowToken(), 0);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_verify_code) {
			String phoneNumber = mEtPhoneNumber.getText().toString().trim();
			// The number must pass phoneNumValid and a network check before anything is registered
			// or sent.
			if (phoneNumValid(phoneNumber)) {
				if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
					if(mSmsObserver==null){
						mSmsObserver = new SMSObserver(mContext,getContentResolver(), mHandler);
					}
					// The observer is registered before the request, so an SMS that arrives while
					// the request is in flight is still seen. The true flag also watches URIs
					// below CONTENT_URI.
					getContentResolver().registerContentObserver(MessageConstant.CONTENT_URI, true, mSmsObserver); 
					captchaCreate(phoneNumber);
				} else {
					ToastUtils.show(mContext, R.string.tip_no_net);
				}
			} else {
				ToastUtils.show(mContext, R.string.login_phone_number_invalid_tip);
			}
		} else if (v.getId() == R.id.btn_login) {
			MobclickAgent.onEvent(mContext, "Login");
			String phoneNumber = mEtPhoneNumber.getText().toString().trim();
			String authCode = mEtVerifyCode.getText().toString().trim();
			// Both fields must be non-empty. The mode decides whether they go in as username and
			// password or as phone and code, and the unused pair is sent as empty strings.
			if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(authCode)) {
				if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
					mProDialog.setMsg(getString(R.string.logining));
					mProDialog.show();
					if(LOGIN_MODE_NORMAL.equals(mLoginMode)){
						userLogin(phoneNumber, authCode,"","",LOGIN_MODE_NORMAL);
					}else if(LOGIN_MODE_CAPTCHA.equals(mLoginMode)){
						userLogin("","",phoneNumber, authCode,LOGIN_MODE_CAPTCHA);
					}
				} else {
					ToastUtils.show(mContext, R.string.tip_no_net);
				}
			} else {
				ToastUtils.show(mContext, getString(R.string.login_info_empty));
			}
		} else if (v.getId() == R.id.tv_register) {
			Intent intent = new Intent(mContext, RegisterActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.tv_other_login) {
			switchLoginMode();
		}
	}
	

	/**
	 * 切换登录模式
	 */
	private void switchLoginMode() {
		// Toggles the mode and relabels both fields. Both fields are cleared so text typed for one
		// mode is not sent in the other.
		if (LOGIN_MODE_NORMAL.equals(mLoginMode)) {
			mLoginMode = LOGIN_MODE_CAPTCHA;
			mTvPhoneTip.setText(getString(R.string.login_phone_number_tip));
			mTvVerifyCodeTip.setText(getString(R.string.verify_code));
			mEtPhoneNumber.setHint(getString(R.string.input_phone_number));
			mEtVerifyCode.setHint(getString(R.string.input_verify_code));
			mEtPhoneNumber.setText("");
			mEtVerifyCode.setText("");
			mEtPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
			mEtVerifyCode.setInputType(InputType.TYPE_CLASS_NUMBER);
			mBtnVerifyCode.setVisibility(View.VISIBLE);
		} else if (LOGIN_MODE_CAPTCHA.equals(mLoginMode)) {
			// Leaving SMS-code mode stops the SMS watching, because no code request can be made
			// once the button is hidden.
			if(mSmsObserver!=null){
				getContentResolver().unregisterContentObserver(mSmsObserver);
				mSmsObserver = null;
			}
			mLoginMode = LOGIN_MODE_NORMAL;
			mTvPhoneTip.setText(getString(R.string.other_login_username));
			mTvVerifyCodeTip.setText(getString(R.string.other_login_password));
			mEtPhoneNumber.setHint(getString(R.string.other_login_username_hint));
			mEtVerifyCode.setHint(getString(R.string.other_login_password_hint));
			mEtPhoneNumber.setText("");
			mEtVerifyCode.setText("");
			mEtPhoneNumber.setInputType(InputType.TYPE_CLASS_TEXT);
			// The password variation masks the typed password.
			mEtVerifyCode.setInputType(InputType.TYPE_CLASS_TEXT
					|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mBtnVerifyCode.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取验证码倒计时开始
	 */
	private void startCount() {
		// The button stays disabled until onFinish or resetCount runs. With a 60000 ms length and
		// 1000 ms ticks, it shows about 60 steps.
		mBtnVerifyCode.setEnabled(false);
		mTimeCount = new TimeCount(60000, 1000);
		mTimeCount.start();
	}

	/**
	 * Expects mTimeCount to be non-null. Its callers are captchaCreate's reply handlers, which run
	 * after startCount, and onDestroy, which checks for null first.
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
	 * Countdown shown on the verify-code button. It uses the activity's fields directly, so its
	 * callbacks change the same observer and button as the rest of the screen.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// When the countdown ends without an SMS, the observer is dropped so the next request
			// registers a fresh one.
			if(mSmsObserver!=null){
				getContentResolver().unregisterContentObserver(mSmsObserver);
				mSmsObserver = null;
			}
			mBtnVerifyCode.setText(getString(R.string.login_again_get_auth_code));
			mBtnVerifyCode.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Shows whole seconds left, using integer division. For example, 59500 ms / 1000 gives
			// 59.
			mBtnVerifyCode.setText(String.format(getString(R.string.login_auth_code_second),millisUntilFinished/1000));
		}
	}

	/**
	 * 验证手机号是否有效
	 * 
	 * @param number
	 * @return
	 */
	private boolean phoneNumValid(String number) {
		// Returns false for null or empty input. Otherwise the number must be exactly 11 digits: a
		// 1, then one of 3, 4, 5, 7 or 8, then nine more digits. For example, 13000000000 matches,
		// while 12000000000 fails on its second digit.
		boolean phoneNumValid = false;
		if (!TextUtils.isEmpty(number)) {
			String pattern = "^1[34578]{1}[0-9]{9}$";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(number);
			phoneNumValid = m.matches();
		}
		return phoneNumValid;
	}

	/**
	 * 用户登录
	 * 
	 * @param username
	 * @param passwd
	 * @param phone
	 * @param captcha
	 * @param mode
	 */
	private void userLogin(String username, String passwd, String phone,
			String captcha, String mode) {
		// The outer "code" equal to 0 means the request succeeded. "data" is a JSON string, and
		// whether it holds its own "code" decides between a full login and one of the follow-up
		// cases 901 to 904. Any other inner code changes nothing beyond dismissing the dialog. Any
		// parse failure shows the data-format toast.
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				mProDialog.dismiss();
				try {
					JSONObject responseJson = new JSONObject(response);
					int code = responseJson.getInt("code");
					if (code == 0) {
						String dataJsons = responseJson.getString("data");// data是String
						JSONObject data = new JSONObject(dataJsons);
						if (!data.has("code")) {
							// 成功登录：信息完善
							TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
							// Checks the mode at reply time rather than the mode argument. In
							// SMS-code mode, phone holds the entered number.
							if(LOGIN_MODE_CAPTCHA.equals(mLoginMode)){
								PrefUtils.saveStringPreferences(mContext,
										"hyr_manager", "phone_number",
										phone);
								Log.v(TAG, phone);
							}
							// Without the phone-state right the login goes on with no serial stored.
							String simSerial = null;
							try {
								simSerial = tm.getSimSerialNumber();
							} catch (SecurityException e) {
								e.printStackTrace();
							}
							PrefUtils.saveStringPreferences(mContext,
									"hyr_manager", "sim_serial_number",
									simSerial);
							// The same data string is parsed into a User for the application and
							// also stored raw under key_user_json.
							String dataJson = responseJson.getString("data");// data是String
							User user = new Gson().fromJson(dataJson,User.class);
							HyrApplication.hyrApplication.setUser(user);
							PrefUtils.saveStringPreferences(mContext,
									"hyr_manager", "key_user_json",
									dataJson);
							Intent intent = new Intent(mContext,MainActivity.class);
							startActivity(intent);
							// Finishing takes the login screen off the back stack.
							finish();
						} else {
							int codenum = data.getInt("code");
							// Builds a partial User from id, token and the orgcode inside the
							// nested ucenterUser JSON string. The phone is set only when it is
							// non-empty, which holds only in SMS-code mode. The same values go to
							// RegisterActivity as extras.
							if (codenum == 901) {
								ToastUtils.show(mContext,data.getString("codeMsg"));
								String id = data.getString("id");
								String token = data.getString("token");
								String userCenter = data.getString("ucenterUser");
								JSONObject uc = new JSONObject(userCenter);
								String orgcode = uc.getString("orgcode");
								User user = new User();
								user.setId(id);
								user.setToken(token);
								user.setOrgcode(orgcode);
								if(!TextUtils.isEmpty(phone)){
									user.setPhone(phone);
								}
								HyrApplication.hyrApplication.setUser(user);
								// 未填信息：重定向
								Intent intent = new Intent(mContext,RegisterActivity.class);
								intent.putExtra("modetype", "901");
								intent.putExtra("id", id);
								intent.putExtra("token", token);
								if(LOGIN_MODE_CAPTCHA.equals(mLoginMode)){
									intent.putExtra("uphone", phone);
								}
								startActivity(intent);
								finish();
							}else if (codenum == 902) {
								ToastUtils.show(mContext,R.string.please_connect_us);
							}else if (codenum == 903) {
								// Keeps the same partial user as 901, which the profile edit signs with.
								User user = new User();
								user.setId(data.getString("id"));
								user.setToken(data.getString("token"));
								user.setOrgcode(new JSONObject(data.getString("ucenterUser")).getString("orgcode"));
								HyrApplication.hyrApplication.setUser(user);
								Intent intent = new Intent(mContext,UserEditActivity.class);
								intent.putExtra("modetype", "903");
								startActivity(intent);
								finish();
							} else if (codenum == 904) {
								ToastUtils.show(mContext,R.string.please_holding);
							}
						}
					} else {
						ToastUtils.show(mContext,responseJson.getString("message"));
					}
				} catch (Exception e) {
					ToastUtils.show(mContext, R.string.data_formatting_error);
					e.printStackTrace();
				}
			}

		};
		// Any transport error gets the same no-network toast, whatever the cause.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mProDialog.dismiss();
				ToastUtils.show(mContext, R.string.tip_no_net);
				error.printStackTrace();
			}
		};

		// 必填的参数
		Map<String,String> params = new HashMap<String,String>();
		params.put("username", username);// 用户名
		params.put("password", passwd);// 密码
		params.put("phone", phone);// 手机号码
		params.put("captcha", captcha);// 验证码: 手机收到的6位短信
		params.put("mode", mode);// 模式: 1-用户输入用户名、密码登录、2-用户输入手机号、验证码登录
		new DataSync(mContext).userLogin(params, listener, errorListener);
	}

	/**
	 * 动态验证码生成
	 * 
	 * @param phone
	 */
	private void captchaCreate(String phone) {
		// Starts the countdown before the request, so the button is disabled at once. Either reply
		// handler calls resetCount on failure to re-enable it.
		startCount();
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.v(TAG, response);
				mProDialog.dismiss();
				try {
					JSONObject responseJson = new JSONObject(response);
					int code = responseJson.getInt("code");
					// A non-zero code undoes the countdown and the SMS watching and shows the
					// server's message. If the reply cannot be parsed, the error is only printed
					// and the countdown keeps running.
					if (code != 0) {
						resetCount();
						ToastUtils.show(mContext,responseJson.getString("message"));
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
				resetCount();
				ToastUtils.show(mContext, R.string.tip_no_net);
				error.printStackTrace();
			}
		};

		// 必填的参数
		Map<String,String> params = new HashMap<String,String>();
		params.put("phone", phone);// 手机号码
		new DataSync(mContext).captchaCreate(params, listener, errorListener);
	}

	@SuppressLint("HandlerLeak") 
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) { 
			if(msg.what == 5){
				MessageItem sms = (MessageItem) msg.obj;     
                fillCode(sms.getBody());
                if(mSmsObserver!=null){
                	getContentResolver().unregisterContentObserver(mSmsObserver);
                	mSmsObserver = null;
                }
                
                String phoneNumber = mEtPhoneNumber.getText().toString().trim();
    			String authCode = mEtVerifyCode.getText().toString().trim();
    			if(!TextUtils.isEmpty(phoneNumber)&&!TextUtils.isEmpty(authCode)){
    				if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
    					mProDialog.setMsg(getString(R.string.logining));
    					// Showing the dialog is skipped while the activity is finishing, and any
    					// exception from showing it is caught, so the login request is still sent.
    					if (!isFinishing()) {
    						try {
    							mProDialog.show();
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    					}
    					// Always uses SMS-code mode, since only that mode registers the observer.
    					userLogin("","",phoneNumber, authCode,LOGIN_MODE_CAPTCHA);
    				}else {
    					ToastUtils.show(mContext, R.string.tip_no_net);
    				}
    			}else {
    				// Also reached when fillCode found no markers or no usable code, which leaves
    				// the code field empty.
    				ToastUtils.show(mContext, R.string.login_info_empty);
    			}
			}
		}
	};
	
	/**
	 * Fills the code only when the body contains both marker strings. It takes the first six
	 * characters after the first colon: a body ending ":123456 ..." yields "123456". A body with
	 * no colon, or fewer than six characters after it, throws, and the format-error toast is shown
	 * instead.
	 */
	private void fillCode(String body) {
		if(body.contains(getString(R.string.sms_body_contain_authcode))
				&&body.contains(getString(R.string.sms_body_contain_company))){ 
			try {
				String code = body.split(":")[1].substring(0, 6);
				mEtVerifyCode.setText(code);
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtils.show(mContext, R.string.sms_body_format_error);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The first press sets the flag to 2 and schedules a timer task that resets it to 1 after
		// 2000 ms on the timer's thread. A second press inside that window moves the task to the
		// background instead of closing the activity.
		if (backPress == 1) {
			backPress++;
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					backPress = 1;
				}
			};
			Timer timer = new Timer();
			timer.schedule(task, 2000);
		} else if (backPress == 2) {
			moveTaskToBack(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resets the back-press window, so a press made before the pause does not count toward the
		// next one.
		backPress = 1;
		// Starts analytics page tracking for "Login". onPause ends it, so the two calls stay
		// paired.
		MobclickAgent.onPageStart("Login");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Login");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the screen stops the countdown and the SMS watching.
		if (mTimeCount != null) {
			// resetCount also unregisters the observer, so no SMS reaches mHandler after the
			// screen is gone.
			resetCount();
		}
	}
}
