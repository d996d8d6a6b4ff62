/*
 * Serves as one picker screen for three modes chosen by the type extra. Cities use
 * CitySelectorView, lists use a GridView whose picks live in mSelected, and any other type opens
 * TimeDialog for a date and time. Every path ends in finishWith, which returns the pick as the
 * Serializable "result" extra with RESULT_OK. Back or a cancelled dialog finishes with no result.
 * The "mode" extra is a boolean for cities but an int for lists, so callers must use the matching
 * type.
 */
package com.bratavik.hyr.manager.main.selector;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.task.entity.SelectInfo;
import com.bratavik.hyr.manager.widget.TimeDialog;
import com.bratavik.hyr.manager.widget.selector.city.CitySelectorView;
import com.bratavik.hyr.manager.widget.selector.city.SelectedCallBack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 选择界面，extra type：0 省市（mode为boolean，true多选），1 列表（list，mode为int，1多选，column列数），
 * 2 日期时间。select为已选项，结果以RESULT_OK返回在result中
 */
public class SelectActivity extends Activity implements View.OnClickListener {
    public static final int TYPE_CITY = 0;
    public static final int TYPE_LIST = 1;
    public static final int TYPE_DATE = 2;

    /**
     * The grid colouring, click toggling and returned result all read this one list, so a change
     * here shows on the next redraw.
     */
    private final ArrayList<SelectInfo> mSelected = new ArrayList<SelectInfo>();
    private ArrayList<SelectInfo> mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        findViewById(R.id.tv_back).setOnClickListener(this);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title != null) {
            ((TextView) findViewById(R.id.tv_title)).setText(title);
        }
        // "select" is read untyped because it holds City items for the city type and SelectInfo
        // items for the list type.
        Object select = intent.getExtras() == null ? null : intent.getExtras().get("select");
        // A missing type extra defaults to the city picker.
        switch (intent.getIntExtra("type", TYPE_CITY)) {
        case TYPE_CITY:
            HashSet<City> cities = new HashSet<City>();
            if (select instanceof List) {
                for (Object city : (List<?>) select) {
                    // Each preselected item must be a City, or this cast throws.
                    cities.add((City) city);
                }
            }
            ((FrameLayout) findViewById(R.id.layout_content)).addView(new CitySelectorView(this,
                    intent.getBooleanExtra("mode", false), cities, null, new SelectedCallBack() {
                        @Override
                        public void callback(List<City> selectedCities) {
                            // A null callback result becomes an empty list, and copying into an
                            // ArrayList gives finishWith a Serializable value.
                            finishWith(selectedCities == null ? new ArrayList<City>()
                                    : new ArrayList<City>(selectedCities));
                        }
                    }));
            break;
        case TYPE_LIST:
            // Here mode is an int, where 1 means multi-select. Without a column extra the grid has
            // one column.
            showList(intent.getIntExtra("mode", 0) == 1, intent.getIntExtra("column", 1), select);
            break;
        // Every type other than city or list, not only TYPE_DATE, opens the date dialog.
        default:
            TimeDialog dialog = new TimeDialog(this, new TimeDialog.TimeListiner() {
                @Override
                public void setTime(String time) {
                    finishWith(time);
                }
            }).createDialog();
            // Dismissing the dialog by cancelling finishes with no result, so the caller keeps its
            // old value.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
            break;
        }
    }

    private void showList(final boolean multi, int column, Object select) {
        // The list extra is required. If it is null, the loop and adapter below throw.
        mList = getIntent().getParcelableArrayListExtra("list");
        if (select instanceof List) {
            for (Object info : (List<?>) select) {
                for (SelectInfo item : mList) {
                    // Preselections are matched by id, and the instance from mList is stored, so
                    // later contains and remove calls find the same objects the grid shows. A
                    // repeated id in select adds that item twice.
                    if (item.getId().equals(((SelectInfo) info).getId())) {
                        mSelected.add(item);
                    }
                }
            }
        }
        final GridView grid = (GridView) findViewById(R.id.gv_select);
        grid.setVisibility(View.VISIBLE);
        grid.setNumColumns(column);
        // Resource 0 is enough because getView builds its own TextViews and never inflates a
        // layout.
        grid.setAdapter(new ArrayAdapter<SelectInfo>(this, 0, mList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are reused, so text and colour are reset for every position.
                TextView item = convertView == null ? new TextView(SelectActivity.this) : (TextView) convertView;
                item.setGravity(Gravity.CENTER);
                item.setPadding(10, 30, 10, 30);
                item.setText(mList.get(position).getName());
                item.setTextColor(getResources().getColor(mSelected.contains(mList.get(position))
                        ? R.color.text_color_pressed : R.color.text_color));
                return item;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectInfo info = mList.get(position);
                // In single-select mode a tap replaces the selection and finishes at once.
                if (!multi) {
                    mSelected.clear();
                    mSelected.add(info);
                    finishWith(mSelected);
                } else if (!mSelected.remove(info)) {
                    mSelected.add(info);
                }
                ((ArrayAdapter<?>) grid.getAdapter()).notifyDataSetChanged();
            }
        });
        // Only multi-select needs the OK button, since single-select finishes on tap.
        if (multi) {
            View ok = findViewById(R.id.btn_ok);
            ok.setVisibility(View.VISIBLE);
            ok.setOnClickListener(this);
        }
    }

    private void finishWith(java.io.Serializable result) {
        setResult(RESULT_OK, new Intent().putExtra("result", result));
        finish();
    }

    @Override
    public void onClick(View v) {
        // OK returns the current selection, which may be empty. The only other registered view is
        // tv_back, which finishes with no result.
        if (v.getId() == R.id.btn_ok) {
            finishWith(mSelected);
        } else {
            finish();
        }
    }
}
