/*
 * Check box that sets its typeface from the appFont attribute, optionally converts its label from
 * HTML when appHtml is true, and always adds a black text shadow.
 */
package gcd.bint.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import gcd.bint.R;
import gcd.bint.util.Converter;
import gcd.bint.util.Fonts;

import timber.log.Timber;

@SuppressLint("AppCompatCustomView") public class AppCheckBox extends AppCompatCheckBox {

	public AppCheckBox(Context context) {
		this(context, null);
	}

	public AppCheckBox(@NonNull Context context, AttributeSet attrs) {
		// Inflation with two arguments uses the theme's checkboxStyle as the default style.
		this(context, attrs, R.attr.checkboxStyle);
	}

	public AppCheckBox(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private void init(@Nullable AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AppCheckBox);
			try {
				String typeFace = a.getString(R.styleable.AppCheckBox_appFont);
				// Without appFont the inherited typeface is kept.
				if (typeFace != null) setTypeface(Fonts.get(getContext(), typeFace));

				if (a.getBoolean(R.styleable.AppCheckBox_appHtml, false)) {
					// All-caps is disabled before HTML conversion so the converted label keeps its
					// case.
					setAllCaps(false);
					setText(Converter.fromHtml(getText().toString()));
				}
			} catch (Exception e) {
				Timber.e(e);
			} finally {
				a.recycle();
			}
		}

		// Runs whether or not attributes were given: blur radius 5, offset 1 and 1.
		setShadowLayer(5, 1, 1, Color.BLACK);
	}
}
