/*
 * Loads the emotion list once from two parallel resource arrays and serves it in pages of 20 for
 * the picker grids. appendEmotion inserts a code at the cursor with an image span over it.
 * transToEmotionImage spans every occurrence of every code in plain text, so the text still holds
 * the codes while images are shown. init has to run before the other methods, because mEmotions
 * stays empty and mContext null until then.
 */
package com.bratavik.hyr.manager.tender.emotion;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.bratavik.hyr.manager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情代码与图片的对应（数组emotion_codes与emotion_icons），把文字中的代码显示为图片。全局一个实例
 */
public class EmotionHelper {
	private static final int PAGE_SIZE = 20;
	/**
	 * Created eagerly; newInstance returns this same object on every call.
	 */
	private static final EmotionHelper INSTANCE = new EmotionHelper();

	private final List<Emotion> mEmotions = new ArrayList<Emotion>();
	private Context mContext;

	public static EmotionHelper newInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		// Later calls return at once, so the list loads only once; keeping the application context
		// avoids holding on to an activity.
		if (mContext != null) {
			return;
		}
		mContext = context.getApplicationContext();
		String[] codes = mContext.getResources().getStringArray(R.array.emotion_codes);
		TypedArray icons = mContext.getResources().obtainTypedArray(R.array.emotion_icons);
		for (int i = 0; i < codes.length; i++) {
			// Codes and icons are matched by index, and an icon entry that is not a resource gives
			// id 0.
			mEmotions.add(new Emotion(codes[i], icons.getResourceId(i, 0)));
		}
		icons.recycle();
	}

	public int getPageCount() {
		// Rounds up; for example 45 emotions give (45 + 19) / 20 = 3 pages, the last holding 5.
		return (mEmotions.size() + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	public List<Emotion> getPageEmotions(int page) {
		// Returns a view into mEmotions, not a copy; for 45 emotions, page 2 covers indexes 40 to
		// 44. A page at or beyond getPageCount makes subList throw.
		return mEmotions.subList(page * PAGE_SIZE, Math.min(mEmotions.size(), (page + 1) * PAGE_SIZE));
	}

	private ImageSpan span(Emotion emotion) {
		Drawable drawable = mContext.getResources().getDrawable(emotion.getResId());
		// ImageSpan needs bounds to draw, and the intrinsic size shows the image at its natural
		// size.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return new ImageSpan(drawable);
	}

	public void appendEmotion(EmotionEditText edit, Emotion emotion) {
		// The whole code counts toward the limit; for example a 4-character code added to 138
		// characters with a maximum of 140 is dropped without notice.
		if (edit.length() + emotion.getCode().length() <= edit.getMaxLength()) {
			SpannableString text = new SpannableString(emotion.getCode());
			// Exclusive boundaries keep text typed just before or after the code out of the span.
			text.setSpan(span(emotion), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			edit.getText().insert(edit.getSelectionStart(), text);
		}
	}

	public SpannableString transToEmotionImage(String content) {
		SpannableString text = new SpannableString(content);
		for (Emotion emotion : mEmotions) {
			// The search restarts one character after each hit, so every occurrence is found, and
			// each one gets its own span and drawable.
			for (int i = content.indexOf(emotion.getCode()); i >= 0; i = content.indexOf(emotion.getCode(), i + 1)) {
				text.setSpan(span(emotion), i, i + emotion.getCode().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return text;
	}
}
