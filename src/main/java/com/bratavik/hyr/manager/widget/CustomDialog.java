/*
 * Thin builder over the platform AlertDialog.Builder that exposes only a message, two buttons and
 * a cancel listener; every setter forwards its arguments and returns this for chaining.
 */
package com.bratavik.hyr.manager.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认框，由Builder设置消息和按钮
 */
public class CustomDialog {

    public static class Builder {
        /**
         * All settings are stored here rather than in this class, so the last call to each setter
         * wins.
         */
        private final AlertDialog.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new AlertDialog.Builder(context);
        }

        public Builder setMessage(String message) {
            mBuilder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(text, listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mBuilder.setOnCancelListener(listener);
            return this;
        }

        /**
         * Each call builds a new, unshown dialog from the settings so far; the caller must call
         * show.
         */
        public Dialog create() {
            return mBuilder.create();
        }
    }
}
