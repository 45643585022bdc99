/*
 * Edit text that takes its typeface from the appFont attribute and reports focus state to one
 * optional listener. onFocusChanged forwards every gain and loss, and onKeyPreIme reports false
 * when Back is released before the input method sees the key, then toggles focusability to drop
 * focus.
 */
package gcd.bint.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import gcd.bint.R;
import gcd.bint.util.Fonts;

import timber.log.Timber;

@SuppressLint("AppCompatCustomView") public class AppEditText extends AppCompatEditText {
	/**
	 * Null until setFocusChangeListener is called; while null, focus changes and Back presses are
	 * not reported.
	 */
	private FocusChangeListener mFocusChangeListener;

	public AppEditText(Context context) { this(context, null); }

	/**
	 * Two-argument inflation uses the theme's editTextStyle as the default style.
	 */
	public AppEditText(@NonNull Context context, AttributeSet attrs) { this(context, attrs, R.attr.editTextStyle); }

	public AppEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(@Nullable AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AppEditText);
			try {
				String typeFace = a.getString(R.styleable.AppEditText_appFont);
				// Font lookup failures are caught below and only logged.
				if (typeFace != null) setTypeface(Fonts.get(getContext(), typeFace));
			} catch (Exception e) {
				Timber.e(e);
			} finally {
				a.recycle();
			}
		}
	}

	public void setFocusChangeListener(FocusChangeListener focusChangeListener) { mFocusChangeListener = focusChangeListener; }

	/**
	 * Reports every focus change: true when focus is gained, false when it is lost (Back, in
	 * onKeyPreIme, reports false as well).
	 */
	@Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// The superclass runs first, so the listener sees the view already in its new focus state.
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// Callers can pass null to stop receiving reports.
		if (mFocusChangeListener != null)
			mFocusChangeListener.onStateChanged(this, focused);
	}

	@Override public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
		// Fires when Back is released, before the IME sees it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// Only the release of Back is reported, so one press gives one report from this
			// method.
			if (mFocusChangeListener != null)
				mFocusChangeListener.onStateChanged(this, false);

			// Toggle focusability to drop the focus
			setFocusable(false);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		// The event is not consumed here, so the input method still receives Back.
		return super.onKeyPreIme(keyCode, event);
	}

	public interface FocusChangeListener {
		void onStateChanged(AppEditText view, boolean active);
	}
}
