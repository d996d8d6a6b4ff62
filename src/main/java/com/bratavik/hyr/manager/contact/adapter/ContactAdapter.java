/*
 * Shows the contact list of UserInfo entries and lets the user change a relation from the row
 * itself. getView binds each entry through a recycled ViewHolder. The relation status picks the
 * subheading, city, relation icon and agree/refuse buttons, and cooperating contacts also get an
 * unread badge. The favourite, agree and refuse clicks each send a DataSync request. On a JSON
 * reply with code 0 the entry is changed in memory, saved through DbHelper, and the list is
 * redrawn; any other code shows the server's message. Agree and refuse show the shared ProDialog
 * until the reply arrives.
 */
package com.bratavik.hyr.manager.contact.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.view.BadgeView;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.Constants;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.ToastUtils;
import com.bratavik.hyr.manager.contact.entity.UserInfo;
import com.bratavik.hyr.manager.widget.ProDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

/**
 * 联系人列表
 */
public class ContactAdapter extends BaseAdapter {

    private static final String TAG = "ContactAdapter";
    private Context mContext;
    private List<UserInfo> mContacts;
    /**
     * One progress dialog, built once with the committing text, shared by every row's agree and
     * refuse requests.
     */
    private ProDialog mProDialog;

    public ContactAdapter(Context context, List<UserInfo> contacts) {
        mContext = context;
        mContacts = contacts;
        mProDialog = new ProDialog(mContext, mContext.getString(R.string.committing));
    }

    /**
     * Swaps the backing list without redrawing; call notifyDataSetChanged afterwards for the new
     * entries to appear.
     */
    public void setList(List<UserInfo> contacts) {
        mContacts = contacts;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the click listeners created below can capture this row's entry.
        final UserInfo userInfo = mContacts.get(position);
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_contact, null);
            holder.tvSponsorType = (TextView) convertView.findViewById(R.id.tv_contact_sponsor_type);
            // The badge is created once per holder and anchored to the sponsor-type label, so
            // recycled rows reuse it and only its text and visibility change per bind.
            holder.bvCounter = new BadgeView(mContext, holder.tvSponsorType);
            holder.tvPlate = (TextView) convertView.findViewById(R.id.tv_plate);
            holder.ivRelation = (ImageView) convertView.findViewById(R.id.iv_relation);
            holder.llButtons = (LinearLayout) convertView.findViewById(R.id.ll_buttons);
            holder.btnRefuse = (Button) convertView.findViewById(R.id.btn_refuse);
            holder.btnAgree = (Button) convertView.findViewById(R.id.btn_agree);
            holder.tvCity = (TextView) convertView.findViewById(R.id.tv_city);
            holder.tvSubheading = (TextView) convertView.findViewById(R.id.tv_subheading);
            holder.ivCollect = (ImageView) convertView.findViewById(R.id.iv_collect);
            holder.ivAuth = (ImageView) convertView.findViewById(R.id.renzhengis);
            convertView.setTag(holder);
        }
        // Only entries whose isSelf is "0" are shown; any other entry keeps its row but hides the
        // contact layout inside it.
        if ("0".equals(userInfo.getIsSelf())) {
            convertView.findViewById(R.id.layout_contact_item).setVisibility(View.VISIBLE);

            String company_type = userInfo.getCompany_type();
            holder.tvSponsorType.setText(CompanyTypeHelper.getCompanyType(company_type));
            holder.tvSponsorType.setBackgroundResource(CompanyTypeHelper.getCompanyTypeResource(company_type));
            holder.tvPlate.setText(userInfo.getOrgname());

            holder.bvCounter.setBackgroundResource(R.drawable.ic_counter);
            holder.bvCounter.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            holder.bvCounter.setGravity(Gravity.CENTER);
            holder.bvCounter.setBadgeMargin(0);
            // The unread count shows only when it is non-null, not "0", and the relation is
            // cooperated. For example, unread "3" with status applying still hides the badge.
            if (userInfo.getUnreadmsgnum() != null && !"0".equals(userInfo.getUnreadmsgnum()) && Constants.RELATION_STATUS_COOPERATED.equals(userInfo.getStatus())) {
                holder.bvCounter.setText(userInfo.getUnreadmsgnum());
                holder.bvCounter.show();
            } else {
                holder.bvCounter.hide();
            }

            if ("1".equals(userInfo.getIsauth())) {
                holder.ivAuth.setVisibility(View.VISIBLE);
            } else {
                holder.ivAuth.setVisibility(View.GONE);
            }

            // Any value other than "0", null included, shows the filled favourite icon.
            if ("0".equals(userInfo.getIs_favourite())) {
                holder.ivCollect.setImageResource(R.drawable.com_list_collect_grey);
            } else {
                holder.ivCollect.setImageResource(R.drawable.com_list_collect);
            }

            // Each status sets every view it touches both ways, because the holder's views keep
            // whatever the previous row left; a status matching none of the four constants changes
            // none of them.
            if (Constants.RELATION_STATUS_NO_COOPERATION.equals(userInfo.getStatus())) {
                holder.tvSubheading.setText(userInfo.getSign());
                holder.llButtons.setVisibility(View.GONE);
                holder.tvCity.setVisibility(View.VISIBLE);
                holder.tvCity.setText(userInfo.getCity_name());
                holder.ivRelation.setVisibility(View.GONE);
            } else if (Constants.RELATION_STATUS_APPLYING.equals(userInfo.getStatus())) {
                holder.tvSubheading.setText(mContext.getString(R.string.waiting_for_agreement));
                holder.llButtons.setVisibility(View.VISIBLE);
                holder.btnRefuse.setVisibility(View.GONE);
                holder.btnAgree.setVisibility(View.GONE);
                holder.tvCity.setVisibility(View.GONE);
                holder.ivRelation.setVisibility(View.GONE);
            } else if (Constants.RELATION_STATUS_NEW_COOPERATION.equals(userInfo.getStatus())) {
                holder.tvSubheading.setText(userInfo.getMessage());
                holder.llButtons.setVisibility(View.VISIBLE);
                holder.btnRefuse.setVisibility(View.VISIBLE);
                holder.btnAgree.setVisibility(View.VISIBLE);
                holder.tvCity.setVisibility(View.GONE);
                holder.ivRelation.setVisibility(View.GONE);
            } else if (Constants.RELATION_STATUS_COOPERATED.equals(userInfo.getStatus())) {
                holder.tvSubheading.setText(userInfo.getSign());
                holder.llButtons.setVisibility(View.GONE);
                holder.tvCity.setVisibility(View.VISIBLE);
                holder.tvCity.setText(userInfo.getCity_name());
                holder.ivRelation.setVisibility(View.VISIBLE);
            }
            // Listeners are replaced on each bind because each anonymous class captures this
            // position's userInfo; without this, a recycled view would act on the row it showed
            // before.
            holder.ivCollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(mContext, "ContactGuessFollow");
                    // Toggles the flag: "0" becomes "1", and any other value, null included,
                    // becomes "0".
                    final String favourite;
                    if ("0".equals(userInfo.getIs_favourite())) {
                        favourite = "1";
                    } else {
                        favourite = "0";
                    }
                    // The target value is sent, and the local entry changes only after the server
                    // answers with code 0.
                    new DataSync(mContext).relationFavourite(userInfo.getOrgcode(), favourite, new DataSync.DataSyncListener() {
                        @Override
                        public void onResponse(Object response) {
                            Log.v(TAG, (String) response);
                            try {
                                JSONObject jsonObject = new JSONObject((String) response);
                                int code = jsonObject.getInt("code");
                                if (code == 0) {
                                    // Updating the shared entry, then saving and redrawing, makes
                                    // the icon and the stored copy agree with the server.
                                    userInfo.setIs_favourite(favourite);
                                    DbHelper.getDbUtils((short) 1).saveOrUpdate(userInfo);
                                    notifyDataSetChanged();
                                    if ("0".equals(favourite)) {
                                        ToastUtils.show(mContext, R.string.collect_cancle);
                                    } else if ("1".equals(favourite)) {
                                        ToastUtils.show(mContext, R.string.collect_sure);
                                    }
                                } else {
                                    Toast.makeText(mContext, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                // Reached when the reply is not JSON, lacks an int code, or any
                                // later step throws; the list is redrawn so the row shows the
                                // unchanged entry.
                                ToastUtils.show(mContext, R.string.data_formatting_error);
                                notifyDataSetChanged();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network error the entry keeps its current favourite value.
                            mProDialog.dismiss();
                            ToastUtils.show(mContext, R.string.tip_no_net);
                            error.printStackTrace();
                        }
                    });
                }
            });
            holder.btnAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(mContext, "ContactApprove");
                    // The dialog stays up until one of the callbacks below dismisses it.
                    mProDialog.show();
                    new DataSync(mContext).relationAgree(userInfo.getOrgcode(), new DataSync.DataSyncListener() {
                        @Override
                        public void onResponse(Object response) {
                            Log.v(TAG, (String) response);
                            // Dismissed before parsing so that a parse failure cannot leave it
                            // showing.
                            mProDialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject((String) response);
                                int code = jsonObject.getInt("code");
                                if (code == 0) {
                                    // Agreeing moves the entry to cooperated, so the next bind
                                    // hides the buttons, shows the city and relation icon, and
                                    // allows the unread badge.
                                    userInfo.setStatus(Constants.RELATION_STATUS_COOPERATED);
                                    DbHelper.getDbUtils((short) 1).saveOrUpdate(userInfo);
                                    notifyDataSetChanged();
                                } else {
                                    ToastUtils.show(mContext, jsonObject.getString("message"));
                                }
                            } catch (Exception e) {
                                ToastUtils.show(mContext, R.string.data_formatting_error);
                                notifyDataSetChanged();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mProDialog.dismiss();
                            ToastUtils.show(mContext, R.string.tip_no_net);
                            error.printStackTrace();
                        }
                    });
                }
            });
            holder.btnRefuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(mContext, "ContactReject");
                    mProDialog.show();
                    // Same flow as agree: the dialog, a request keyed by orgcode, and a status
                    // update only on code 0.
                    new DataSync(mContext).relationReject(userInfo.getOrgcode(), new DataSync.DataSyncListener() {
                        @Override
                        public void onResponse(Object response) {
                            Log.v(TAG, (String) response);
                            mProDialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject((String) response);
                                int code = jsonObject.getInt("code");
                                if (code == 0) {
                                    // Refusing moves the entry to no cooperation, so the next bind
                                    // shows its sign and city and hides the buttons and relation
                                    // icon.
                                    userInfo.setStatus(Constants.RELATION_STATUS_NO_COOPERATION);
                                    DbHelper.getDbUtils((short) 1).saveOrUpdate(userInfo);
                                    notifyDataSetChanged();
                                } else {
                                    ToastUtils.show(mContext, jsonObject.getString("message"));
                                }
                            } catch (Exception e) {
                                ToastUtils.show(mContext, R.string.data_formatting_error);
                                notifyDataSetChanged();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network error the entry keeps its status and the buttons stay
                            // available.
                            mProDialog.dismiss();
                            ToastUtils.show(mContext, R.string.tip_no_net);
                            error.printStackTrace();
                        }
                    });
                }
            });
        } else {
            convertView.findViewById(R.id.layout_contact_item).setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds the row's views so findViewById runs only when a row is first inflated; stored as the
     * view tag.
     */
    class ViewHolder {
        BadgeView bvCounter;
        ImageView ivCollect;
        TextView tvSponsorType, tvCity, tvPlate, tvSubheading;
        ImageView ivAuth, ivRelation;
        LinearLayout llButtons;
        Button btnRefuse, btnAgree;
    }
}
