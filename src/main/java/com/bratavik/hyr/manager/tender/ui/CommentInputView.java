/*
 * Comment entry bar: a text field and a confirm button inflated from layout_comment_input into
 * this FrameLayout. Pressing confirm passes the current text to the registered listener. The host
 * calls resetInput to clear the field and switch the hint between commenting and replying, and
 * uses showSoftInput and hideSoftInput to drive the keyboard.
 */
package com.bratavik.hyr.manager.tender.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.DisplayUtil;

public class CommentInputView extends FrameLayout implements View.OnClickListener {

	private EditText mCommentEdit;
	
	private Button mConfirm;
	
	private OnConfirmClickListener mOnConfirmClickListener;
	
	public CommentInputView(Context context) {
		this(context, null);
	}
	
	public CommentInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Passing this as the root attaches the inflated children directly, so the findViewById
		// calls below can find them.
		View.inflate(context, R.layout.layout_comment_input, this);
        
        mCommentEdit = (EditText)findViewById(R.id.comment_edit);
        mConfirm = (Button) findViewById(R.id.confirm);
		
		mConfirm.setOnClickListener(this);
	}
	
	public interface OnConfirmClickListener {
		public void onConfirm(String content);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			// With no listener set the click is ignored; the text is passed unchecked and may be
			// empty, so the listener must validate it.
			if (mOnConfirmClickListener != null) {
				String content = mCommentEdit.getText().toString();
				mOnConfirmClickListener.onConfirm(content);
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears the typed text while changing the hint, so a reply prompt never keeps a previous
	 * draft.
	 */
	public void resetInput(CharSequence hint) {
        mCommentEdit.setHint(hint);
        mCommentEdit.setText("");
	}
	
	public void resetInput(int resId) {
		resetInput(getContext().getResources().getText(resId));
	}
	
	public void hideSoftInput() {
		DisplayUtil.hideSoftInput(getContext(), mCommentEdit);
	}
	
	public void showSoftInput() {
		// Focus is requested first so the keyboard opens for this field.
		mCommentEdit.requestFocus();
		DisplayUtil.showSoftInput(getContext(), mCommentEdit);
	}
	
    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
    	mOnConfirmClickListener = listener;
    }

}
