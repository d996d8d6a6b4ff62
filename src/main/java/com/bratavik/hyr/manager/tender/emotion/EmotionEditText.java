/*
 * An EditText with a tappable icon at its right edge and a paste path that turns pasted text into
 * emotion images. onTouchEvent treats a finger lift inside the icon's horizontal span as an icon
 * click for the registered listener. onTextContextMenuItem replaces the system paste: it inserts
 * the clipboard text at the cursor after EmotionHelper converts it, limited by mMaxLen.
 */
package com.bratavik.hyr.manager.tender.emotion;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.bratavik.hyr.manager.R;

public class EmotionEditText extends EditText {

	/**
	 * Index 2 is the right drawable in left, top, right, bottom order. A default selector is used
	 * when the layout sets none.
	 */
	private Drawable mDrawable;
	private OnIconClickListener mOnIconClickListener;

	/**
	 * Checked by the paste path below. Typing is not limited by it in this class.
	 */
	private int mMaxLen = 4000;
	
	public EmotionEditText(Context context) {
		this(context, null);
	}
	
	public EmotionEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}
	
	public EmotionEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView() {
		mDrawable = getCompoundDrawables()[2];
		if (mDrawable == null) {
			mDrawable = getResources().getDrawable(R.drawable.selector_emotion_append);
		}
		mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDrawable != null) {
			if (mOnIconClickListener != null) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// For example, with width 300, right padding 10 and a drawable 40 wide, the
					// icon spans x 250 to 290. A lift at x 260 calls the listener and consumes the
					// event, while a lift at 240 goes to normal EditText handling.
					final int iconRight = getWidth() - getPaddingRight();
					final int iconLeft = iconRight - mDrawable.getIntrinsicWidth();
					if (event.getX() >= iconLeft && event.getX() <= iconRight) {
						mOnIconClickListener.onIconClick();
						return true;
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		if (id == android.R.id.paste) {
			final ClipboardManager clipboard = (ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
			final Editable editable = getText();
			final ClipData clip = clipboard.getPrimaryClip();
			String content = (clip != null && clip.getItemCount() > 0)
					? String.valueOf(clip.getItemAt(0).coerceToText(getContext())) : null;
			// A paste that would push the length past mMaxLen is dropped whole, not cut short:
			// with 95 characters and a limit of 100, pasting 6 does nothing. The method returns
			// true either way, so the system paste never runs.
			if (!TextUtils.isEmpty(content) && (editable.length() + content.length()) <= mMaxLen) {

				SpannableString spanString = EmotionHelper.newInstance().transToEmotionImage(content);

				// The text is inserted at the selection start, so a selected range is kept rather
				// than replaced.
				int index = getSelectionStart();
				editable.insert(index, spanString);
			}
			return true;
		} else {
			return super.onTextContextMenuItem(id);
		}
	}

	public void setMaxLength(int length) {
		mMaxLen = length;
	}
	
	public int getMaxLength() {
		return mMaxLen;
	}
	
	public void setOnIconClickListener(OnIconClickListener listener) {
		mOnIconClickListener = listener;
	}
	
	public static interface OnIconClickListener {
		public void onIconClick();
	}
	
}
