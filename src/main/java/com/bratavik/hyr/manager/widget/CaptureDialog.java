/*
 * Wraps a bitmap in a plain untitled dialog filled by a single ImageView; create returns the
 * dialog unshown.
 */
package com.bratavik.hyr.manager.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Window;
import android.widget.ImageView;

/**
 * 显示二维码名片
 */
public class CaptureDialog {
    private final Context mContext;

    public CaptureDialog(Context context) {
        mContext = context;
    }

    public Dialog create(Bitmap bitmap) {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView image = new ImageView(mContext);
        image.setImageBitmap(bitmap);
        dialog.setContentView(image);
        // Touching outside the image closes the dialog, since it has no button.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
