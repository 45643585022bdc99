/*
 * Button that applies a font named by its appFont XML attribute, can render its text as HTML when
 * appHtml is true, and always draws a black text shadow.
 */
package gcd.bint.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import gcd.bint.R;
import gcd.bint.util.Converter;
import gcd.bint.util.Fonts;

import timber.log.Timber;

@SuppressLint("AppCompatCustomView") public class AppButton extends AppCompatButton {

	public AppButton(Context context) {
		this(context, null);
	}

	public AppButton(@NonNull Context context, AttributeSet attrs) {
		// Two-argument inflation falls back to the theme's buttonStyle, so themed button styling
		// still applies.
		this(context, attrs, R.attr.buttonStyle);
	}

	public AppButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private void init(@Nullable AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AppButton);
			try {
				String typeFace = a.getString(R.styleable.AppButton_appFont);
				// No appFont attribute leaves the default typeface.
				if (typeFace != null) setTypeface(Fonts.get(getContext(), typeFace));

				if (a.getBoolean(R.styleable.AppButton_appHtml, false)) {
					// Caps are turned off first so the formatted HTML text is not shown
					// upper-cased.
					setAllCaps(false);
					setText(Converter.fromHtml(getText().toString()));
				}
			} catch (Exception e) {
				Timber.e(e);
			} finally {
				a.recycle();
			}
		}

		// Applied even without attributes: radius 5, offset 1 px right and down.
		setShadowLayer(5, 1, 1, Color.BLACK);
	}
}
