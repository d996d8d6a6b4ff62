/*
 * Lists City names in category_item rows and highlights one chosen position with the shape_slid
 * background and the pressed text color. A fresh row is inflated on each getView call, so nothing
 * from an earlier row carries over. The Datalist holder only groups the looked-up views for that
 * one call.
 */
package com.bratavik.hyr.manager.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;

import java.util.List;

public class CityListAdapter extends BaseAdapter {
    private Context mContext;
    private List<City> cityList;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPosition = -1;

    public CityListAdapter(Context context, List<City> cityList) {
        mContext = context;
        this.cityList = cityList;
    }

    @Override
    public int getCount() {
        return cityList.size();
    }

    @Override
    public Object getItem(int position) {
        return cityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only records the position; the list shows the change once the adapter is redrawn, for
     * example after notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Datalist data = new Datalist();
        convertView = LayoutInflater.from(mContext).inflate(R.layout.category_item, null);
        LinearLayout listLayout = (LinearLayout) convertView.findViewById(R.id.listLayout);
        data.mNameTextView = (TextView) convertView.findViewById(R.id.name);
        data.mImage = (ImageView) convertView.findViewById(R.id.haschild);
        data.iv_my = (ImageView) convertView.findViewById(R.id.iv_my);

        String name = cityList.get(position).getName().toString();

        data.mNameTextView.setText(name);
        // The child-indicator image is always hidden in this list.
        data.mImage.setVisibility(View.GONE);

        if (selectedPosition == position) {
            listLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_slid));
            data.mNameTextView.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
        } else {
            // Unselected rows keep the layout's default text color, which holds because each row
            // is freshly inflated.
            listLayout.setBackgroundDrawable(null);
        }

        return convertView;
    }

    private class Datalist {
        public TextView mNameTextView;
        public ImageView mImage;
        public ImageView iv_my;

    }
}
