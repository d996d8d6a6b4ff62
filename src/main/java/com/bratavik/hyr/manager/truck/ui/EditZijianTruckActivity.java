/*
 * Shows a truck's details, lets the user change the enabled fields, and posts all five values with
 * the truck id through DataSync.truckSave. The fields are filled from the TruckInfo extra, all
 * disabled, and then only those in mFields are enabled again, so subclasses narrow editing by
 * replacing mFields. The screen closes only when the reply code is 0.
 */
package com.bratavik.hyr.manager.truck.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.truck.entity.TruckInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 编辑自建或加入的车辆：司机、电话、载重、体积、备注，以hyr.mobile.truckSave保存，
 * 成功后RESULT_OK并带回remark。extra bundle中的truckInfo
 */
public class EditZijianTruckActivity extends Activity implements View.OnClickListener {
    /** 可编辑的项：输入框id与接口参数名 */
    private static final int[] ALL = {R.id.et_truck_driver, R.id.et_truck_phone, R.id.et_truck_weight,
            R.id.et_truck_volume, R.id.et_truck_remark};
    /**
     * Instance initializers in subclasses run before onCreate, so a replacement set there is in
     * place when fields are enabled.
     */
    protected int[] mFields = ALL;
    /**
     * Parallel to ALL by index: the text of ALL[i] is posted under KEYS[i].
     */
    private static final String[] KEYS = {"drivername", "phone", "weight", "volume", "remark"};
    private TruckInfo mTruck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_truck);
        mTruck = (TruckInfo) getIntent().getBundleExtra("bundle").getSerializable("truckInfo");
        ((TextView) findViewById(R.id.title)).setText(mTruck.getCarnum());
        for (int id : new int[] {R.id.left, R.id.right}) {
            findViewById(id).setVisibility(View.VISIBLE);
            findViewById(id).setOnClickListener(this);
        }
        ((TextView) findViewById(R.id.right)).setText(R.string.save);
        String[] values = {mTruck.getDrivername(), mTruck.getPhone(), mTruck.getWeight(), mTruck.getVolume(),
                mTruck.getRemark()};
        // For the remark-only subclass this leaves four fields filled but disabled.
        for (int i = 0; i < ALL.length; i++) {
            ((EditText) findViewById(ALL[i])).setText(values[i]);
            findViewById(ALL[i]).setEnabled(false);
        }
        for (int id : mFields) {
            findViewById(id).setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.right) {
            finish();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", mTruck.getId());
        // Disabled fields are still posted, so they resend the values loaded from the truck,
        // trimmed.
        for (int i = 0; i < ALL.length; i++) {
            params.put(KEYS[i], ((EditText) findViewById(ALL[i])).getText().toString().trim());
        }
        // Captured before the request so the result carries exactly the remark that was saved.
        final String remark = params.get("remark");
        new DataSync(this).truckSave(params, new DataSync.DataSyncListener() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject json = new JSONObject((String) response);
                    // A nonzero code shows the server message and keeps the screen open for
                    // another try.
                    if (json.getInt("code") == 0) {
                        setResult(RESULT_OK, new Intent().putExtra("remark", remark));
                        finish();
                    } else {
                        ToastUtils.show(EditZijianTruckActivity.this, json.getString("message"));
                    }
                } catch (Exception e) {
                    // A reply that is not JSON or lacks code is only printed; the screen stays
                    // open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(EditZijianTruckActivity.this, R.string.error_net_failed);
            }
        });
    }
}
