package gcd.bint.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gcd.bint.R;
import gcd.bint.util.Fonts;

import java.util.Random;

import timber.log.Timber;

/**
 * Plain EditText variant that reports keyboard show/hide through KeyboardListener and supports
 * setMaxLength.
 */
@SuppressLint("AppCompatCustomView") public class AppOverlayEditText extends EditText {

	private Random random = new Random();

	KeyboardListener mKeyboardListener;

	public AppOverlayEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// The four-argument View constructor needs API 21 or higher. Every other constructor
		// funnels through here.
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs);
	}

	public AppOverlayEditText(Context context) { this(context, null); }

	public AppOverlayEditText(@NonNull Context context, @Nullable AttributeSet attrs) { this(context, attrs, R.attr.editTextStyle); }

	public AppOverlayEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) { this(context, attrs, defStyleAttr, 0); }

	/**
	 * Reports every focus change: true when focus is gained, false when it is lost.
	 */
	@Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		if (mKeyboardListener != null)
			mKeyboardListener.onStateChanged(this, focused);
	}

	/**
	 * Runs before the IME. Releasing Back reports false, once per press.
	 */
	@Override public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (mKeyboardListener != null)
				mKeyboardListener.onStateChanged(this, false);

			// Toggle focusability to drop the focus
			setFocusable(false);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnKeyboardListener(KeyboardListener keyboardListener) { mKeyboardListener = keyboardListener; }

	/**
	 * Attribute 0 optionally names a font. Exceptions are logged and the array is always recycled.
	 */
	private void init(@Nullable AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AppOverlayEditText);
			try {
				String typeFace = a.getString(R.styleable.AppOverlayEditText_appFont);
				if (typeFace != null) setTypeface(Fonts.get(getContext(), typeFace));
			} catch (Exception e) {
				Timber.e(e);
			} finally {
				a.recycle();
			}
		}
	}

	/**
	 * Ensures a single LengthFilter. An existing one is overwritten in place and the filters set
	 * again, otherwise it is appended.
	 */
	public void setMaxLength(int length) {
		// Filter length 進行 MaxLength 設定
		InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(length);

		// 取得目前的 Filter(s)
		InputFilter[] filters = getFilters();

		// 如果目前沒有任何 Filter
		if (filters == null) {
			// 新增 Filter 設定
			setFilters(new InputFilter[]{lengthFilter});
			return;
		}

		// 如果有 Filter(s), 則尋找 Max Length
		for (int i = 0, l = filters.length; i < l; i++) {
			if (filters[i] instanceof InputFilter.LengthFilter) {
				// Stops at the first LengthFilter. Any further ones remain active.
				filters[i] = lengthFilter;
				setFilters(filters);
				return;
			}
		}

		// 如果有 Filter(s), 但是沒有 Max Length, 則進行複製與加入新的 Filter
		InputFilter[] newfilters = new InputFilter[filters.length + 1];
		// Earlier filters keep their positions. For example, 1 existing filter gives a 2-slot
		// array with the length filter last.
		System.arraycopy(filters, 0, newfilters, 0, filters.length);
		newfilters[filters.length] = lengthFilter;

		// 更新到此 EditText
		setFilters(newfilters);
	}

	public interface KeyboardListener {
		void onStateChanged(AppOverlayEditText view, boolean active);
	}
}
