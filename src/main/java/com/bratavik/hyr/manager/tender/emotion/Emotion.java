/*
 * Pairs an emotion's text code with the drawable resource id shown in its place; both are fixed at
 * construction.
 */
package com.bratavik.hyr.manager.tender.emotion;

/**
 * 表情：文字代码（如[微笑]）和图片
 */
public class Emotion {
	private final String mCode;
	private final int mResId;

	public Emotion(String code, int resId) {
		mCode = code;
		mResId = resId;
	}

	public String getCode() {
		return mCode;
	}

	public int getResId() {
		return mResId;
	}
}
