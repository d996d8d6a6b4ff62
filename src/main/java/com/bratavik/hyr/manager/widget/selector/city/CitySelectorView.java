/*
 * Builds a region picker from the local database. It lays out one grid of provinces per distinct
 * areacode, and tapping a province swaps in a grid of that province's cities. A second tab lists
 * most-used cities. Taps write into one shared set of selected cities, which the OK buttons hand
 * to the callback as a copy. In multi-select mode each city is a checkbox and many may be held;
 * otherwise a tap replaces the whole selection with one city.
 */
package com.bratavik.hyr.manager.widget.selector.city;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.table.DbModel;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.entity.Province;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 
 * 选择城市View
 * 
 */
public class CitySelectorView extends LinearLayout implements View.OnClickListener {

	/**
	 * Each areacode group is laid out with this many provinces per row.
	 */
	private static final int PROVINCE_GRID_COLUMN_NUMS = 6;
	/**
	 * These sizes go through TextView.setTextSize(float), so they are in sp.
	 */
	private static final int PROVINCE_GRID_ITEM_TEXT_SIZE = 15;
	private static final int CITY_GRID_ITEM_TEXT_SIZE = 15;
	/**
	 * In dp; converted with DisplayUtil.dip2px before use.
	 */
	private static final int GRID_ITEM_HEIGHT = 25;
	private Context mContext;
    private DbUtils mDbHelper;

	/**
	 * If the caller passes a non-empty set, that same set object is used, so taps change the
	 * caller's set too.
	 */
	private Set<City> mSelectedCities = new HashSet<City>();
	/**
	 * Backs the most-used tab's adapter directly, so changes to this list appear on the next
	 * notifyDataSetChanged.
	 */
	private LinkedList<City> mMostUsedCities = new LinkedList<City>();
	/**
	 * Filled only in the constructor and read by ProvinceAdapter when it colours a province; later
	 * highlighting is redone by refreshUI.
	 */
	private Set<Province> mSelectedProvinces = new HashSet<Province>();

	private BaseAdapter mMostUsedAdapter;

	private boolean mMultiSelectMode;
	private SelectedCallBack mCallBack;

	private ImageView ivProvinceSelectedFlag;
	private ImageView ivMostUsedSelectedFlag;

	private FrameLayout flProvinceAndCities;
	private LinearLayout llProvinces;
	private LinearLayout llCities;
	private GridView gvCities;

	private LinearLayout llMostUsed;
	private GridView gvMostUsedCities;

	/**
	 * @param context
	 *            : the context of parent Activity.
	 * @param multiSelectMode
	 *            : Is multi select Mode enabled?
	 */
	public CitySelectorView(Context context, boolean multiSelectMode,
			Set<City> selectedCities, LinkedList<City> mostUsedCities,
			SelectedCallBack callback) {
		super(context);
		mContext = context;
		mMultiSelectMode = multiSelectMode;

		if (mostUsedCities != null) {
			mMostUsedCities = mostUsedCities;

		}

		mCallBack = callback;
		LayoutInflater li = LayoutInflater.from(context);
		LayoutInflater dateLi = li.cloneInContext(context);
		dateLi.inflate(R.layout.city_selector, this, true);

		if (selectedCities != null && selectedCities.size() > 0) {
			mSelectedCities = selectedCities;
			for (City city : selectedCities) {
				// Collects each distinct province of the preselected cities so their entries start
				// out highlighted.
				if (!mSelectedProvinces.contains(city.province)) {
					mSelectedProvinces.add(city.province);
				}
			}
		} else {
			// With nothing preselected, the entry with id "0" is marked instead; the province
			// click handler and refreshUI both treat that id as the nationwide choice.
			mSelectedProvinces.add(new Province("0", "0", "全国"));
		}

		// A database failure is only logged. Every view is already wired by then, because initData
		// is the last step of setupViews, so the province area may simply stay empty.
		try {
			setupViews();
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	public CitySelectorView(Context context) {
		this(context, false, null, null, null);
	}

	private void setupViews() throws DbException {

		TextView tvProvinceSelectTitle = (TextView) findViewById(R.id.title_provices_or_cities);
		tvProvinceSelectTitle.setOnClickListener(this);
		ivProvinceSelectedFlag = (ImageView) findViewById(R.id.province_selected_tab_flag);

		TextView tvMostUsedSelectTitle = (TextView) findViewById(R.id.title_most_used_cities);
		tvMostUsedSelectTitle.setOnClickListener(this);
		ivMostUsedSelectedFlag = (ImageView) findViewById(R.id.most_used_selected_tab_flag);

		flProvinceAndCities = (FrameLayout) findViewById(R.id.layout_province_and_cities);
		llProvinces = (LinearLayout) findViewById(R.id.provinces);
		llCities = (LinearLayout) findViewById(R.id.layout_cities);
		gvCities = (GridView) findViewById(R.id.cities);

		llMostUsed = (LinearLayout) findViewById(R.id.layout_most_used);
		gvMostUsedCities = (GridView) findViewById(R.id.most_used_cities);

		// This adapter wraps the list itself, not a copy, and needs no database.
		mMostUsedAdapter = new CityAdapter(mMostUsedCities);
		gvMostUsedCities.setAdapter(mMostUsedAdapter);

		// We manage back here.
		Button btnBack = (Button) findViewById(R.id.selector_back);
		btnBack.setOnClickListener(this);

		Button btnOk = (Button) findViewById(R.id.selector_ok);
		btnOk.setOnClickListener(this);

		Button btnMostUsedOk = (Button) findViewById(R.id.most_used_city_selector_ok);
		btnMostUsedOk.setOnClickListener(this);

		initData();
	}

	private void initData() throws DbException {
        // Stored here and reused later by refreshUI and by both adapter constructors that query,
        // so this must run before any province or city list is built.
        mDbHelper = DbHelper.getDbUtils((short) 0);
		// For example, rows with areacodes 3, 1, 3 give two grids, for 1 and then 3, each filled
		// by a ProvinceAdapter that queries its own areacode.
		List<DbModel> dbModels = mDbHelper.findDbModelAll(Selector.from(
				Province.class).select("DISTINCT(areacode) as areacode").orderBy("areacode"));

		if (dbModels != null) {
			for (DbModel dbModel : dbModels) {

				int areacode = dbModel.getInt("areacode");

				GridView gvProvince = new GridView(mContext);
				gvProvince.setNumColumns(PROVINCE_GRID_COLUMN_NUMS);
                gvProvince.setGravity(Gravity.LEFT
                        | Gravity.CENTER_VERTICAL);
				gvProvince.setAdapter(new ProvinceAdapter(areacode));
				llProvinces.addView(gvProvince);
			}
		}
	}

	/**
	 * Recolours the province entries. It first resets every province whose id matches a view tag,
	 * then highlights either the nationwide entry or the provinces of the selected cities.
	 */
	private void refreshUI() {
		try {
            List<DbModel> provinceIds = mDbHelper.findDbModelAll(Selector
                    .from(Province.class).select("id"));

			if (provinceIds != null) {
				for (DbModel provinceId : provinceIds) {
					// Works because ProvinceAdapter tags each province view with its id string.
					TextView tvProvince = (TextView) findViewWithTag(provinceId
							.getString("id"));
					if (tvProvince != null) {
						tvProvince.setTextColor(mContext.getResources()
								.getColor(R.color.text_color));
					}
				}
			}

		} catch (DbException e) {
			e.printStackTrace();
		}

		if (mSelectedCities.size() == 0) {
			TextView tvProvince = (TextView) findViewWithTag("0");
			if (tvProvince != null) {
				tvProvince.setTextColor(mContext.getResources().getColor(
						R.color.text_color_pressed));
			}
		} else {
			// Tracks provinces already handled, so two selected cities in province "11" lead to
			// only one lookup and recolour of "11".
			Set<Province> provinceSet = new HashSet<Province>();
			for (City city : mSelectedCities) {
				if (!provinceSet.contains(city.province)) {
					provinceSet.add(city.province);
					TextView tvProvince = (TextView) findViewWithTag(city.province
							.getId());
					if (tvProvince != null) {
						tvProvince.setTextColor(mContext.getResources()
								.getColor(R.color.text_color_pressed));
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.title_provices_or_cities:
			ivMostUsedSelectedFlag.setVisibility(View.GONE);
			ivProvinceSelectedFlag.setVisibility(View.VISIBLE);

			llMostUsed.setVisibility(View.GONE);
			flProvinceAndCities.setVisibility(View.VISIBLE);
			refreshUI();
			break;

		case R.id.title_most_used_cities:

			ivProvinceSelectedFlag.setVisibility(View.GONE);
			ivMostUsedSelectedFlag.setVisibility(View.VISIBLE);

			flProvinceAndCities.setVisibility(View.GONE);
			llMostUsed.setVisibility(View.VISIBLE);
			// Re-reads the shared most-used list, since other code may have changed it while the
			// tab was hidden.
			mMostUsedAdapter.notifyDataSetChanged();
			break;

		case R.id.most_used_city_selector_ok:
		case R.id.selector_ok:

			// Passes a copy, so later taps do not alter the list handed to the callback. A view
			// built without a callback has no one to tell.
			if (mCallBack != null) {
				mCallBack.callback(new ArrayList<City>(mSelectedCities));
			}
			break;

		case R.id.selector_back:

			// Leaves the city grid for the province grids without clearing the selection;
			// refreshUI then highlights the provinces that now hold selected cities.
			llProvinces.setVisibility(View.VISIBLE);
			llCities.setVisibility(View.GONE);
			refreshUI();

			break;

		default:

			break;

		}
	}

	/**
	 * Shows cities for either tab and writes taps straight into mSelectedCities.
	 */
	class CityAdapter extends BaseAdapter {

		/**
		 * The entry last tapped in single-select mode, kept per adapter so the previous one can be
		 * returned to the normal colour.
		 */
		private TextView tvSelected;
		private List<City> mCityList = new ArrayList<City>();

		public CityAdapter(List<City> data) {
			mCityList = data;
		}

		/**
		 * Loads the cities whose pid equals the province id, ordered by xnum; if the query throws,
		 * the list stays empty and the grid shows nothing.
		 */
		public CityAdapter(int pid) {
			try {

                mCityList = mDbHelper.findAll(Selector.from(City.class)
						.where("pid", "=", pid).orderBy("xnum"));
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			return mCityList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final City city = mCityList.get(position);

			View v = null;
			// Multi-select builds a new CheckBox on every call and ignores convertView, so no
			// state carries over from a recycled row.
			if (mMultiSelectMode) {
				CheckBox cb = new CheckBox(mContext);
				v = cb;
				cb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				cb.setPadding(0, 5, 0, 5);
				cb.setButtonDrawable(android.R.color.transparent);
				cb.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.com_checkbox_wei, 0, 0, 0);
				cb.setCompoundDrawablePadding(DisplayUtil
						.dip2px(mContext, 10.0f));
				cb.setTextSize(CITY_GRID_ITEM_TEXT_SIZE);
				cb.setTextColor(mContext.getResources().getColor(
						R.color.text_color));

				cb.setText(city.getName());
				// Names longer than four characters drop from size 15 to 13 so they fit the cell.
				if (city.getName().length() > 4) {
					cb.setTextSize(13);
				}
				cb.setHeight(DisplayUtil.dip2px(mContext, 35.0f));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {

                            buttonView.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.com_checkbox, 0, 0, 0);
                            buttonView.setTextColor(mContext.getResources()
									.getColor(R.color.text_color_pressed));
							mSelectedCities.add(city);
						} else {
                            buttonView.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.com_checkbox_wei, 0, 0, 0);
                            buttonView.setTextColor(mContext.getResources()
									.getColor(R.color.text_color));
							mSelectedCities.remove(city);
						}
					}
				});
				// The listener is set before this call, so setChecked also runs it and applies the
				// checked drawable and colour; the add is harmless because the set ignores
				// duplicates.
				if (mSelectedCities.contains(city)) {
					cb.setChecked(true);
				}

			} else {
				TextViewHolder holder;
				// Single-select reuses rows through a TextViewHolder kept in the view's tag.
				if (convertView != null) {
                    v = convertView;
                    holder = (TextViewHolder) convertView.getTag();
				} else {
                    v = View.inflate(mContext, R.layout.activity_city_item, null);
                    holder = new TextViewHolder();
                    holder.btnPlate = (AutoScaleTextView) v.findViewById(R.id.autoTextSize);
                    v.setTag(holder);
				}
                holder.btnPlate.setPadding(0, 5, 0, 5);
                holder.btnPlate.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
                // Resets the colour on every bind, since a recycled row may still carry the
                // highlighted colour from an earlier city.
                holder.btnPlate.setTextColor(mContext.getResources().getColor(R.color.text_color));

                holder.btnPlate.setText(city.getName());

                holder.btnPlate.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (v instanceof TextView) {

							if (tvSelected != null) {
								tvSelected.setTextColor(mContext.getResources()
										.getColor(R.color.text_color));
							}

							TextView tv = (TextView) v;
							tv.setTextColor(mContext.getResources().getColor(
									R.color.text_color_pressed));
							tvSelected = tv;
						}

						// Clearing first keeps single-select to at most one city, even when the
						// set arrived holding several.
						mSelectedCities.clear();
						mSelectedCities.add(city);

					}
				});

                if (mSelectedCities.contains(city)) {
                    // Replays the tap so a preselected city is highlighted and recorded as
                    // tvSelected, leaving the selection as that single city.
                    holder.btnPlate.performClick();
				}

			}

			return v;
		}

	}

	/**
	 * Lists the provinces of one areacode, ordered by xnum, and opens their cities on tap.
	 */
	class ProvinceAdapter extends BaseAdapter {

		private List<Province> mProvinceList = new ArrayList<Province>();

		public ProvinceAdapter(int areacode) {
			try {
                mProvinceList = mDbHelper.findAll(Selector
						.from(Province.class).where("areacode", "=", areacode)
						.orderBy("xnum"));
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Province province = mProvinceList.get(position);

			// A new view is built on every call; the tag set below is what lets refreshUI find it
			// again.
			TextView tvProvince = new TextView(mContext);
            tvProvince.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.LEFT);

			tvProvince.setTextSize(PROVINCE_GRID_ITEM_TEXT_SIZE);

			tvProvince.setHeight(DisplayUtil.dip2px(mContext, GRID_ITEM_HEIGHT));
			if (mSelectedProvinces.contains(province)) {
                tvProvince.setTextColor(mContext.getResources()
						.getColor(R.color.text_color_pressed));
			} else {
                tvProvince.setTextColor(mContext.getResources().getColor(R.color.text_color));
			}

			tvProvince.setText(province.getName());

			tvProvince.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The nationwide entry clears the selection and calls back with null at once,
					// with no OK tap needed.
					if ("0".equals(province.getId())) {
						mSelectedCities.clear();
						if (mCallBack != null) {
							mCallBack.callback(null);
						}
					} else {
						llProvinces.setVisibility(View.GONE);
						llCities.setVisibility(View.VISIBLE);
                        // The id must be numeric text, because Integer.valueOf parses it for the
                        // pid query.
                        gvCities.setAdapter(new CityAdapter(Integer.valueOf(province.getId())));
					}
				}
			});

            tvProvince.setTag(province.getId());

			return tvProvince;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mProvinceList.get(position);
		}

		@Override
		public int getCount() {
			return mProvinceList.size();
		}
	}

    /**
     * Caches the text view lookup for a recycled single-select city row.
     */
    private static class TextViewHolder {

        public AutoScaleTextView btnPlate;

    }

}
