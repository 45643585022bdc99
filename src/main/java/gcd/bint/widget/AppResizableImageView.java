/*
 * An image view whose width is fixed by the parent while its height is left open takes its height
 * from the drawable's aspect ratio instead of the usual measurement. Every other case measures as
 * a plain image view.
 */
package gcd.bint.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

@SuppressLint("AppCompatCustomView") public class AppResizableImageView extends AppCompatImageView {

	public AppResizableImageView(Context context) {
		this(context, null);
	}

	public AppResizableImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AppResizableImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * With a fixed width and a free height, the height follows the image's aspect ratio.
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// A zero or negative intrinsic size, such as the -1 a color drawable reports, falls back
		// to the default, which also avoids dividing by zero.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
				&& MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
				&& MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// For width 300 and a 200 by 100 drawable, the height is ceil(300 * 100 / 200) = 150;
			// rounding up keeps a fractional height from cutting off the image's last row.
			setMeasuredDimension(width, (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth()));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
