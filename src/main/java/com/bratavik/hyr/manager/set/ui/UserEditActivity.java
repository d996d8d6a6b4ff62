/*
 * A profile-editing screen that prefills its form from the logged-in user held by HyrApplication
 * and submits the changes to the server. Province/city and company type are picked in
 * SelectActivity (request codes 32 and 33), and onActivityResult stores the chosen codes in
 * mProvinceCode, mCityCode and mCompanyType. The confirm button checks the fields and calls
 * userEdit, which sends everything through DataSync. A response with code 0 is parsed into a new
 * User that keeps the previous token; that user is stored both in the application and in shared
 * preferences before the screen navigates away.
 */
package com.bratavik.hyr.manager.set.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.main.ui.LoginActivity;
import com.bratavik.hyr.manager.main.ui.MainActivity;
import com.bratavik.hyr.manager.task.entity.SelectInfo;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as the click listener for the title bar's left and right views and for the two selector
 * TextViews. The codes sent to the server are kept in fields, apart from the names shown on
 * screen.
 */
public class UserEditActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "UserEditActivity";
	private ProDialog mProDialog;
	// 签名
	private EditText mEtSign;
	// 用户名
	private EditText mEtName;
	// 身份证
	private EditText mEtId;
	// 省市
	private TextView mTvProvinceCity;
	// 公司类型
	private TextView mTvCompanyType;
	// 公司名称
	private EditText mEtCompanyName;
	// 部门职务
	private EditText mEtDepartment;
	// 是否提供发票
	private CheckBox mCbInvoice;
	// 发票税率
	private EditText mEtTaxRatio;
	// 增值税率
	private TextView mTvRatio;
	// 公司简介
	private EditText mEtAbout;
	/**
	 * The province and city codes that are submitted; mTvProvinceCity only shows their names. They
	 * are set from the user's organ in onCreate or from a selection result, and they become empty
	 * when a selection comes back with nothing.
	 */
	private String mProvinceCode;
	private String mCityCode;
	/**
	 * The company type id that is submitted; its display text comes from CompanyTypeHelper or from
	 * the selected item's name.
	 */
	private String mCompanyType;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_user);
		mContext = this;

		mEtSign = (EditText) findViewById(R.id.et_sign);
		mEtName = (EditText) findViewById(R.id.et_name);
		mEtId = (EditText) findViewById(R.id.et_id);
		mTvProvinceCity = (TextView) findViewById(R.id.tv_province_city);
		mTvCompanyType = (TextView) findViewById(R.id.tv_company_type);
		mEtCompanyName = (EditText) findViewById(R.id.et_company_name);
		mEtDepartment = (EditText) findViewById(R.id.et_department);
		mCbInvoice = (CheckBox) findViewById(R.id.cb_invoice);
		mEtTaxRatio = (EditText) findViewById(R.id.et_tax_ratio);
		mTvRatio = (TextView) findViewById(R.id.tv_ratio);
		mEtAbout = (EditText) findViewById(R.id.et_about);
		initTitleBar();

		// If no user is logged in, every field stays blank and the codes stay null, so saving
		// stops at the province/city check.
		final User user = HyrApplication.hyrApplication.getLoginUser();
		if (user != null) {
			// 签名
			String sign = user.getOrgan() != null ? user.getOrgan().getSign() : null;
			if (!TextUtils.isEmpty(sign)) {
				mEtSign.setText(sign);
				// Puts the cursor at the end of the prefilled signature.
				mEtSign.setSelection(mEtSign.length());
			}

			// 用户名
			String name = user.getRealname();
			if (!TextUtils.isEmpty(name)) {
				mEtName.setText(name);
			}

			// 身份证
			String idCard = user.getId_card();
			if (!TextUtils.isEmpty(idCard)) {
				mEtId.setText(idCard);
			}

			// 部门职务
			String department = user.getDepartment();
			if (!TextUtils.isEmpty(department)) {
				mEtDepartment.setText(department);
			}
			// The codes and company fields are prefilled only when an organ is present; without
			// one, the user has to pick them.
			if (user.getOrgan() != null) {
				// 省CODE
				mProvinceCode = user.getOrgan().getProvince();
				// 市CODE
				mCityCode = user.getOrgan().getCity();
				mCompanyType = user.getOrgan().getCompany_type();
				// 公司名称
				String companyName = user.getOrgan().getName();
				if (!TextUtils.isEmpty(companyName)) {
					mEtCompanyName.setText(companyName);
				}
				// 省市名称
				String provinceName = user.getOrgan().getProvince_name();
				String cityName = user.getOrgan().getCity_name();
				// Builds the display text from whichever names exist. Province "A" with city "B"
				// shows "A,B", only "A" shows "A", only "B" shows "B", and neither shows empty
				// text.
				if (!TextUtils.isEmpty(provinceName)) {
					if (TextUtils.isEmpty(cityName)) {
						mTvProvinceCity.setText(provinceName);
					} else {
						mTvProvinceCity.setText(provinceName + "," + cityName);
					}
				} else {
					if (TextUtils.isEmpty(cityName)) {
						mTvProvinceCity.setText("");
					} else {
						mTvProvinceCity.setText(cityName);
					}
				}
				// 公司类型
				String companyType = user.getOrgan().getCompany_type();
				if (!TextUtils.isEmpty(companyType)) {
					mTvCompanyType.setText(CompanyTypeHelper
							.getCompanyType(companyType));
				}
				// 是否提供发票
				String isReceipt = user.getOrgan().getIs_receipt();
				// "0" unchecks the box and hides the tax views. "1" checks it, shows the tax views
				// and fills in the stored rate. Any other value leaves the checkbox and views as
				// the layout defines them.
				if (!TextUtils.isEmpty(isReceipt)) {
					if ("0".equals(isReceipt)) {
						mCbInvoice.setChecked(false);
						mEtTaxRatio.setVisibility(View.GONE);
						mTvRatio.setVisibility(View.GONE);
					} else if ("1".equals(isReceipt)) {
						mCbInvoice.setChecked(true);
						mEtTaxRatio.setVisibility(View.VISIBLE);
						mTvRatio.setVisibility(View.VISIBLE);
						// 发票税率
						String taxRatio = user.getOrgan().getTax_ratio();
						if (!TextUtils.isEmpty(taxRatio)) {
							mEtTaxRatio.setText(taxRatio);
						}
					}
				}
				// 公司介绍
				String about = user.getOrgan().getAbout();
				if (!TextUtils.isEmpty(about)) {
					mEtAbout.setText(about);
				}
			}
		}

		// This listener is attached after prefilling, so the setChecked calls above do not trigger
		// it; that is why they set the tax views' visibility themselves.
		mCbInvoice
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mEtTaxRatio.setVisibility(View.VISIBLE);
							mTvRatio.setVisibility(View.VISIBLE);
						} else {
							mEtTaxRatio.setVisibility(View.GONE);
							mTvRatio.setVisibility(View.GONE);
						}
					}
				});
		mTvProvinceCity.setOnClickListener(this);
		mTvCompanyType.setOnClickListener(this);
		mProDialog = new ProDialog(mContext, getString(R.string.committing));
	}

	@Override
	public void onClick(View v) {
		// With no "modetype" extra, back simply closes the screen. With "903", it opens
		// LoginActivity and then closes.
		if (v.getId() == R.id.left) {
			// 返回
			if (getIntent().getStringExtra("modetype") != null) {
				if ("903".equals(getIntent().getStringExtra("modetype"))) {
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			} else {
				finish();
			}
		} else if (v.getId() == R.id.tv_province_city) {
			// 省市选择
			Intent intent = new Intent(mContext, SelectActivity.class);
			// Request code 32 is matched in onActivityResult, which reads a City list from the
			// "result" extra.
			intent.putExtra("mode", false);
			intent.putExtra("type", SelectActivity.TYPE_CITY);
			startActivityForResult(intent, 32);
		} else if (v.getId() == R.id.tv_company_type) {
			// 公司类型
			Intent intent = new Intent(mContext, SelectActivity.class);
			// Request code 33 passes the company type list from CompanyTypeHelper for single
			// selection; the result comes back as a SelectInfo list.
			intent.putExtra("title", "公司类型");
			intent.putExtra("type", SelectActivity.TYPE_LIST);
			intent.putParcelableArrayListExtra("list",
					(ArrayList) CompanyTypeHelper.getCompanyTypeList());
			intent.putExtra("mode", 0);
			startActivityForResult(intent, 33);
		} else if (v.getId() == R.id.right) {
			// The analytics event is logged before validation, so taps that fail validation are
			// counted too.
			MobclickAgent.onEvent(mContext, "ProfileSave");
			// 用户名
			String name = mEtName.getText().toString().trim();
			// Checks run in this order: name, province/city codes, company type, tax rate, company
			// name, department. The first failure shows a toast and returns. The ID card,
			// signature and about fields are optional and may be sent empty.
			if (TextUtils.isEmpty(name)) {
				ToastUtils.show(mContext, "姓名不能为空");
				return;
			}
			if (TextUtils.isEmpty(mProvinceCode)
					|| TextUtils.isEmpty(mCityCode)) {
				ToastUtils.show(mContext, "省市不能为空");
				return;
			}
			if (TextUtils.isEmpty(mCompanyType)) {
				ToastUtils.show(mContext, "公司类型不能为空");
				return;
			}
			// When the invoice box is unchecked, "0" and "0" are sent, whatever text the tax field
			// still holds.
			String isReceipt = "0";
			String taxRatio = "0";
			if (mCbInvoice.isChecked()) {
				isReceipt = "1";
				taxRatio = mEtTaxRatio.getText().toString().trim();
				if (TextUtils.isEmpty(taxRatio)) {
					ToastUtils.show(mContext, "发票税率不能为空");
					return;
				}
				// The rate must be between 1 and 17 inclusive: "17" passes, while "0" and "18" are
				// rejected.
				if (Integer.valueOf(taxRatio) < 1
						|| Integer.valueOf(taxRatio) > 17) {
					ToastUtils.show(mContext, "发票税率范围是：1-17");
					return;
				}
			}

			// 公司名称
			String companyName = mEtCompanyName.getText().toString().trim();
			if (TextUtils.isEmpty(companyName)) {
				ToastUtils.show(mContext, "公司名称不能为空");
				return;
			}

			// 部门职务
			String department = mEtDepartment.getText().toString().trim();
			if (TextUtils.isEmpty(department)) {
				ToastUtils.show(mContext, "部门职务不能为空");
				return;
			}

			// 身份证
			String idCard = mEtId.getText().toString().trim();

			// 签名
			String sign = mEtSign.getText().toString().trim();

			// 公司介绍
			String about = mEtAbout.getText().toString().trim();

			// The dialog is shown before the request, and both callbacks dismiss it.
			mProDialog.show();
			userEdit(mProvinceCode, mCityCode, companyName, mCompanyType,
					name, idCard, isReceipt, taxRatio, department, sign, about);
		}
	}

	/**
	 * Sets the title text and shows the left (back) and right (confirm) views, routing both to
	 * onClick by their ids.
	 */
	private void initTitleBar() {
		((TextView) findViewById(R.id.title))
				.setText(R.string.user_edit_title);
		ImageView left = (ImageView) findViewById(R.id.left);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(this);
		TextView right = (TextView) findViewById(R.id.right);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(this);
		right.setText(R.string.sure);
	}

	/**
	 * Hands all values to DataSync in the order its userEdit takes them. The listener expects the
	 * response to be a JSON string with "code", "data" and, on failure, "message".
	 */
	private void userEdit(String provinceCode, String cityCode,
			String companyName, String companyType, String realname,
			String idCard, String isReceipt, String taxRatio,
			String department, String sign, String about) {
		new DataSync(mContext).userEdit(provinceCode, cityCode, companyName,
				companyType, realname, idCard, isReceipt, taxRatio, department,
				sign, about, new DataSync.DataSyncListener() {

					@Override
					public void onResponse(Object response) {
						Log.v(TAG, (String) response);
						mProDialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(
									(String) response);
							int code = jsonObject.getInt("code");
							if (code == 0) {
								// The token is read from the user logged in before the edit, so it
								// carries over to the User parsed from "data" before setUser
								// replaces the stored user.
								String data = jsonObject.getString("data");
								String token = HyrApplication.hyrApplication
										.getLoginUser().getToken();
								User user = new Gson().fromJson(data,
										User.class);
								user.setToken(token);
								HyrApplication.hyrApplication.setUser(user);
								// Saves the updated user, token included, as JSON under key
								// "key_user_json" in the "hyr_manager" preferences.
								PrefUtils.saveStringPreferences(mContext,
										"hyr_manager",
										"key_user_json", new Gson().toJson(user));
								ToastUtils.show(mContext,
										getString(R.string.user_edit_success));

								// After success, modetype "903" goes on to MainActivity. With no
								// extra, RESULT_OK is returned to the caller so it can refresh.
								if (getIntent().getStringExtra("modetype") != null) {
									if ("903".equals(getIntent()
											.getStringExtra("modetype"))) {
										Intent intent = new Intent(mContext,
												MainActivity.class);
										startActivity(intent);
										finish();
									}
								} else {
									setResult(RESULT_OK);
									finish();
								}
							} else {
								// A non-zero code shows the server's message, and the screen stays
								// open for another try.
								ToastUtils.show(mContext,
										jsonObject.getString("message"));
							}
						} catch (Exception e) {
							ToastUtils.show(mContext, R.string.data_formatting_error);
							e.printStackTrace();
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure leaves the form as it was, so the user can submit
						// again.
						mProDialog.dismiss();
						ToastUtils.show(mContext, R.string.tip_no_net);
						error.printStackTrace();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled selections are ignored, so the previous choices stay.
		if (resultCode == RESULT_OK) {
			if (requestCode == 33) {// 公司类型
				@SuppressWarnings("unchecked")
				ArrayList<SelectInfo> typeList = (ArrayList<SelectInfo>) data
						.getSerializableExtra("result");
				// Only the first item is used. An empty or null result clears both the text and
				// the code, so a later save is stopped by the company type check.
				if (typeList == null || typeList.size() == 0
						|| typeList.get(0) == null) {
					mTvCompanyType.setText("");
					mCompanyType = "";

				} else {
					mTvCompanyType.setText(typeList.get(0).getName());
					mCompanyType = typeList.get(0).getId();
				}
			} else if (requestCode == 32) {// 省市
				@SuppressWarnings("unchecked")
				ArrayList<City> cityList = (ArrayList<City>) data
						.getSerializableExtra("result");
				if (cityList == null || cityList.size() == 0
						|| cityList.get(0) == null) {
					mProvinceCode = "";
					mCityCode = "";
					mTvProvinceCity.setText("");
				} else {
					City info = cityList.get(0);
					// The province code comes from the selected city's nested province, and the
					// shown text is "Province,City".
					mProvinceCode = info.province.getId();
					mCityCode = info.getId();
					mTvProvinceCity.setText(info.province.getName() + ","
							+ info.getName());
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Starts analytics page tracking; it pairs with onPageEnd/onPause in onPause.
		MobclickAgent.onPageStart("UserEdit");
		MobclickAgent.onResume(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Ends the "UserEdit" page tracking begun in onResume.
		MobclickAgent.onPageEnd("UserEdit");
		MobclickAgent.onPause(this);
	}

}
