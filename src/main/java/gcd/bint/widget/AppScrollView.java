/*
 * A plain ScrollView with the usual three constructors, each shorter one delegating to the next.
 */
package gcd.bint.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AppScrollView extends ScrollView {

	public AppScrollView(Context context) {
		this(context, null);
	}

	public AppScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
		// Passing the platform scroll view style gives views inflated from XML the theme's default
		// look.
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	public AppScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
