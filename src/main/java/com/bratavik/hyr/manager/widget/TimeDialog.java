/*
 * Shows a date-time picker in an untitled dialog, preset from TimeUtils.getTime, and on confirm
 * passes the picker's text to a TimeListiner and closes. createDialog builds and returns a second
 * TimeDialog that holds the layout, while the picker and the listener stay on the instance
 * createDialog was called on, and the confirm handler reads both from there.
 */
package com.bratavik.hyr.manager.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.widget.time.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeDialog extends Dialog {

    private DateTime date_time_picker;
    private TimeListiner timeListener;
    private Context mContext;
    /**
     * A date-only pattern, and DateFormat.parse ignores any text after the match, so a time of day
     * in the parsed string is dropped and the calendar lands at midnight.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


    public TimeDialog(Context context,TimeListiner timeListener) {
        super(context);
        mContext=context;
        this.timeListener=timeListener;
    }

    /**
     * Callers should show the returned dialog, not this one; this instance only keeps the picker
     * and listener that the returned dialog's confirm button uses.
     */
    public TimeDialog createDialog() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        final TimeDialog dialog = new TimeDialog(mContext,timeListener);
        View layout = inflater.inflate(R.layout.activity_time_dialog, null);
        // This must come before addContentView, because window features cannot be requested once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        date_time_picker = (DateTime) layout.findViewById(R.id.date_time_picker);
        String time = TimeUtils.getTime();
        Calendar calendar = Calendar.getInstance();
        try {
            // If parsing fails, the calendar keeps the current instant from Calendar.getInstance.
            calendar.setTime(dateFormat.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        date_time_picker.init(calendar, 3);
        TextView tvConfirm = (TextView) layout.findViewById(R.id.tv_confirm);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String time = date_time_picker.getDateTime();
                // Reads the outer instance's field when tapped, so a setTimeListener call made
                // after createDialog still takes effect.
                timeListener.setTime(time);
                Intent mIntent = new Intent();
                mIntent.putExtra("result", time);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public interface TimeListiner {
        void setTime(String time);
    }

    public void setTimeListener(TimeListiner mTimeListener){
        timeListener=mTimeListener;
    }


}
