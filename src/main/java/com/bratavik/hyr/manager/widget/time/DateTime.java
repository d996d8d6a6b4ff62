/*
 * A vertical pair of a spinner-style date picker and a 24-hour time picker. init sets both from a
 * Calendar and stores the mode bits, which decide which picker is visible. getDateTime formats the
 * pickers back into fixed-width text, returning the date part, the time part, or both according to
 * the same bits.
 */
package com.bratavik.hyr.manager.widget.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间选择，mode为MODE_DATE、MODE_TIME之和，结果为定长文本 yyyy-MM-dd HH:mm
 */
public class DateTime extends LinearLayout {
    public static final int MODE_DATE = 1;
    public static final int MODE_TIME = 2;

    private final DatePicker mDate;
    private final TimePicker mTime;
    /**
     * Both bits are set until init runs, so calling getDateTime first returns date and time.
     */
    private int mMode = MODE_DATE + MODE_TIME;

    public DateTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mDate = new DatePicker(context);
        // Hiding the calendar view leaves only the spinners in the layout.
        mDate.setCalendarViewShown(false);
        addView(mDate);
        mTime = new TimePicker(context);
        mTime.setIs24HourView(true);
        addView(mTime);
    }

    public void init(Calendar calendar, int mode) {
        mMode = mode;
        // The month goes in zero-based, as Calendar holds it; getDateTime adds one back. A null
        // listener means picker changes are only read when getDateTime is called.
        mDate.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        mTime.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTime.setCurrentMinute(calendar.get(Calendar.MINUTE));
        // Only bit 1 controls the date picker and only bit 2 the time picker; mode 3 shows both.
        mDate.setVisibility((mode & MODE_DATE) != 0 ? View.VISIBLE : View.GONE);
        mTime.setVisibility((mode & MODE_TIME) != 0 ? View.VISIBLE : View.GONE);
    }

    public String getDateTime() {
        // Locale.US keeps the digits ASCII whatever the device locale is. The zero-based month
        // gets one added, so index 0 prints as 01.
        String date = String.format(Locale.US, "%04d-%02d-%02d", mDate.getYear(), mDate.getMonth() + 1,
                mDate.getDayOfMonth());
        String time = String.format(Locale.US, "%02d:%02d", mTime.getCurrentHour(), mTime.getCurrentMinute());
        if ((mMode & MODE_TIME) == 0) {
            return date;
        }
        // Mode 1 gives the date only, mode 2 the time only, and mode 3 the date, a space and the
        // time. Mode 0 has no time bit, so it also gives the date, even though init hides both
        // pickers.
        return (mMode & MODE_DATE) == 0 ? time : date + " " + time;
    }
}
