/*
 * Shows the quotes submitted for one bid, letting the user call a quoting party or pick a quote as
 * the winner. Each row displays either a driver's plate and truck details or a company's type and
 * name, followed by the price, the deal time and a winner marker. Whether the pick button shows
 * comes from the static BidHistoryActivity.bidStatus, read once in the constructor. After the
 * server accepts a pick, chooseBid saves the quote locally, sets an OK result with a refresh flag
 * on the hosting activity and hides every pick button.
 */
package com.bratavik.hyr.manager.bid.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.bid.entity.QuoteInfo;
import com.bratavik.hyr.manager.bid.ui.BidHistoryActivity;
import com.bratavik.hyr.manager.common.Urls;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.RequestUtils;
import com.bratavik.hyr.manager.common.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteListAdapter extends BaseAdapter {

    private List<QuoteInfo> mList;
    private LayoutInflater mInflater;
    private Activity mContext;
    /**
     * Set when any quote has isWinBid "1"; written only by the constructor and setData.
     */
    private boolean flag = false;
    /**
     * Drives the pick button on every row: true only when bidStatus was 1 at construction, and
     * cleared after a successful pick.
     */
    private boolean bidflag = false;

    public QuoteListAdapter(Activity context, List<QuoteInfo> list) {
        mContext = context;
        mList = list;
        mInflater = LayoutInflater.from(context);
        // The winner scan runs only when bidStatus is not 1; when it is 1, flag stays false and
        // picking is enabled instead.
        if (BidHistoryActivity.bidStatus != 1) {
            for (QuoteInfo quote : list) {
                if ("1".equals(quote.getIsWinBid())) {
                    flag = true;
                    break;
                }
            }
        } else {
            bidflag = true;
        }

    }

    /**
     * Swaps the list without notifying, so a redraw needs a separate notifyDataSetChanged call.
     * flag can only turn true here, never back to false, and bidflag is left unchanged.
     */
    public void setData(List<QuoteInfo> list) {
        this.mList = list;
        for (QuoteInfo quote : list) {
            if ("1".equals(quote.getIsWinBid())) {
                flag = true;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final QuoteInfo quote = mList.get(position);
        ViewHolder holder;
        // Child views are looked up once per inflated row; every field below is set again on each
        // call, so a recycled row carries no stale state.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_bid_history, null);
            holder.tvCarnoPrefix = (TextView) convertView.findViewById(R.id.tv_bid_history_carno_prefix);
            holder.tvCarno = (TextView) convertView.findViewById(R.id.tv_bid_history_carno);
            holder.tvCarAttrs = (TextView) convertView.findViewById(R.id.tv_bid_history_car_attrs);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_bid_history_price);
            holder.tvDealtime = (TextView) convertView.findViewById(R.id.tv_bid_history_dealtime);
            holder.ivCall = (ImageView) convertView.findViewById(R.id.iv_bid_history_call);
            holder.tvBid = (TextView) convertView.findViewById(R.id.tv_bid_choose);
            holder.tvCall = (TextView) convertView.findViewById(R.id.tv_bid_phone);
            holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_bid_status);
            holder.llLayout = (LinearLayout) convertView.findViewById(R.id.ll_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (!bidflag) {
            holder.tvBid.setVisibility(View.GONE);
        } else {
            holder.tvBid.setVisibility(View.VISIBLE);
        }
        // 用户类型0为司机
        boolean isDriver = Integer.parseInt(quote.getUser_type()) == 0;
        // parseInt above throws NumberFormatException for a user_type that is not a number;
        // non-drivers hide the truck attribute line.
        if (!isDriver) {
            holder.tvCarAttrs.setVisibility(View.GONE);
        } else {
            holder.tvCarAttrs.setVisibility(View.VISIBLE);
        }
        // Drivers get the first two characters of the plate on a blue label, so the plate needs at
        // least two characters; other users get the company type name on that type's colour.
        holder.tvCarnoPrefix.setText(isDriver ? quote.getCarnum().substring(0, 2) : quote.getCompany_type_name());
        holder.tvCarnoPrefix.setBackgroundColor(isDriver ? mContext.getResources().getColor(R.color
                .trcuk_item_blue) : mContext.getResources().getColor(CompanyTypeHelper.getCompanyTypeColor(quote.getCompany_type())));
        holder.tvCarno.setText(isDriver ? quote.getCarnum() : quote.getOrgname());
        holder.tvCarAttrs.setText(isDriver ? quote.getLength() + "米，" + quote
                .getCarriagetype_name() : "");
        holder.tvPrice.setText(quote.getPrice() + "元");
        String dealTime = quote.getDealtime();
        // The first five characters of the deal time are dropped; for a value shaped like
        // yyyy-MM-dd HH:mm, the text starts from the month.
        if (!TextUtils.isEmpty(dealTime)) {
            holder.tvDealtime.setText(dealTime.substring(5));
        } else {
            holder.tvDealtime.setText("");
        }
        if ("1".equals(quote.getIsWinBid())) {
            holder.ivStatus.setVisibility(View.VISIBLE);
        } else {
            holder.ivStatus.setVisibility(View.GONE);
        }
        // Listeners are attached again on each call, so a reused row acts on its current quote.
        // The DIAL action opens the dialer with the number filled in without placing the call.
        holder.tvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = quote.getPhone();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.show(mContext, "报价人未留下联系方式！");
                } else {
                    Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
                    phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(phoneIntent);
                }
            }
        });
        holder.tvBid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                chooseBid(quote);
            }
        });
        return convertView;
    }

    /**
     * Marks this quote as the winner on the server. Only response code 0 changes anything; other
     * codes and network errors are shown to the user.
     */
    private void chooseBid(final QuoteInfo quote) {

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    int code = obj.getInt("code");
                    if (code == 0) {
                        // The in-memory quote is marked as winner even if the database save fails,
                        // and the finally block still sets the result and hides the pick buttons.
                        quote.setIsWinBid("1");
                        try {
                            DbHelper.getDbUtils((short) 1).saveOrUpdate(quote);
                        } catch (DbException e) {
                            e.printStackTrace();
                        } finally {
                            // The hosting activity will return RESULT_OK with isRefresh set to its
                            // caller when it finishes.
                            Intent intent = new Intent();
                            intent.putExtra("isRefresh", true);
                            mContext.setResult(Activity.RESULT_OK, intent);
                            // Clearing bidflag hides every pick button on the redraw, so only one
                            // quote can be picked through this adapter.
                            bidflag = false;
                            notifyDataSetChanged();
                        }

                    } else {
                        ToastUtils.show(mContext, obj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(mContext, R.string.error_net_failed);
                error.printStackTrace();
            }
        };

        Map<String, String> params = new HashMap<>();
        // The bid id comes from the static field on BidHistoryActivity; the quote id comes from
        // this row.
        params.put("exchange_id", BidHistoryActivity.bidId);
        params.put("operatin_id", quote.getId());
        RequestUtils.createRequest(mContext, Urls.getMopHostUrl(), "hyr.mobile.exchangeMarkWinBid", false,
                params, true, responseListener, errorListener);
    }

    /**
     * Child views cached for one recycled row.
     */
    class ViewHolder {
        TextView tvCarnoPrefix;
        TextView tvCarno;
        TextView tvCarAttrs;
        TextView tvPrice;
        TextView tvDealtime;
        TextView tvBid;
        TextView tvCall;
        ImageView ivCall;
        ImageView ivStatus;
        LinearLayout llLayout;
    }

}
