/*
 * Collects advanced contact-search conditions into one string map and returns them to the caller.
 * Organisation name and phone are read from text fields when Search is tapped. Company type,
 * relation status and city come back from SelectActivity and are stored as comma-joined ids, with
 * their names shown on the tapped labels. Conditions passed in as "adparams" are preloaded, so
 * repeated searches start from the previous filter.
 */
package com.bratavik.hyr.manager.contact.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.task.entity.SelectInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 联系人高级搜索：企业名称、公司类型、城市、合作状态、电话。条件以结果码90返回在adparams中
 */
public class SearchActivity extends Activity implements View.OnClickListener {
    /**
     * The caller must check for this custom code rather than RESULT_OK to know conditions were
     * returned.
     */
    public static final int RESULT_SEARCH = 90;
    /**
     * Keys held here are search_orgname, search_phone, company_type, status and search_org_city.
     * All are strings, and an empty string means the condition was cleared.
     */
    private final HashMap<String, String> mParams = new HashMap<String, String>();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ((TextView) findViewById(R.id.title)).setText(R.string.advanced_search);
        // The five views share one listener, and onClick tells them apart by id. The left button
        // falls through to its final else.
        for (int id : new int[] {R.id.left, R.id.right, R.id.tv_search_type, R.id.tv_search_city,
                R.id.tv_search_status}) {
            findViewById(id).setVisibility(View.VISIBLE);
            findViewById(id).setOnClickListener(this);
        }
        ((TextView) findViewById(R.id.right)).setText(R.string.search);
        // Only the two text fields are refilled on screen. The other preloaded keys stay in
        // mParams and are sent again unless the user picks anew.
        HashMap<String, String> last = (HashMap<String, String>) getIntent().getSerializableExtra("adparams");
        if (last != null) {
            mParams.putAll(last);
            ((EditText) findViewById(R.id.et_search_orgname)).setText(last.get("search_orgname"));
            ((EditText) findViewById(R.id.et_search_phone)).setText(last.get("search_phone"));
        }
    }

    /**
     * Opens SelectActivity as a multi-select list (mode 1). The ArrayList copy is needed because
     * the parcelable extra must be an ArrayList.
     */
    private void pickList(String title, List<SelectInfo> list, int requestCode) {
        startActivityForResult(new Intent(this, SelectActivity.class).putExtra("type", SelectActivity.TYPE_LIST)
                .putExtra("mode", 1)
                .putExtra("title", title).putParcelableArrayListExtra("list", new ArrayList<SelectInfo>(list)),
                requestCode);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_search_type) {
            pickList(getString(R.string.company_type), CompanyTypeHelper.getCompanyTypeList(), 1);
        } else if (v.getId() == R.id.tv_search_status) {
            // Each status gets its array index, passed both as a number and as text, so a
            // three-entry array yields items for 0, 1 and 2.
            List<SelectInfo> statuses = new ArrayList<SelectInfo>();
            String[] names = getResources().getStringArray(R.array.relation_status);
            for (int i = 0; i < names.length; i++) {
                statuses.add(new SelectInfo(i, String.valueOf(i), names[i], 0));
            }
            pickList(getString(R.string.relation_status_title), statuses, 2);
        } else if (v.getId() == R.id.tv_search_city) {
            // City picking uses the city type with a boolean mode, where true allows several
            // cities. Request code 3 marks the result as cities.
            startActivityForResult(new Intent(this, SelectActivity.class).putExtra("type", SelectActivity.TYPE_CITY)
                    .putExtra("mode", true), 3);
        } else if (v.getId() == R.id.right) {
            // Trimmed text is stored even when empty, which replaces any preloaded value.
            mParams.put("search_orgname", ((EditText) findViewById(R.id.et_search_orgname)).getText().toString().trim());
            mParams.put("search_phone", ((EditText) findViewById(R.id.et_search_phone)).getText().toString().trim());
            // The whole map is returned, including picker keys that were only preloaded.
            setResult(RESULT_SEARCH, new Intent().putExtra("adparams", mParams));
            finish();
        } else {
            // The back button finishes without setting a result, so the caller sees the default
            // cancel code.
            finish();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the picker leaves the previous condition and label unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        StringBuilder names = new StringBuilder();
        // The list holds City objects for request code 3 and SelectInfo objects otherwise. The
        // instanceof test picks the accessor for each item.
        for (Object item : (List<Object>) data.getSerializableExtra("result")) {
            boolean city = item instanceof City;
            // Ids are comma-joined with no trailing comma, while names are space-separated with a
            // trailing space. Picks with ids 2 and 5 store "2,5". An empty multi-select stores ""
            // and so clears the condition.
            ids.append(ids.length() > 0 ? "," : "").append(city ? ((City) item).getId() : ((SelectInfo) item).getId());
            names.append(city ? ((City) item).getName() : ((SelectInfo) item).getName()).append(' ');
        }
        // Request codes map to keys as 1 to company_type, 2 to status, and anything else (here 3)
        // to search_org_city.
        String key = requestCode == 1 ? "company_type" : (requestCode == 2 ? "status" : "search_org_city");
        int view = requestCode == 1 ? R.id.tv_search_type : (requestCode == 2 ? R.id.tv_search_status : R.id.tv_search_city);
        mParams.put(key, ids.toString());
        ((TextView) findViewById(view)).setText(names);
    }
}
