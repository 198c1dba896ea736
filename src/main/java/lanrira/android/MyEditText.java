/*
 * EditText that shows a right-hand drawable only while it has focus and contains text, and clears
 * its text when the user taps that drawable while the field is focused. The focus listener and the
 * text listener show or hide the drawable. The overridden setCompoundDrawables keeps the last
 * non-null right drawable in dRight, so the drawable can be shown again after being hidden.
 * isPassword is read from the XML attribute in the attribute constructors.
 */
package lanrira.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class MyEditText extends EditText {

	/**
	 * Last non-null right drawable passed to setCompoundDrawables; while it is null, no clear icon
	 * is ever shown and taps are never treated as clearing.
	 */
	private Drawable dRight;
	private Rect rBounds;

	private final String TAG = "MyEditText";

	/**
	 * Mirrors the focus state; the text watcher checks it to choose between showing and hiding the
	 * drawable.
	 */
	private boolean focusable = false;

	boolean isPassword = false;

	public MyEditText(Context context) {
		super(context);
		isPassword = false;
		initEditText();
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.MyEditText, 0, 0);
		// False when the attribute is absent.
		isPassword = typedArray.getBoolean(R.styleable.MyEditText_isPassword,
				false);
		typedArray.recycle();

		initEditText();

	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.MyEditText, 0, 0);
		isPassword = typedArray.getBoolean(R.styleable.MyEditText_isPassword,
				false);
		typedArray.recycle();

		initEditText();
	}

	private void initEditText() {

		// Hides all drawables at first; a right drawable already saved in dRight is kept, because
		// null right arguments are not stored.
		setCompoundDrawables(null, null, null, null);

		this.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					focusable = false;
					setCompoundDrawables(null, null, null, null);
				} else {
					focusable = true;
					setEditTextDrawable();
				}

			}
		});

		this.addTextChangedListener(new TextWatcher() {
			// 用户输入框内容改变的时候执行
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (focusable) {
					setEditTextDrawable();
				} else {
					MyEditText.this.setCompoundDrawables(null, null, null, null);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void setEditTextDrawable() {
		// Empty text hides the icon, since there is nothing to clear.
		if (this.getText().toString().length() == 0) {
			setCompoundDrawables(null, null, null, null);
		} else {
			if (dRight != null) {
				setCompoundDrawables(null, null, dRight, null);
			}

		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		Log.d(TAG, "the finalize...");
		dRight = null;
		rBounds = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Log.d(TAG, "the touch x:"+event.getX()+"; the edit right:"+this.getRight()+"the width:"+this.getWidth());
		if (dRight != null) {

			// Only the finger-up event is tested, so each tap clears the text once.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				rBounds = dRight.getBounds();

				// Touch x is measured from the view's left edge. With a width of 300 and a
				// drawable 48 wide, any x above 252 counts as a tap on the icon.
				int i = (int) (event.getX());

				Log.d(TAG, "the drawable width:"+rBounds.width()+"the touch int x:"+i);
				// a tap on the right drawable clears the text
				if (i > this.getWidth() - rBounds.width()) {
					
					// An unfocused field keeps its text, and the event goes on to the default
					// handler.
					if (this.isFocused()) {
						Log.d(TAG, "the drawalbe width:"+rBounds.width());
						// Clearing the text triggers onTextChanged, which hides the icon because
						// the text is now empty.
						setText("");
					}else {
						
						Log.d(TAG, "the focusable is false!!!");
						
						return super.onTouchEvent(event);
						
					}
				}
			}

		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top,
			Drawable right, Drawable bottom) {

		// A null right argument still hides the icon through super, but the saved drawable is kept
		// for later reuse.
		if (right != null) {
			dRight = right;
		}

		super.setCompoundDrawables(left, top, right, bottom);
	}
}
