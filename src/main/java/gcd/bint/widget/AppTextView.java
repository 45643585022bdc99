/*
 * A text view that reads two custom XML attributes once during construction: a font name, looked
 * up through Fonts, and a flag that turns the text set in XML into styled HTML.
 */
package gcd.bint.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import gcd.bint.R;
import gcd.bint.util.Converter;
import gcd.bint.util.Fonts;

import timber.log.Timber;

@SuppressLint("AppCompatCustomView") public class AppTextView extends AppCompatTextView {

	public AppTextView(Context context) {
		this(context, null);
	}

	public AppTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
		// textViewStyle keeps the theme's text appearance for views inflated from XML.
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public AppTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	/**
	 * Attribute 0 names a font. Attribute 1, when true, re-parses the current text as HTML. Errors
	 * are logged and the array is always recycled.
	 */
	private void init(@Nullable AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AppTextView);
			try {
				String typeFace = a.getString(R.styleable.AppTextView_appFont);
				if (typeFace != null) setTypeface(Fonts.get(getContext(), typeFace));

				// This runs after the super constructor has set the XML text, so getText holds
				// that text; text set later from code is not converted.
				if (a.getBoolean(R.styleable.AppTextView_appHtml, false)) setText(Converter.fromHtml(getText().toString()));
			} catch (Exception e) {
				Timber.e(e);
			} finally {
				a.recycle();
			}
		}
	}
}
