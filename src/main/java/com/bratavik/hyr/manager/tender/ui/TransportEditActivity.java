/*
 * Form for publishing a return-capacity post. The user picks start and end cities, truck length
 * and carriage type in SelectActivity, enters content, and taps publish. Each picker uses its own
 * request code from 41 to 44. onActivityResult copies the first chosen item's id and name into
 * fields and shows the name in the matching TextView. Publishing reads the form, runs
 * validateForm, shows a progress dialog and sends hyr.mobile.createBackCapacity. On code 0 the
 * returned CapacityInfo is saved to the local database, RESULT_OK is set and the screen closes.
 * onResume and onPause report page start and end through MobclickAgent.
 */
package com.bratavik.hyr.manager.tender.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.entity.DictModel;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.DictSyncHelper;
import com.bratavik.hyr.manager.common.utils.HyrValidateUtils;
import com.bratavik.hyr.manager.common.utils.RequestUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.task.entity.SelectInfo;
import com.bratavik.hyr.manager.tender.entity.CapacityInfo;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布回程页面
 */
public class TransportEditActivity extends Activity implements View.OnClickListener {

	private TextView mEndCity;
	private EditText mTransportContent;
	private TextView mTransportPublish;
	/**
	 * City ids and names are filled by onActivityResult; the names are re-read from the TextViews
	 * at publish time.
	 */
	private String mStartCityId;
	private String mStartCityName;
	private String mToCityId;
	private String mToCityName;
	/**
	 * Code and name of the picked length; the code is the dictionary id or "0" for the extra
	 * not_one_car option.
	 */
	private String mCarLengthCode;
	private String mCarLengthName;
	private String mCarriageTypeId;
	private String mCarriageTypeName;
	private TextView mCarLength;
	private TextView mCarriageType;
	private ImageView mTransportCancle;
	private TextView mTransportTitle;
	private String mCapacityContent;
	// 保存临时数据
	private String mTempId;
	/**
	 * Created on the first valid publish and reused; both request listeners dismiss it.
	 */
	private ProDialog mProDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transport_edit);

		mTransportTitle = (TextView) findViewById(R.id.title);
		mTransportTitle.setText(R.string.capacity);

		mStartCity = (TextView) findViewById(R.id.start_city);
		mEndCity = (TextView) findViewById(R.id.end_city);
		mStartCity.setOnClickListener(this);
		mEndCity.setOnClickListener(this);
		mCarLength = (TextView) findViewById(R.id.car_length);
		mCarLength.setOnClickListener(this);
		mCarriageType = (TextView) findViewById(R.id.carriage_type);
		mCarriageType.setOnClickListener(this);
		mTransportContent = (EditText) findViewById(R.id.transport_content);

		mTransportCancle = (ImageView) findViewById(R.id.left);
		mTransportCancle.setOnClickListener(this);
		mTransportTitle = (TextView) findViewById(R.id.title);
		mTransportPublish = (TextView) findViewById(R.id.right);
		mTransportPublish.setOnClickListener(this);
		mTempRange = (TextView) findViewById(R.id.tv_bid_create_temp_range);
		mTempRange.setOnClickListener(this);
		// Shows the back and publish controls in the shared title bar and sets their labels.
		initView();
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		mTransportCancle.setVisibility(View.VISIBLE);
		mTransportPublish.setVisibility(View.VISIBLE);
		mTransportTitle.setText(getString(R.string.capacity));
		mTransportPublish.setText(getString(R.string.publish));

	}

	// 已选择的起始城市与到达城市
	private ArrayList<City> mSelectedStartCity;
	/**
	 * Each list is null until its first pick; it is sent back as the "select" extra on the next
	 * pick of the same city.
	 */
	private ArrayList<City> mSelectedEndCity;
	private TextView mTempRange;
	private TextView mStartCity;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.right:
			// Values are read at tap time, so the request carries what the form shows now, not
			// earlier state.
			mCapacityContent = mTransportContent.getText().toString();
			mStartCityName = mStartCity.getText().toString();
			mToCityName = mEndCity.getText().toString();
			// The dialog and request start only when every check passes, so a failed check leaves
			// no dialog to dismiss.
			if (validateForm()) {
				if (mProDialog == null) {
					mProDialog = new ProDialog(this,
							getString(R.string.committing));
				}
				mProDialog.show();
				transportPublish();
			}
			break;
		case R.id.start_city:
			Intent startIntent = new Intent(TransportEditActivity.this,
					SelectActivity.class);
			startIntent.putExtra("type", SelectActivity.TYPE_CITY);
			startIntent.putExtra("mode", false);
			startIntent.putExtra("select", mSelectedStartCity);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request codes: 41 start city, 42 end city, 43 truck length, 44 carriage type;
			// onActivityResult switches on the same values.
			startActivityForResult(startIntent, 41);
			break;
		case R.id.end_city:
			Intent endIntent = new Intent(TransportEditActivity.this,
					SelectActivity.class);
			endIntent.putExtra("type", SelectActivity.TYPE_CITY);
			endIntent.putExtra("mode", false);
			endIntent.putExtra("select", mSelectedEndCity);
			endIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(endIntent, 42);
			break;
		case R.id.car_length:
			Intent lengthIntent = new Intent(this, SelectActivity.class);
			lengthIntent.putExtra("title",
					getString(R.string.choose_truck_length));
			lengthIntent.putExtra("type", SelectActivity.TYPE_LIST);
			lengthIntent.putExtra("mode", 0);
			List<DictModel> lengthDict = DictSyncHelper
					.getDictByType("hyr_truck.length");
			ArrayList<SelectInfo> lengthSelects = new ArrayList<SelectInfo>();
			// Each dictionary entry becomes a SelectInfo whose first argument is its list index,
			// with the dictionary id and value.
			for (int i = 0; i < lengthDict.size(); i++) {
				DictModel model = lengthDict.get(i);
				lengthSelects.add(new SelectInfo(i, model.getId(), model
						.getValue(), 0));
			}
			// An extra option with id "0" is appended after the dictionary entries, at index
			// lengthDict.size(); with 5 entries it gets index 5.
			lengthSelects.add(new SelectInfo(lengthDict.size(), "0",
					getString(R.string.not_one_car), 0));
			lengthIntent.putParcelableArrayListExtra("list",
					lengthSelects);
			lengthIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(lengthIntent, 43);
			break;
		case R.id.carriage_type:
			Intent carriageIntent = new Intent(this, SelectActivity.class);
			carriageIntent.putExtra("title",
					getString(R.string.choose_truck_type));
			carriageIntent.putExtra("type", SelectActivity.TYPE_LIST);
			carriageIntent.putExtra("mode", 0);
			List<DictModel> carriageDict = DictSyncHelper
					.getDictByType("hyr_truck.carriagetype");
			ArrayList<SelectInfo> carriageSelects = new ArrayList<SelectInfo>();
			for (int i = 0; i < carriageDict.size(); i++) {
				DictModel model = carriageDict.get(i);
				carriageSelects.add(new SelectInfo(i, model.getId(), model
						.getValue(), 0));
			}
			// The column extra is set only for the carriage-type picker.
			carriageIntent.putExtra("column", 2);
			carriageIntent.putParcelableArrayListExtra("list",
					carriageSelects);
			carriageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(carriageIntent, 44);
			break;

		default:
			break;
		}
	}

	private void transportPublish() {
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Dismissed before parsing so the dialog closes whatever the outcome.
				mProDialog.dismiss();
				try {
					System.out.println(response);
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						// Here "data" holds a single object, not a result list, so it parses into
						// one CapacityInfo.
						String result = jsonObject
								.getString("data");
						CapacityInfo info = new Gson().fromJson(result,
								new TypeToken<CapacityInfo>() {
								}.getType());
						// Caching the new post means lists that read CapacityInfo from the local
						// database can show it before the next server fetch.
						DbHelper.getDbUtils((short) 1)
								.saveOrUpdate(info);
						Toast.makeText(TransportEditActivity.this,
								getString(R.string.publish_successful),
								Toast.LENGTH_SHORT).show();
						// Lets a caller that started this screen for a result react to the
						// successful publish.
						setResult(Activity.RESULT_OK);
						Log.i("发布出的信息", info.toString());
						finish();
					} else {
						ToastUtils
								.show(TransportEditActivity.this,
										jsonObject
												.getString("message"));
					}
				} catch (JSONException e) {
					// A malformed reply is only logged; the activity stays open with the dialog
					// already gone.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		Response.ErrorListener errListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				// A network failure dismisses the dialog and shows a toast, leaving the form as
				// entered.
				mProDialog.dismiss();
				ToastUtils.show(TransportEditActivity.this,
						R.string.error_net_failed);
				err.printStackTrace();
			}

		};
		// The request carries the content and the two city names.
		Map<String, String> params = new HashMap<String, String>();
		params.put("content", mCapacityContent);

		params.put("fromcity_name", mStartCityName);
		params.put("tocity_name", mToCityName);
		RequestUtils.createRequest(this, params,
				"hyr.mobile.createBackCapacity", listener, errListener);
	}

	/**
	 * 校验发布信息
	 * 
	 * @return 校验通过返回true
	 */
	private boolean validateForm() {
		// Checks run in order (network, start city, end city, content) and stop at the first
		// failure; a true return from validateEmpty marks that field as failing.
		boolean result = true;
		if (!NetWorkDetectionUtils.checkNetworkAvailable(this)) {
			ToastUtils.show(this, R.string.error_net_failed);
			result = false;
		} else if (HyrValidateUtils.validateEmpty(this,
				getString(R.string.bid_create_form_start_city_title),
				mStartCityName)) {
			result = false;
		} else if (HyrValidateUtils.validateEmpty(this,
				getString(R.string.bid_create_form_end_city_title), mToCityName)) {
			result = false;
		} else if (HyrValidateUtils.validateEmpty(this,
				getString(R.string.content_can_not_null), mCapacityContent)) {
			result = false;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks return early, and results with unknown request codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 41:
				// The picker returns a list in the "result" extra; only its first city is used.
				List<City> startCities = (ArrayList<City>) data
						.getSerializableExtra("result");
				if (startCities != null && startCities.size() > 0) {
					City city = startCities.get(0);
					mStartCityId = city.getId();
					mStartCityName = city.getName();
					mStartCity.setText(mStartCityName);
					// The full list is kept so the next start-city pick receives it.
					mSelectedStartCity = (ArrayList<City>) startCities;
				}
				break;
			case 42:
				List<City> endCities = (ArrayList<City>) data
						.getSerializableExtra("result");
				if (endCities != null && endCities.size() > 0) {
					City city = endCities.get(0);
					mToCityId = city.getId();
					mToCityName = city.getName();
					mEndCity.setText(mToCityName);
					mSelectedEndCity = (ArrayList<City>) endCities;
				}
				break;
			case 43:
				List<SelectInfo> length = (List<SelectInfo>) data
						.getSerializableExtra("result");
				// Only the first selected item sets the length code and label.
				if (length.size() > 0) {
					SelectInfo lengthSelect = length.get(0);
					mCarLengthCode = lengthSelect.getId();
					mCarLengthName = lengthSelect.getName();
					mCarLength.setText(mCarLengthName);
				}
				break;

			case 44:
				List<SelectInfo> carriage = (List<SelectInfo>) data
						.getSerializableExtra("result");
				if (carriage.size() > 0) {
					SelectInfo carriageSelect = carriage.get(0);
					mCarriageTypeId = carriageSelect.getId();
					mCarriageTypeName = carriageSelect.getName();
					mCarriageType.setText(mCarriageTypeName);
				}
				break;
			default:
				break;
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// "BackhaulAdd" is the page name reported on resume and again on pause, so the two calls
		// pair up.
		MobclickAgent.onPageStart("BackhaulAdd");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BackhaulAdd");
		MobclickAgent.onPause(this);
	}

}
