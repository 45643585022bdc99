package gcd.bint.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import gcd.bint.R;
import gcd.bint.util.Fonts;

import java.util.Random;

import timber.log.Timber;

/**
 * Edit text that reports keyboard show/hide through KeyboardListener and can set a maximum length.
 */
@SuppressLint("AppCompatCustomView") public class AppKeyboardEditText extends AppCompatEditText {
	private final Random random = new Random();

	KeyboardListener mKeyboardListener;

	public AppKeyboardEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	public AppKeyboardEditText(Context context) { this(context, null); }

	public AppKeyboardEditText(@NonNull Context context, @Nullable AttributeSet attrs) { this(context, attrs, R.attr.editTextStyle); }

	/**
	 * Reports every focus change: true when focus is gained, false when it is lost.
	 */
	@Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		if (mKeyboardListener != null)
			mKeyboardListener.onStateChanged(this, focused);
	}

	/**
	 * Fires when Back is released, before the IME sees it.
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

		// Not consumed here, so the IME still handles the key.
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnKeyboardListener(KeyboardListener keyboardListener) { mKeyboardListener = keyboardListener; }

	/**
	 * Reads only attribute 0, a font name. Errors are logged, and the TypedArray is recycled in
	 * every case.
	 */
	private void init(@Nullable AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AppKeyboardEditText);
			try {
				String typeFace = a.getString(R.styleable.AppKeyboardEditText_appFont);
				if (typeFace != null) setTypeface(Fonts.get(getContext(), typeFace));
			} catch (Exception e) {
				Timber.e(e);
			} finally {
				a.recycle();
			}
		}
	}

	/**
	 * Keeps at most one LengthFilter. An existing one is swapped in place and the filters set
	 * again, otherwise one is appended after the current filters.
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
				// Only the first LengthFilter found is replaced. Later ones are left as they are.
				filters[i] = lengthFilter;
				setFilters(filters);
				return;
			}
		}

		// 如果有 Filter(s), 但是沒有 Max Length, 則進行複製與加入新的 Filter
		InputFilter[] newfilters = new InputFilter[filters.length + 1];
		// The existing filters keep their order. For example, with 2 filters a 3-slot array holds
		// the length filter at index 2.
		System.arraycopy(filters, 0, newfilters, 0, filters.length);
		newfilters[filters.length] = lengthFilter;

		// 更新到此 EditText
		setFilters(newfilters);
	}

	public interface KeyboardListener {
		void onStateChanged(AppKeyboardEditText view, boolean active);
	}
}
