/*
 * Provides a vertical container for one moderation parameter. It reads a paramRequired flag from
 * XML and exposes its first child as the parameter header. It holds no other state.
 */
package gcd.bint.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import gcd.bint.R;

import timber.log.Timber;

public class ModModerationParamRow extends LinearLayout {

    /**
     * False unless XML sets paramRequired to true, and always false for rows created from code.
     */
    private boolean required;

    public ModModerationParamRow(Context context) {

        this(context, null);

    }

    public ModModerationParamRow(Context context, AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public ModModerationParamRow(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        // Children stack vertically; getHeader relies on the header being the first of them.
        setOrientation(VERTICAL);

        if (attrs != null) {

            final TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.ModModerationParamRow);

            try {

                required = tArray.getBoolean(R.styleable.ModModerationParamRow_paramRequired, false);

            } catch (final Exception e) {

                Timber.e(e);

            } finally {

                tArray.recycle();

            }

        }

    }

    /**
     * Expects child 0 to be a ModModerationParamHeader. Any other view there makes the cast throw,
     * and an empty row returns null.
     */
    public ModModerationParamHeader getHeader() {

        return (ModModerationParamHeader) getChildAt(0);
    }

    public boolean isRequired() {

        return required;

    }

}
