/*
 * Watches the SMS store and, on each change, scans newly received messages newest first for one
 * whose text holds both configured keywords. A match is posted to the handler as a MessageItem
 * with what set to 5. The static MAX_ID holds the highest id already looked at, so each query only
 * returns inbox rows above it, and every instance shares it. A scan stops at the first keyword
 * match, at the row after the first normal message that did not match, or after at most twelve
 * rows.
 */
package com.bratavik.hyr.manager.service.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.bratavik.hyr.manager.R;

/**
 * 监听短信变化
 */
public class SMSObserver extends ContentObserver {
    public static final String TAG = SMSObserver.class.getSimpleName();
    /**
     * 查询短信时，间隔最大查询数
     */
    private static final int MAX_NUMS = 10;

    /**
     * 最大短信的ID,用于标记未查询时，最后一条短信的ID
     */
    private static int MAX_ID = 0;

    /**
     * 查询短信语句
     */
    private static final String SELECTION = "_id > %s and type = 1";

    /**
     * 查询字段
     */
    private final String[] PROJECTION = new String[]{"_id", "type", "address", "body", "date",
            "thread_id", "read", "protocol"};

    /**
     * id列号
     */
    private static final int COLUMN_INDEX_ID = 0;

    /**
     * 类型列号
     */
    private static final int COLUMN_INDEX_TYPE = 1;

    /**
     * 电话列号
     */
    private static final int COLUMN_INDEX_PHONE = 2;

    /**
     * 短信内容列号
     */
    private static final int COLUMN_INDEX_BODY = 3;

    /**
     * 短信协议列号
     */
    private static final int COLUMN_INDEX_PROTOCOL = 7;

    /**
     * context
     */
    private Context mContext;

    /**
     * 内容解析器
     */
    private ContentResolver mResolver;

    /**
     * Handler
     */
    private Handler mHandler;

    /**
     * 构造函数
     */
    public SMSObserver(Context context, ContentResolver cr, Handler handler) {
        // The handler makes onChange run on its thread and also receives the found message.
        super(handler);
        this.mContext = context;
        this.mResolver = cr;
        this.mHandler = handler;
    }

    /**
     * 当短信内容变化时，会调用
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Sorted newest first by date, so the first keyword match is the latest received message.
        Cursor cs = mResolver.query(MessageConstant.CONTENT_URI, PROJECTION,
                String.format(SELECTION, MAX_ID), null, "date DESC");
        int iter = 0;
        boolean isCommon = false;
        while (cs.moveToNext()) {
            int id = cs.getInt(COLUMN_INDEX_ID);
            int type = cs.getInt(COLUMN_INDEX_TYPE);
            String phone = cs.getString(COLUMN_INDEX_PHONE);
            String body = cs.getString(COLUMN_INDEX_BODY);
            int protocol = cs.getInt(COLUMN_INDEX_PROTOCOL);
            // A normal message on the previous row did not match, so this row's id becomes MAX_ID
            // and the scan ends.
            if (isCommon) {
                MAX_ID = id;
                break;
            }
            // 0 表示是正常短信
            if (protocol == 0 && body != null) {
                isCommon = true;
                MessageItem messageItem = new MessageItem();
                messageItem.setId(id);
                messageItem.setType(type);
                messageItem.setPhone(phone);
                messageItem.setBody(body);
                messageItem.setProtocol(protocol);
                // 短信中须同时包含验证码关键字和公司关键字
                if(body.contains(mContext.getString(R.string.sms_body_contain_authcode))
	            		&& body.contains(mContext.getString(R.string.sms_body_contain_company))){
	                Message message = new Message();
	                message.what = 5;
	                message.obj = messageItem;
	                mHandler.sendMessage(message);
	                // Returns on the first match, past which later changes look.
	                if (id > MAX_ID) {
	                    MAX_ID = id;
	                }
	                cs.close();
	                return;
                }
            } else if (id > MAX_ID) {
            		MAX_ID = id;
            }
            if (iter > MAX_NUMS) {
                break;
            }
            iter++;
        }
        cs.close();
    }
}
