/*
 * Image view that consumes touch down and up events, reports them to its own up/down listener and
 * makes an up count as a click even when the view is not clickable.
 */
package gcd.bint.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

@SuppressLint("AppCompatCustomView") public class AppImageView extends AppCompatImageView {

	/**
	 * Separate from View's touch listener: setOnTouchListener below takes this class's nested
	 * interface, so it is an overload and the inherited setter still works.
	 */
	private OnTouchListener mOnTouchListener;

	public AppImageView(Context context) {
		this(context, null);
	}

	public AppImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AppImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override public boolean performClick() {
		super.performClick();
		// Returns true whether or not a click listener ran.
		return true;
	}

	/**
	 * Every down and up is consumed, so gestures keep being delivered to this view.
	 */
	@SuppressLint("RestrictedApi") @Override public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mOnTouchListener != null)
				mOnTouchListener.down();
			// Returning true on down is what makes the matching up reach this view.
			return true;

		case MotionEvent.ACTION_UP:
			// super already clicked a clickable view, one with a click listener.
			if (!isClickable()) performClick();
			if (mOnTouchListener != null)
				mOnTouchListener.up();
			return true;

		default:
			// Moves and cancels return false once super has handled them, so a cancel reaches
			// neither listener method.
			return false;
		}
	}

	public void setOnTouchListener(OnTouchListener mOnTouchListener) { this.mOnTouchListener = mOnTouchListener; }

	public interface OnTouchListener {
		void up();

		void down();
	}
}
