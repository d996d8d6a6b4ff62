/*
 * Renders a list of bid exchanges, showing sponsor, route, truck and cargo details, a status icon
 * and a live countdown for each row. Every getView call inflates a fresh row and, when the bid
 * still has time left, starts a CountDownTimer that rewrites the countdown text. Each timer is
 * stored both in the row's holder and in the adapter-wide mTimers list, and refresh cancels every
 * recorded timer before swapping the data and redrawing. Countdowns above ten minutes tick once
 * per minute and hand off to a per-second timer once they drop under ten minutes.
 */
package com.bratavik.hyr.manager.bid.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.view.BadgeView;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.bid.entity.Exchange;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;

import java.util.ArrayList;
import java.util.List;

public class BidListAdapter extends BaseAdapter {
    private Context mContext;
    private Resources mResource;
    private List<Exchange> mList;
    private LayoutInflater mInflater;
    /**
     * Every timer started by getView, including per-second timers started from inside minute
     * timers; refresh cancels them all.
     */
    private List<CountDownTimer> mTimers;

    public BidListAdapter(Context context, List<Exchange> list) {
        mTimers = new ArrayList<CountDownTimer>();
        mContext = context;
        mResource = context.getResources();
        mList = list;
        mInflater = LayoutInflater.from(context);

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
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Exchange exchange = mList.get(position);
        // A row handed back for reuse is discarded, so its countdown stops with it.
        if (convertView != null && ((ViewHolder) convertView.getTag()).timer != null) {
            ((ViewHolder) convertView.getTag()).timer.cancel();
        }
        // A new row is inflated on every call rather than reusing convertView, so each row gets
        // its own holder and its own BadgeView attached to the sponsor-type label.
        ViewHolder holder = new ViewHolder();
        convertView = mInflater.inflate(R.layout.item_bid, null);

        holder.ivSponsorType = (ImageView) convertView.findViewById(R.id.iv_bid_sponsor_type);
        holder.tvSponsorType = (TextView) convertView.findViewById(R.id.tv_bid_sponsor_type);
        holder.bvCounter = new BadgeView(mContext, holder.tvSponsorType);
        holder.tvSponsor = (TextView) convertView.findViewById(R.id.tv_bid_sponsor);
        holder.tvFromCity = (TextView) convertView.findViewById(R.id.tv_bid_from_city);
        holder.tvToCity = (TextView) convertView.findViewById(R.id.tv_bid_to_city);
        holder.tvTrunk = (TextView) convertView.findViewById(R.id.tv_bid_trunk_required);
        holder.tvCargo = (TextView) convertView.findViewById(R.id.tv_bid_cargo);
        holder.tvCountdown = (TextView) convertView.findViewById(R.id.tv_bid_countdown);
        holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_status);

        convertView.setTag(holder);
        //显示
        holder.ivSponsorType.setImageResource(CompanyTypeHelper.getCompanyTypeColor(exchange.getCompany_type()));

        holder.tvSponsorType.setText(exchange.getCompany_type_name());
        // The operation-count badge appears only for exchanges of type 1 with a count above zero;
        // e.g. type 1 with count 3 shows "3" at the top right, while any other type or a count of
        // 0 hides it.
        if (exchange.getType() == 1) {
            int operationCount = exchange.getOperatin_count();
            if (operationCount > 0) {
                holder.bvCounter.setBackgroundResource(R.drawable.ic_counter);
                holder.bvCounter.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                holder.bvCounter.setGravity(Gravity.CENTER);
                holder.bvCounter.setBadgeMargin(0);
                holder.bvCounter.setText(String.valueOf(operationCount));
                holder.bvCounter.show();
            } else {
                holder.bvCounter.hide();
            }
        } else {
            holder.bvCounter.hide();
        }

        // Final copy so the anonymous timer callbacks can reach this row's views and set its timer
        // field.
        final ViewHolder holderClone = holder;

        // Bids published by others ("0"): any remaining time shows in progress; status 5 shows won
        // or not won from isWinBid; statuses 0 and 6 both show ended. If no case matches, no icon
        // is set on this fresh row.
        if ("0".equals(exchange.getIsPublishBySelf())) {
            if (exchange.getRemaining_seconds() > 0) {
                holder.ivStatus.setBackgroundResource(R.drawable.jingxing);
            } else if (exchange.getStatus() == 5) {
                if ("1".equals(exchange.getIsWinBid())) {
                    holder.ivStatus.setBackgroundResource(R.drawable.zhongbiao);

                } else if ("0".equals(exchange.getIsWinBid())) {
                    holder.ivStatus.setBackgroundResource(R.drawable.weizhong);
                }
            } else if (exchange.getStatus() == 0){
                holder.ivStatus.setBackgroundResource(R.drawable.jieshu);
            } else if (exchange.getStatus() == 6){
                holder.ivStatus.setBackgroundResource(R.drawable.jieshu);
            }
        } else if ("1".equals(exchange.getIsPublishBySelf())) {
            if (exchange.getRemaining_seconds() > 0) {
                holder.ivStatus.setBackgroundResource(R.drawable.jingxing);
            } else if (exchange.getStatus() == 5) {
                if (exchange.getOperatin_count() > 0){
                    if (TextUtils.isEmpty(exchange.getWinBidOperatinId())) {
                        holder.ivStatus.setBackgroundResource(R.drawable.jieshu);
                    }else{
                        holder.ivStatus.setBackgroundResource(R.drawable.zhongbiao);
                    }
                } else {
                    holder.ivStatus.setBackgroundResource(R.drawable.liubiao);
                }
            } else if (exchange.getStatus() == 6){
                holder.ivStatus.setBackgroundResource(R.drawable.liubiao);
            }else if (exchange.getStatus() == 0){
                holder.ivStatus.setBackgroundResource(R.drawable.jieshu);
            }
        }

        holder.tvSponsor.setText(exchange.getOrgname());
        holder.tvFromCity.setText(exchange.getFromcity_name());
        holder.tvToCity.setText(exchange.getTocity_name());
        // Multi-truck bids show a fixed label in place of the length in metres; the separator and
        // the carriage type name follow in both cases.
        holder.tvTrunk.setText((exchange.getIsmulti() == 1 ? "多车" : exchange.getLength() + mResource.getString(
                R.string.unit_meter)) + mResource.getString(R.string.bid_separator_comma) + exchange
                .getCarriagetype_name
                        ());
        holder.tvCargo.setText(exchange.getWeight() + mResource.getString(R.string.unit_ton) + mResource.getString(R
                .string
                .bid_separator_comma) + exchange.getVolume() + mResource.getString(R.string.unit_cube_symbol));
        // Remaining seconds converted to milliseconds; e.g. 725 seconds gives 725000 ms.
        long countdown = exchange.getRemaining_seconds() * 1000;
        //竞拍已经结束
        if (countdown <= 0 || exchange.getStatus() == 5) {
            holder.tvCountdown.setText(mResource.getString(R.string.bid_closed));
        }
        //竞拍进行中，倒计时
        else {
            CountDownTimer countDownTimer;
            //分钟级
            if (countdown > 10 * 60 * 1000) {
                holderClone.tvCountdown.setTextColor(mContext.getResources().getColor(R.color.gray));
                holder.tvCountdown.setText(getTickStr(countdown, 1));
                countDownTimer = new CountDownTimer(countdown, 1000 * 60) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        holderClone.tvCountdown.setText(getTickStr(millisUntilFinished, 1));
                        // Once a minute tick falls under ten minutes, the minute timer stops
                        // itself and a one-second timer takes over from the exact remaining time.
                        // That timer uses the pressed text colour and the minutes-plus-seconds
                        // format, and it replaces the holder's timer and joins mTimers so it can
                        // be cancelled later.
                        if (millisUntilFinished < 10 * 60 * 1000) {
                            this.cancel();

                            holderClone.tvCountdown.setTextColor(mContext.getResources().getColor(R.color
                                    .text_color_pressed));
                            holderClone.tvCountdown.setText(getTickStr(millisUntilFinished, 2));
                            CountDownTimer countDownTimer1 = new CountDownTimer
                                    (millisUntilFinished, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished1) {
                                    holderClone.tvCountdown.setText(getTickStr(millisUntilFinished1, 2));
                                }

                                @Override
                                public void onFinish() {
                                    holderClone.tvCountdown.setText(mResource.getString(R.string.bid_closed));
                                    holderClone.tvCountdown.setTextColor(mContext.getResources().getColor(R.color
                                            .gray));
                                }
                            };
                            countDownTimer1.start();
                            mTimers.add(countDownTimer1);
                            holderClone.timer = countDownTimer1;
                        }
                    }

                    // Unlike the per-second finish handlers, this one leaves the colour unchanged,
                    // and the colour is still gray on this path.
                    @Override
                    public void onFinish() {
                        holderClone.tvCountdown.setText(mResource.getString(R.string.bid_closed));
                    }
                };
            }
            //秒级
            else {
                // At ten minutes or less, the countdown starts directly at one-second resolution
                // in the pressed colour, turning gray with the closed text when it ends.
                holderClone.tvCountdown.setTextColor(mContext.getResources().getColor(R.color
                        .text_color_pressed));
                holderClone.tvCountdown.setText(getTickStr(countdown, 2));
                countDownTimer = new CountDownTimer(countdown, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        holderClone.tvCountdown.setText(getTickStr(millisUntilFinished, 2));
                    }

                    @Override
                    public void onFinish() {
                        holderClone.tvCountdown.setTextColor(mContext.getResources()
                                .getColor(R.color
                                        .gray));
                        holderClone.tvCountdown.setText(mResource.getString(R.string.bid_closed));
                    }
                };
            }
            // Recorded in mTimers for refresh, and in the holder so that a later getView receiving
            // this row as convertView can cancel it.
            countDownTimer.start();
            mTimers.add(countDownTimer);
            holder.timer = countDownTimer;
        }
        return convertView;
    }

    /**
     * Mode 1 gives whole minutes only; any other mode adds the remaining seconds. E.g. for 125000
     * ms, mode 1 yields 2 minutes and mode 2 yields 2 minutes 5 seconds, each followed by the
     * countdown suffix.
     */
    private String getTickStr(long millisUntilFinished, int mode) {
        String leftStr;

        if (mode == 1) {
            leftStr = millisUntilFinished / (1000 * 60) + mResource.getString
                    (R.string.unit_minite)
                    + mResource.getString(R.string.timer_countdown_suffix);
        } else {
            leftStr = millisUntilFinished / (1000 * 60) + mResource.getString
                    (R.string
                            .unit_minite) + (millisUntilFinished / 1000) % 60 + mResource
                    .getString(R.string.unit_second)
                    + mResource.getString(R.string.timer_countdown_suffix);
        }

        return leftStr;
    }

    /**
     * Cancels every timer recorded so far before redrawing with the new list, so old countdowns
     * stop writing into rows; fresh timers are created as getView runs again.
     */
    public void refresh(List<Exchange> list) {
        mList = list;
        for (CountDownTimer timer : mTimers) {
            timer.cancel();
        }
        notifyDataSetChanged();
    }

    /**
     * Per-row view references plus the countdown currently driving tvCountdown, so that a later
     * getView can cancel it.
     */
    class ViewHolder {
        CountDownTimer timer;
        ImageView ivSponsorType;
        ImageView ivStatus;
        TextView tvSponsorType;
        BadgeView bvCounter;
        TextView tvSponsor;
        TextView tvFromCity;
        TextView tvToCity;
        TextView tvTrunk;
        TextView tvCargo;
        TextView tvCountdown;
    }
}
