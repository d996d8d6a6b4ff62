/*
 * Installs itself once as the process-wide uncaught-exception handler. It writes each crash's
 * timestamped stack trace to crash.txt, then hands the exception on to whatever handler was
 * installed before it.
 */
package com.bratavik.hyr.manager.common.crash;

import android.content.Context;

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.manager.main.util.common.SaveTxtUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常时把堆栈记入crash.txt，再交给系统默认处理
 */
public class HyrCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final HyrCrashHandler INSTANCE = new HyrCrashHandler();
    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static HyrCrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        // The identity check stops a second init from recording this instance as its own
        // predecessor, which would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        SaveTxtUtils.saveTxt(mContext, "crash.txt", TimeUtils.getTime() + "\n" + trace + "\n");
        // With no previous handler, the exception goes no further than the file.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
