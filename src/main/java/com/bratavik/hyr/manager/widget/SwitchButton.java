/*
 * Makes CompoundButton clickable so each tap toggles its checked state, which its background can
 * reflect.
 */
package com.bratavik.hyr.manager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮，点击切换选中状态，背景按状态显示
 */
public class SwitchButton extends CompoundButton {
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
