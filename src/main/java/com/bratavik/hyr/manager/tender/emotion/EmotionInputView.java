/*
 * Combines an EmotionEditText, a confirm button and a paged grid of emotions into one input bar.
 * The constructor inflates the layout and wires this view as the listener for clicks, icon taps
 * and grid item taps. It also caps pasting at 100 characters, initialises EmotionHelper and builds
 * one GridView page per emotion page. The emotion panel's visibility is the state the other
 * methods share: the icon toggles it, tapping the text field or setting focus hides it, and
 * onBackPressed closes it before letting the caller act.
 */
package com.bratavik.hyr.manager.tender.emotion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class EmotionInputView extends FrameLayout implements View.OnClickListener,
		EmotionEditText.OnIconClickListener, AdapterView.OnItemClickListener {

	private IndicatorViewPager mEmotionPager;
	private EmotionEditText mEmotionEdit;
	private Button mConfirm;
	
	private OnConfirmClickListener mOnConfirmClickListener;

	
	public EmotionInputView(Context context) {
		this(context, null);
	}
	
	public EmotionInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflate(context, R.layout.layout_emotion_input, this);
		
		mEmotionEdit = (EmotionEditText) findViewById(R.id.emotion_edit);
		mConfirm = (Button) findViewById(R.id.confirm);
		mEmotionPager = (IndicatorViewPager) findViewById(R.id.emotion_paper);
		
		mConfirm.setOnClickListener(this);
		mEmotionEdit.setOnClickListener(this);
		mEmotionEdit.setOnIconClickListener(this);
		// This limit feeds EmotionEditText's paste check.
		mEmotionEdit.setMaxLength(100);

		// Runs before initEmotionPager, which reads the page count and each page's emotions from
		// the helper.
		EmotionHelper.newInstance().init(context);

		initEmotionPager();
	}
	
	private void initEmotionPager() {
		List<View> pages = new ArrayList<View>();

        int size = EmotionHelper.newInstance().getPageCount();

		for (int i = 0; i < size; i++) {
			// Each page is a new GridView with its own adapter over that page's emotions, and all
			// pages share this view as their item click listener.
			GridView pageGrid = (GridView) inflate(getContext(), R.layout.fragment_emotion, null);

			List<Emotion> emotions = EmotionHelper.newInstance().getPageEmotions(i);

            EmotionAdapter emotionAdapter = new EmotionAdapter(getContext(), emotions);

			pageGrid.setAdapter(emotionAdapter);
			pageGrid.setOnItemClickListener(this);
		
			pages.add(pageGrid);
		}

        EmotionPagerAdapter emotionAdapter = new EmotionPagerAdapter(pages);
		
		mEmotionPager.setAdapter(emotionAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The emotion is read through the adapter of whichever grid was tapped, so one listener
		// serves every page.
		Emotion emotion = (Emotion) parent.getItemAtPosition(position);
        EmotionHelper.newInstance().appendEmotion(mEmotionEdit, emotion);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.emotion_edit:
			hideInput();
			break;
		case R.id.confirm:
			if (mOnConfirmClickListener != null) {
				// The text is sent as a plain String, so any spans on it are not passed on.
				String content = mEmotionEdit.getText().toString();
				mOnConfirmClickListener.onConfirm(content);
			}
			break;
		}
	}
	
	public boolean isInputActive() {
		return mEmotionPager.getVisibility() == View.VISIBLE;
	}
	
	public void hideInput() {
		mEmotionPager.setVisibility(View.GONE);
	}
	
	public void showInput() {
		mEmotionPager.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears the text, sets the hint and hides both the panel and the soft keyboard. setFocus
	 * differs by requesting focus and showing the keyboard.
	 */
	public void resetFocus(CharSequence hint) {
		hideInput();
		mEmotionEdit.setHint(hint);
		mEmotionEdit.setText("");
		DisplayUtil.hideSoftInput(getContext());
	}
	
	public void resetFocus(int stringId) {
		resetFocus(getContext().getResources().getText(stringId));
	}
	
	public void setFocus(CharSequence hint) {
		mEmotionEdit.setText("");
		mEmotionEdit.setHint(hint);
		mEmotionEdit.requestFocus();
		hideInput();
		DisplayUtil.showSoftInput(getContext(), mEmotionEdit);
	}

	public void setFocus(int stringId) {
		setFocus(getContext().getResources().getText(stringId));
	}
	
	/**
	 * Returns false when it used the press to close the panel. Returns true when the panel was
	 * already hidden and the caller should handle back itself.
	 */
	public boolean onBackPressed() {
		if (isInputActive()) {
			hideInput();
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void onIconClick() {
		// The keyboard is hidden in both cases, so opening the panel replaces the keyboard and a
		// second tap leaves neither one shown.
		DisplayUtil.hideSoftInput(getContext());
		if (isInputActive()) {
			hideInput();
		} else {
			showInput();
		}
	}
	
	public static interface OnConfirmClickListener {
		public void onConfirm(String content);
	}
	
	public void setOnConfirmClickListener(OnConfirmClickListener listener) {
		mOnConfirmClickListener = listener;
	}

}
