/*
 * Feeds a ListView with one row per TruckInfo, reusing inflated rows through a ViewHolder kept in
 * each row's tag. getView copies the item's fields into shared scratch fields, then sets the badge
 * colour from status and isauth, the location text, the favourite icon and the join-request
 * buttons. It attaches click handlers that dial the truck, open TruckMapActivity, toggle the
 * favourite, request authorization, or agree to or reject a join request. Each of those network
 * actions goes through DataSync and then updates both the TruckInfo and the row. setListView must
 * be called before any favourite or auth click, because those handlers read truckListView to map
 * list positions to child views.
 */
package com.bratavik.hyr.manager.truck.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.framework.swordfish.view.BadgeView;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.main.util.common.LogUtils;
import com.bratavik.hyr.manager.service.map.TruckMapActivity;
import com.bratavik.hyr.manager.truck.entity.TruckInfo;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class TruckLibAdapter extends BaseAdapter {
    /**
     * Held by reference, so the setters called from click handlers and callbacks (favourite,
     * isauth, is_btn, fromtype) change the caller's TruckInfo objects directly.
     */
    private List<TruckInfo> list;
    private Context mContext;
    private ProDialog proDialog;
    /**
     * Null until setListView runs. MyListener, MyAuthListener, updateView and authFromNetwork all
     * read it.
     */
    private ListView truckListView;
    /**
     * Reassigned each time getView inflates a new row, so they point at the layouts of the most
     * recently inflated row. The agree and reject callbacks toggle these and then call
     * notifyDataSetChanged, which rebinds visible rows from is_btn.
     */
    private LinearLayout joinLayout, addressLayout;
    private ImageView imageivZijian;
    /**
     * One map reused for every favourite request. CollectFromNetwork reads its "favourite" entry
     * when the response arrives to choose the toast.
     */
    private Map<String, String> favouriteParams = new HashMap<String, String>();
    /**
     * Reused for every auth request; each click overwrites "truckid" and "message" before sending.
     */
    private Map<String, String> authParams = new HashMap<String, String>();

    /**
     * Scratch values copied from the TruckInfo being bound; they only mean something during that
     * getView call. id is written by the click listeners and read by getFavouriteParams.
     */
    private String id, length, status, isCollect, fromType, carriageType, gpstime_str, address, carNum, isAuth;

    /**
     * String codes compared with the TruckInfo fields: status uses ONLINE/OFFLINE, isauth uses the
     * AUTH_ values, favourite uses FAVOURITE_YES.
     */
    private final String FAVOURITE_YES = "1", AUTH_NO = "0", AUTH_PROCESSING = "1", AUTH_YES = "2", ONLINE = "1", OFFLINE = "0";

    public TruckLibAdapter(Context context, List<TruckInfo> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // Reads the live list size, so items added to list show once notifyDataSetChanged is
        // called.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so ids move when items are inserted or removed.
        return position;
    }

    /**
     * Must be called before any favourite or auth click, since those paths call
     * getFirstVisiblePosition and getChildAt on this view.
     */
    public void setListView(ListView listView) {
        truckListView = listView;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TruckInfo tmpInfo = list.get(position);

        // New listeners are built on every bind and attached below, so a recycled row always acts
        // on the position it now shows.
        final MyListener myListener = new MyListener(position);
        final MyAuthListener myAuthListener = new MyAuthListener(position);
        ViewHolder vHolder = null;
        // Views are looked up only when a row is first inflated; recycled rows get them back from
        // the tag.
        if (convertView == null) {
            vHolder = new ViewHolder();
            // Inflating with a null parent means the layout params of the item's root element are
            // not applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_truck, null);
            vHolder.tvSponsorType = (TextView) convertView.findViewById(R.id.tv_truck_sponsor_type);
            vHolder.ivPlate = (ImageView) convertView.findViewById(R.id.iv_plate);
            // Hidden once at inflation; nothing later in this class makes it visible.
            vHolder.ivPlate.setVisibility(View.INVISIBLE);
            vHolder.tvPlate = (TextView) convertView.findViewById(R.id.tv_plate);
            vHolder.ivZijian = (ImageView) convertView.findViewById(R.id.iv_zijian);
            vHolder.tvLengthType = (TextView) convertView.findViewById(R.id.tv_length_type);
            vHolder.ivDingwei = (ImageView) convertView.findViewById(R.id.iv_dingwei);
            vHolder.ivCall = (ImageView) convertView.findViewById(R.id.iv_call);
            vHolder.ivCollect = (ImageView) convertView.findViewById(R.id.iv_collect_truck);
            vHolder.tvTruckPosition = (TextView) convertView.findViewById(R.id.tv_truck_position);
            vHolder.tvPositionTime = (TextView) convertView.findViewById(R.id.tv_postion_time);
            vHolder.btAgree = (Button) convertView.findViewById(R.id.bt_agree_join);
            vHolder.btReject = (Button) convertView.findViewById(R.id.bt_reject);
            vHolder.layout_join_fleet = (LinearLayout) convertView.findViewById(R.id.layout_join_fleet);
            vHolder.layout_item_truck_second = (LinearLayout) convertView.findViewById(R.id.layout_item_truck_second);
           //未读消息小红点
            vHolder.bvCounter = new BadgeView(mContext, vHolder.tvSponsorType);
            joinLayout = (LinearLayout) convertView.findViewById(R.id.layout_join_fleet);
            addressLayout = (LinearLayout) convertView.findViewById(R.id.layout_item_truck_second);
            imageivZijian = (ImageView) convertView.findViewById(R.id.iv_zijian);
            // The tag is also how updateView and authFromNetwork get the holder of a visible
            // child.
            convertView.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) convertView.getTag();
        }

        vHolder.ivCollect.setTag(position);
        vHolder.ivCollect.setOnClickListener(myListener);

        // Captured as final so the dial and map click handlers use this row's number.
        final String phone = tmpInfo.getPhone();
        length = tmpInfo.getLength();
        fromType = tmpInfo.getFromType();
        carriageType = tmpInfo.getCarriagetype();
        status = tmpInfo.getStatus();
        isCollect = tmpInfo.getFavourite();
        isAuth = tmpInfo.getIsauth();
        address = tmpInfo.getAddress();
        gpstime_str = tmpInfo.getGpstime_str();
        carNum = tmpInfo.getCarnum();

        // Concatenating with "" shows the text "null" when carNum is null instead of throwing.
        vHolder.tvPlate.setText("" + carNum);
        // Only the first two characters go in the badge: a plate "AB1234" shows "AB", while a
        // plate of two characters or fewer is shown whole.
        if (carNum != null && carNum.length() > 2) {
            vHolder.tvSponsorType.setText(carNum.substring(0, 2));
        } else {
            vHolder.tvSponsorType.setText("" + carNum);
        }

        // is_btn "1" marks a pending join request: the agree/reject bar replaces the address bar.
        if("1".equals(tmpInfo.getIs_btn())){
            vHolder.layout_item_truck_second.setVisibility(View.GONE);
            vHolder.layout_join_fleet.setVisibility(View.VISIBLE);
        }else {
            vHolder.layout_item_truck_second.setVisibility(View.VISIBLE);
            vHolder.layout_join_fleet.setVisibility(View.GONE);
        }

        //未读消息小红点
        if (tmpInfo.getUnReadMsgNum() != null && !"0".equals(tmpInfo.getUnReadMsgNum())) {
            vHolder.bvCounter.setBackgroundResource(R.drawable.ic_counter);
            vHolder.bvCounter.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            vHolder.bvCounter.setGravity(Gravity.CENTER);
            vHolder.bvCounter.setBadgeMargin(0);
            vHolder.bvCounter.setText(tmpInfo.getUnReadMsgNum());
            vHolder.bvCounter.show();
        } else {
            vHolder.bvCounter.hide();
        }

        // On code 0 with data "true", is_btn becomes "0" and fromtype "2", so the next bind shows
        // the address bar and the chedui icon. Any other reply leaves the row unchanged.
        vHolder.btAgree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(TruckLibAdapter.this.mContext, "GarageApprove");
                Map<String, String> params = new HashMap<>();
                params.put("id", tmpInfo.getId());
                params.put("orgcode", tmpInfo.getFollow_orgcode());
                new DataSync(mContext).truckJoinTeamAgree(params, new DataSync.DataSyncListener() {
                    @Override
                    public void onResponse(Object response) {
                        Log.v("owntruck", (String) response);
                        try {
                            // A response that is not valid JSON, or that lacks "code" or "data",
                            // is caught and only printed.
                            JSONObject jsonObject = new JSONObject((String) response);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                String data = jsonObject.getString("data");
                                if ("true".equals(data)) {
                                    tmpInfo.setIs_btn("0");
                                    tmpInfo.setFromtype("2");
                                    joinLayout.setVisibility(View.GONE);
                                    addressLayout.setVisibility(View.VISIBLE);
                                    imageivZijian.setImageDrawable(mContext.getResources().getDrawable(R.drawable.chedui));
                                    notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils.show(mContext, R.string.error_net_failed);
                        error.printStackTrace();
                    }
                });
            }
        });

        // Same request shape as agree. Success only clears is_btn; fromtype and the icon stay as
        // they were.
        vHolder.btReject.setOnClickListener(new OnClickListener() {// 拒绝加入车队
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(TruckLibAdapter.this.mContext, "GarageReject");
                Map<String, String> params = new HashMap<>();
                params.put("id", tmpInfo.getId());
                params.put("orgcode", tmpInfo.getFollow_orgcode());
                new DataSync(mContext).truckJoinTeamReject(params, new DataSync.DataSyncListener() {
                    @Override
                    public void onResponse(Object response) {
                        Log.v("owntruck", (String) response);
                        try {
                            JSONObject jsonObject = new JSONObject((String) response);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                String data = jsonObject.getString("data");
                                if ("true".equals(data)) {
                                    tmpInfo.setIs_btn("0");
                                    joinLayout.setVisibility(View.GONE);
                                    addressLayout.setVisibility(View.VISIBLE);
                                    notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils.show(mContext, R.string.error_net_failed);
                        error.printStackTrace();
                    }
                });
            }
        });

        // A fromType other than "0", "1" or "2" leaves whatever image the recycled view last
        // showed.
        if (null != fromType) {
            if (fromType.equals("1")) {
                vHolder.ivZijian.setImageDrawable(mContext.getResources().getDrawable(R.drawable.jiaru));
            } else if (fromType.equals("0")) {
                vHolder.ivZijian.setImageDrawable(mContext.getResources().getDrawable(R.drawable.car_zijian));
            } else if (fromType.equals("2")) {
                vHolder.ivZijian.setImageDrawable(mContext.getResources().getDrawable(R.drawable.chedui));
            }
        }

        // status and isAuth must be non-null here, since equals is called on them. A status that
        // is neither ONLINE nor OFFLINE keeps the previous background.
        if (status.equals(ONLINE)) {
            if (isAuth.equals(AUTH_YES)) {
                vHolder.tvSponsorType.setBackgroundResource(R.drawable.r_blue);
            } else {
                vHolder.tvSponsorType.setBackgroundResource(R.drawable.r_other);
            }

        } else if (status.equals(OFFLINE)) {
            vHolder.tvSponsorType.setBackgroundResource(R.drawable.r_gray);
        }

        // ACTION_DIAL only opens the dialer with the number filled in. FLAG_ACTIVITY_NEW_TASK lets
        // startActivity work when mContext is not an Activity.
        vHolder.ivCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(TruckLibAdapter.this.mContext, "GaragePhone");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });

        // Any favourite value other than "1" shows the grey icon.
        if (isCollect.equals(FAVOURITE_YES)) {
            vHolder.ivCollect.setBackgroundResource(R.drawable.com_list_collect);
        } else {
            vHolder.ivCollect.setBackgroundResource(R.drawable.com_list_collect_grey);
        }

        // Only authorized trucks get the map button and a real address; every other isauth value
        // takes the branch below.
        if (isAuth.equals(AUTH_YES)) {
            vHolder.ivDingwei.setBackgroundResource(R.drawable.btn_location);
            vHolder.ivDingwei.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, TruckMapActivity.class);
                    intent.putExtra("id", tmpInfo.getId());
                    intent.putExtra("phone", phone);
                    // CLEAR_TOP reuses an existing TruckMapActivity in the task instead of
                    // stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });

            // Only an empty address is replaced with the no_location text; any other value is
            // shown as given.
            if ("".equals(address)) {
                vHolder.tvTruckPosition.setText(R.string.no_location);
            } else {
                vHolder.tvTruckPosition.setText(address);
            }
            vHolder.tvTruckPosition.setTextColor(mContext.getResources().getColor(R.color.text_color));

            if (gpstime_str != null) {
                // The time text is shortened to its largest unit. For example, "3小时20分" contains
                // "小时" but not "天", so it is cut just after the first "时" and "前" is appended,
                // giving "3小时前". A text containing "天" is cut after "天" the same way.
                if (gpstime_str.contains("小时") && !gpstime_str.contains("天")) {
                    vHolder.tvPositionTime.setText(gpstime_str.substring(0, gpstime_str.indexOf("时") + 1) + "前");
                } else if (gpstime_str.contains("天")) {
                    vHolder.tvPositionTime.setText(gpstime_str.substring(0, gpstime_str.indexOf("天") + 1) + "前");
                } else {
                    vHolder.tvPositionTime.setText(gpstime_str);
                }
            } else {
                vHolder.tvPositionTime.setText("");
            }
        } else {
            // Unauthorized rows turn the location button into an authorization request handled by
            // MyAuthListener.
            vHolder.ivDingwei.setBackgroundResource(R.drawable.btn_orth);
            vHolder.ivDingwei.setOnClickListener(myAuthListener);

            // An isauth value other than "0" or "1" leaves the position texts from the previous
            // binding of this recycled view.
            if (isAuth.equals(AUTH_NO)) {
                vHolder.tvTruckPosition.setText(R.string.no_location);
                vHolder.tvTruckPosition.setTextColor(mContext.getResources().getColor(R.color.text_color_grey));
                vHolder.tvPositionTime.setText(R.string.auth_no);
            } else if (isAuth.equals(AUTH_PROCESSING)) {
                vHolder.tvTruckPosition.setText(R.string.no_location);
                vHolder.tvTruckPosition.setTextColor(mContext.getResources().getColor(R.color.text_color_grey));
                vHolder.tvPositionTime.setText(R.string.auth_processing);
            }

        }
        // Example: length "9.6" with carriage type "高栏" gives "9.6米,高栏". A null length prints as
        // "null".
        if (!TextUtils.isEmpty(carriageType)) {
            vHolder.tvLengthType.setText(length + "米," + carriageType);
        } else {
            vHolder.tvLengthType.setText(length + "米");
        }
        return convertView;
    }

    /**
     * Writes into the shared favouriteParams using the id set by the last click, and returns that
     * same map instance every time.
     */
    public Map<String, String> getFavouriteParams(int favourite) {
        favouriteParams.put("truckid", id);
        favouriteParams.put("favourite", Integer.toString(favourite));

        return favouriteParams;
    }

    /**
     * Toggles the favourite of the item at mPosition. updateView runs before the model is flipped,
     * so it reads the old value and draws the opposite icon. For example, favourite "1" draws the
     * grey icon, then is set to "0" and favourite=0 is sent.
     */
    private class MyListener implements OnClickListener {
        int mPosition;

        public MyListener(int inPosition) {
            mPosition = inPosition;
        }

        @Override
        public void onClick(View v) {
            if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                // Only used in the log line below.
                int visiblePos = truckListView.getFirstVisiblePosition();

                LogUtils.e("" + (mPosition + visiblePos));
                id = list.get(mPosition).getId();

                // A favourite value other than "1" or "0" makes the click do nothing.
                if (list.get(mPosition).getFavourite().equals("1")) {
                    updateView(mPosition);
                    list.get(mPosition).setFavourite("0");
                    CollectFromNetwork(getFavouriteParams(0));
                } else if (list.get(mPosition).getFavourite().equals("0")) {
                    updateView(mPosition);
                    list.get(mPosition).setFavourite("1");
                    CollectFromNetwork(getFavouriteParams(1));
                }
            } else {
                ToastUtils.show(mContext, R.string.tip_no_net);
            }
        }
    }

    /**
     * Requests authorization for the item at mPosition. isauth is set to processing locally before
     * the server replies, so later binds show the processing text whatever the reply is.
     */
    private class MyAuthListener implements OnClickListener {
        int mPosition;

        public MyAuthListener(int inPosition) {
            mPosition = inPosition;
        }

        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(TruckLibAdapter.this.mContext, "GarageApply");
            int visiblePos = truckListView.getFirstVisiblePosition();

            // Converts the list position to a child index with the same +1 offset used in
            // updateView. For example, position 5 with first visible 3 gives child 3.
            if (mPosition - visiblePos + 1 >= 0) {
                int currentPosition = mPosition - visiblePos + 1;
                id = list.get(mPosition).getId();
                list.get(mPosition).setIsauth(AUTH_PROCESSING);
                authParams.put("truckid", id);
                // A fixed message text goes with every authorization request.
                authParams.put("message", "请和我建立合作");
                authFromNetwork(authParams, currentPosition);
            }
        }
    }

    /**
     * Updates only the favourite icon of a visible row, without a full rebind. It reads the model
     * before the caller flips it, so it draws the state the item is about to have.
     */
    private void updateView(int index) {
        int visiblePos = truckListView.getFirstVisiblePosition();

        if (index - visiblePos + 1 >= 0) {
            View view = truckListView.getChildAt(index - visiblePos + 1);
            ViewHolder vHolder = (ViewHolder) view.getTag();
            if (list.get(index).getFavourite().equals(FAVOURITE_YES)) {
                vHolder.ivCollect.setBackgroundResource(R.drawable.com_list_collect_grey);
            } else if (list.get(index).getFavourite().equals("0")) {
                // The GarageFav event is logged only when an item goes from not favourite to
                // favourite.
                MobclickAgent.onEvent(mContext, "GarageFav");
                vHolder.ivCollect.setBackgroundResource(R.drawable.com_list_collect);
            }
        }
    }

    /**
     * Non-zero codes and unparsable replies end silently. On failure the model keeps the
     * already-flipped favourite value.
     */
    private void CollectFromNetwork(Map<String, String> params) {
        new DataSync(mContext).truckCollect(params, new DataSync.DataSyncListener() {
            @Override
            public void onResponse(Object response) {
                Log.v("TruckDetail", (String) response);
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // Reads the shared map at reply time, so the toast reflects the most
                        // recent click rather than necessarily this request.
                        if (favouriteParams.get("favourite").equals(FAVOURITE_YES)) {
                            ToastUtils.show(mContext, "收藏车辆成功");
                        } else if (favouriteParams.get("favourite").equals("0")) {
                            ToastUtils.show(mContext, "取消收藏车辆成功");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(mContext, R.string.error_net_failed);
                error.printStackTrace();
            }
        });
    }

    /**
     * currentPosition is a ListView child index, not a list position.
     */
    private void authFromNetwork(Map<String, String> params, final int currentPosition) {
        // A data value of "[]" with code 0 is treated as refused, and the server's "message" is
        // shown. Any other data counts as success, and the row text is updated only if that child
        // is still attached.
        new DataSync(mContext).truckAuth(params, new DataSync.DataSyncListener() {

            @Override
            public void onResponse(Object response) {
                Log.v("TruckDetail", (String) response);
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    String data = jsonObject.getString("data");
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        if (!data.equals("[]")) {
                            ToastUtils.show(mContext, "发起授权成功");
                            View view = truckListView.getChildAt(currentPosition);
                            // getChildAt returns null when the index is outside the attached
                            // children, for example after the row scrolled away.
                            if (view != null) {
                                ViewHolder vHolder = (ViewHolder) view.getTag();
                                vHolder.tvPositionTime.setText("授权中");
                            }
                        } else {
                            ToastUtils.show(mContext, jsonObject.getString("message"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(mContext, R.string.error_net_failed);
                error.printStackTrace();
            }
        });
    }

    /**
     * Caches a row's child views, looked up once at inflation and kept in the row's tag.
     */
    class ViewHolder {
        ImageView ivZijian;
        ImageView ivCall;
        ImageView ivDingwei;
        ImageView ivCollect;
        ImageView ivPlate;
        TextView tvLengthType;
        TextView tvTruckPosition;
        TextView tvPositionTime;
        TextView tvSponsorType;
        TextView tvPlate;
        Button btAgree,btReject;
        LinearLayout layout_join_fleet,layout_item_truck_second;
        BadgeView bvCounter;
    }
}
