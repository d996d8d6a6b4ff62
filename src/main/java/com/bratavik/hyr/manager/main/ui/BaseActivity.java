/*
 * Base activity that shows a one-time guide dialog per screen. setGuideLayout asks GuideHelper
 * whether the given class name was already guided. If not, it inflates the guide layout chosen by
 * position into a dialog styled GuideDialog. Dismissing through the OK image or by cancelling
 * records the name as guided, so later calls with the same name show nothing.
 */
package com.bratavik.hyr.manager.main.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.GuideHelper;
import com.bratavik.hyr.manager.main.listener.OnGuideListener;

/**
 * Activity 基类，添加自定义的方法
 * 
 */
public class BaseActivity extends FragmentActivity implements OnGuideListener {

    /**
     * Guide layouts indexed by the position argument of setGuideLayout; valid positions are 0 to
     * 3, and any other value throws ArrayIndexOutOfBoundsException.
     */
    private int[] resource = {R.layout.guide_bid, R.layout.guide_contact, R.layout.guide_truck,
            R.layout.guide_task};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setGuideLayout(final String className, int position) {
        // className is the key stored in GuideHelper, so each distinct name gets its guide once.
        if (!GuideHelper.activityIsGuided(this, className)) {
            final Dialog dialog = new Dialog(BaseActivity.this, R.style.GuideDialog);
            View v = LayoutInflater.from(BaseActivity.this).inflate(resource[position], null);
            ImageView iv = (ImageView) v.findViewById(R.id.iv_ok);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 保存为已引导状态
                    GuideHelper.setIsGuided(getApplicationContext(), className);
                    dialog.dismiss();
                }
            });
            dialog.setContentView(v);
            // A back press or other cancel also marks the guide as seen, so it does not return
            // after being cancelled.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // 保存为已引导状态
                    GuideHelper.setIsGuided(getApplicationContext(), className);
                    dialog.dismiss();
                }
            });
            WindowManager.LayoutParams lay = dialog.getWindow().getAttributes();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Rect rect = new Rect();
            View view = getWindow().getDecorView();
            // 获取整个window的显示区域
            view.getWindowVisibleDisplayFrame(rect);

            // Width and height are taken from the display metrics, i.e. the full screen size in
            // pixels.
            lay.height = dm.heightPixels;
            lay.width = dm.widthPixels;

            dialog.show();
        }
    }
}
