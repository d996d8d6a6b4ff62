/*
 * Binds a list of TruckInfo records to rows of a truck selection list. getView inflates the row
 * layout only when no recycled view is given and keeps its subviews in a ViewHolder stored as the
 * view's tag. It then resets most fields on each call, so a recycled row mostly drops the earlier
 * truck's state. The plate badge colour comes from online status and auth level, and the star from
 * the favourite flag. A check status of 1 swaps the badge for an image and highlights the row.
 */
package com.bratavik.hyr.manager.main.selector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.truck.entity.TruckInfo;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class TruckSelectAdapter extends BaseAdapter {

    /**
     * Backing rows, held by reference; count, item and view all read it directly, so changes show
     * once notifyDataSetChanged is called.
     */
    private List<TruckInfo> list;
    /**
     * Shared across getView calls; each call reassigns it before reading any of its views.
     */
    private ViewHolder holder = null;
    private Context mContext;
    /**
     * Status, favourite and auth codes compared as strings; ONLINE and FAVOURITE_YES share the
     * value "1" but are checked against different fields.
     */
    private final String ONLINE = "1";
    private final String OFFLINE = "0";
    private final String FAVOURITE_YES = "1";
    private final String AUTH_YES = "2";

    public TruckSelectAdapter(Context context, List<TruckInfo> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable when rows are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TruckInfo truckInfo = list.get(position);
        holder = new ViewHolder();
        if (convertView == null) {
            // Inflated with a null parent, so layout_* attributes on the row's root are not
            // applied against the list.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_truck_select, null);
            holder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.layout_truck_item);
            holder.btPlate = (TextView) convertView.findViewById(R.id.tv_plate);
            holder.ivPlate = (ImageView) convertView.findViewById(R.id.iv_plate);
            holder.tvPlate = (TextView) convertView.findViewById(R.id.tv_carnum);
            holder.ivZijian = (ImageView) convertView.findViewById(R.id.iv_zijian);
            holder.tvLengthType = (TextView) convertView.findViewById(R.id.tv_length_type);
            holder.ivCollect = (ImageView) convertView.findViewById(R.id.iv_collect_truck);
            holder.ivCollect.setTag(position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String status = truckInfo.getStatus();
        String fromType = truckInfo.getFromType();
        String carnum = truckInfo.getCarnum();
        // The first two characters of the plate number go on the badge, so carnum must be non-null
        // with at least two characters or substring throws.
        String strPlate = carnum.substring(0, 2);
        holder.tvPlate.setText(carnum);
        holder.btPlate.setText(strPlate);
        // 根据来源类型显示图标; a null or unknown type shows none
        holder.ivZijian.setImageDrawable(null);
        if (fromType != null) {
            if (fromType.equals("1")) {
                holder.ivZijian.setImageDrawable(mContext.getResources().getDrawable(
                        R.drawable.jiaru));
            } else if (fromType.equals("0")) {
                holder.ivZijian.setImageDrawable(mContext.getResources().getDrawable(
                        R.drawable.car_zijian));
            } else if (fromType.equals("2")) {
                holder.ivZijian.setImageDrawable(mContext.getResources().getDrawable(
                        R.drawable.chedui));
            }
        }

        // 判断是否已经收藏
        if (truckInfo.getFavourite().equals(FAVOURITE_YES)) {
            holder.ivCollect.setBackgroundResource(R.drawable.com_list_collect);
        } else {
            holder.ivCollect.setBackgroundResource(R.drawable.com_list_collect_grey);
        }

        // With an empty length the text is cleared. The carriage type is joined with a comma, e.g.
        // "9.6" and "厢式" give "9.6米,厢式".
        String length = truckInfo.getLength();
        holder.tvLengthType.setText("");
        if (!TextUtils.isEmpty(length)) {
            // When a length is present the carriage type must be non-null; an empty type leaves
            // only the length, e.g. "9.6米".
            if (!truckInfo.getCarriagetype().equals("")) {
                holder.tvLengthType.setText(length + "米," + truckInfo.getCarriagetype());
            } else {
                holder.tvLengthType.setText(length + "米");
            }

        }

        // Online rows get blue for auth "2" and orange otherwise; offline rows get grey; any other
        // status leaves the background the recycled view already had.
        if (status.equals(ONLINE)) {
            if (truckInfo.getIsauth().equals(AUTH_YES)) {
                holder.btPlate.setBackgroundResource(R.color.trcuk_item_blue);
            } else {
                holder.btPlate.setBackgroundResource(R.color.truck_item_orange);
            }
        } else if (status.equals(OFFLINE)) {
            holder.btPlate.setBackgroundResource(R.color.truck_item_grey);
        }
        // Check status 1 marks the selected truck: the text badge is hidden, the image shown and
        // the row highlighted; any other value restores the plain row.
        if (truckInfo.getCheckStatus() == 1) {
            holder.btPlate.setVisibility(View.GONE);
            holder.ivPlate.setVisibility(View.VISIBLE);
            holder.rlRoot.setBackgroundResource(R.drawable.com_item_huang_);
        } else {
            holder.ivPlate.setVisibility(View.GONE);
            holder.btPlate.setVisibility(View.VISIBLE);
            holder.rlRoot.setBackgroundResource(R.drawable.com_item_bai);
        }
        return convertView;
    }

    /**
     * Caches the row's subviews so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        public RelativeLayout rlRoot;
        public TextView btPlate;
        public ImageView ivPlate;
        public TextView tvPlate;
        public ImageView ivZijian;
        public TextView tvLengthType;
        public ImageView ivCollect;
    }
}
