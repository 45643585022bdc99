/*
 * Provides a ConstraintLayout subclass whose three constructors chain down to the full one,
 * passing null attributes and a zero default style attribute when they are left out.
 */
package gcd.bint.view.overlay;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class BaseOverlay extends ConstraintLayout {

    public BaseOverlay(Context context) {
        this(context, null);
    }

    public BaseOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
